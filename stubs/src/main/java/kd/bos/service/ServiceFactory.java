// Stand-in of the platform's service registry: the code rule service only.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == ICodeRuleService.class) {
            return (ICodeRuleService) (entity, obj, org) ->
                    CodeRuleServiceHelper.readNumber(CodeRuleServiceHelper.getCodeRule(entity, obj, org), obj);
        }
        throw new IllegalArgumentException("no service " + type);
    }
}
