/*
 * Code-rule helpers that number records of an entity, plus an operation-log entry for a re-fetch.
 * Numbers come from CodeRuleServiceHelper, using the rule found for the entity type name and the
 * org id as a string.
 */
package kd.taxc.tcept.common.utils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

public class DraftCommonUtils {
    private static final String GENERATE_SBBNO_LOCK_KEY = "GENERATE_SBBNO_";

    /**
     * Builds an empty object of the entity only to look up its code rule, then returns readNumber
     * for it. org must be non-null because toString is called on it.
     */
    public static Object readDraftNumber(Long org, String entityid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityid);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, org.toString());
        return CodeRuleServiceHelper.readNumber(codeRule, dynamicObject);
    }


    /**
     * 申报表编号生成
     *
     * @param newObj 获取编号规则对象
     * @param org    组织id
     * @return 编号
     */
    public static String getDraftNumber(DynamicObject newObj, Long org) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(newObj.getDataEntityType().getName(), newObj, org.toString());
        String newMaxNumber;
        // Keeps drawing numbers until one is not already used as billno in the same entity, so any
        // taken number is skipped; each attempt runs one exists query.
        while (true) {
            newMaxNumber = CodeRuleServiceHelper.getNumber(codeRule, newObj);
            boolean exists = QueryServiceHelper.exists(newObj.getDataEntityType().getName(), new QFilter("billno", "=", newMaxNumber).toArray());
            if (!exists) {
                break;
            }
        }
        return newMaxNumber;
    }

    /**
     * 记录日志操作
     *
     * @param operationResult 操作结果
     * @param formId          表单Id
     * @param operateName     操作名称
     * @param cbillno         单据编号
     */
    public static void logOperation(OperationResult operationResult, String formId, String operateName, String cbillno) {
        String operateDescription;
        // A null result counts as failure. The bill number goes through String.valueOf, so a null
        // number prints as null.
        if (operationResult != null && operationResult.isSuccess()) {
            operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数成功", "DraftCommonUtils_0", "taxc-tcept", new Object[0]), String.valueOf(cbillno));
        } else {
            operateDescription = String.format(ResManager.loadKDString("“单据编号%s”重新取数失败", "DraftCommonUtils_1", "taxc-tcept", new Object[0]), String.valueOf(cbillno));
        }
        OperatorDialogUtils.operateDialogByAppid("tcept", formId, operateName, operateDescription);


    }
}
