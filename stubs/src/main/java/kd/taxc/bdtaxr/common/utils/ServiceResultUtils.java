// Stand-in of the tax library's service result: a map of success, code, message and data.
package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

public class ServiceResultUtils {
    public static Map<String, Object> returnResultHandler(boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    public static Map<String, Object> returnResultHandler(boolean success) {
        return returnResultHandler(success, success ? "000000" : "-1", "", null);
    }

    public static Map<String, Object> returnResultHandler(Object data) {
        return returnResultHandler(true, "000000", "", data);
    }
}
