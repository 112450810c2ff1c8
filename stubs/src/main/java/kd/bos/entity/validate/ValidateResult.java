// Stand-in: one validation error, as an operation reports it.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final Object pkValue;
    private final String message;

    public ValidateResult(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return Collections.singletonList(new OperateErrorInfo(pkValue, message));
    }
}
