/*
 * Unchecked exception for this module's business errors; each constructor hands its arguments
 * straight to RuntimeException, so message, cause, suppression and stack-trace handling behave
 * exactly as there.
 */
package kd.taxc.tcept.common.exception;

public class TceptBizException extends RuntimeException {

    public TceptBizException() {
        super();
    }

    public TceptBizException(String message) {
        super(message);
    }

    public TceptBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public TceptBizException(Throwable cause) {
        super(cause);
    }

    public TceptBizException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
