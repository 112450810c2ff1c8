// Stand-in of the platform's code rules: unique increasing numbers per entity, prefixed by the
// metadata's "coderule" (default "NO"). readNumber peeks, getNumber takes.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Meta;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> NEXT = new HashMap<>();

    /**
     * obj and org are ignored here, while the platform picks the code rule by entity, data and
     * org.
     */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String org) {
        return new CodeRuleInfo(entity);
    }

    public static synchronized String readNumber(CodeRuleInfo rule, DynamicObject obj) {
        return format(rule.getEntity(), NEXT.getOrDefault(rule.getEntity(), 1));
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        int n = NEXT.getOrDefault(rule.getEntity(), 1);
        NEXT.put(rule.getEntity(), n + 1);
        return format(rule.getEntity(), n);
    }

    private static String format(String entity, int n) {
        com.alibaba.fastjson.JSONObject meta = Meta.form(entity);
        String prefix = meta == null || meta.getString("coderule") == null ? "NO" : meta.getString("coderule");
        return String.format("%s%06d", prefix, n);
    }
}
