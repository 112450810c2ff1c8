// Stand-in of the tax library's operation log: the entry goes to the console log.
package kd.taxc.bdtaxr.common.util;

import kd.bos.logging.LogFactory;

public class OperatorDialogUtils {
    public static void operateDialogByAppid(String appId, String formId, String opName, String description) {
        LogFactory.getLog(OperatorDialogUtils.class).info("operation log {} {} {}: {}", appId, formId, opName, description);
    }
}
