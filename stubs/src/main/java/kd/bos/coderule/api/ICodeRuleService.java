// Stand-in of the platform's code rule service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String readNumber(String entity, DynamicObject obj, String org);
}
