// Stand-in of the tax library's helper that builds a failed operation result.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {
    public static OperationResult getFatalErrorOperateResult(String operateKey, List<String> messages, String message,
                                                             int count, List<Object> successPkIds) {
        OperationResult result = new OperationResult();
        result.setOperateKey(operateKey);
        result.setSuccess(false);
        result.setMessage(message);
        for (String m : messages) {
            result.getAllErrorInfo().add(new OperateErrorInfo(null, m));
        }
        result.getSuccessPkIds().addAll(successPkIds);
        return result;
    }
}
