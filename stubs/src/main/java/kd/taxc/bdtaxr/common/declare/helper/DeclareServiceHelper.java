// Stand-in of the tax library's declaration numbering: takes the entity's next code-rule number.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class DeclareServiceHelper {
    public static String generateSBBNo(String entity, DynamicObject obj, String orgId) {
        return CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(entity, obj, orgId), obj);
    }
}
