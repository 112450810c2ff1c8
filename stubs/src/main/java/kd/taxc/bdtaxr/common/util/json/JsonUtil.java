// Stand-in of the tax library's JSON helper, through fastjson.
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
