/*
 * Contract that a workbench uses to drive different draft forms in one way. Each implementor names
 * its bill, and each lifecycle action (delete, submit, unsubmit, audit, unaudit, copy) returns a
 * result map. That map is built by createReturnResultObject. Recalculation is opt-in:
 * isSupportRecalc defaults to false, and the default recalc reports failure.
 */
package kd.taxc.tcept.business.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 工作台适配服务
 *
 */


@SdkPublic(scriptName = "税务预测工作台扩展服务接口")
public interface IDeskMeasureService {


    /**
     * 业务模型编码
     */
    String getBillNumber();


    /**
     * 表单标识
     */
    default String getFormNumber(){
         // The form identifier defaults to the bill number; override this only when the two
         // differ.
         return getBillNumber();
    }

    /**
     * 获取的共有字段
     */
    default Map<String,String> getInfoSyncField(){
        // Maps logical field roles to field keys on the bill. For example, the modify date role
        // maps to the modifytime field.
        Map<String,String> fieldInfoMap = new HashMap<>();
        fieldInfoMap.put("org_field_key","org");
        fieldInfoMap.put("project_field_key","project");
        fieldInfoMap.put("scheme_field_key","scheme");
        fieldInfoMap.put("version_field_key","version");
        fieldInfoMap.put("billno_field_key","billno");
        fieldInfoMap.put("billstatus_field_key","billstatus");
        fieldInfoMap.put("modifier_field_key","modifier");
        fieldInfoMap.put("modifydate_field_key","modifytime");
        return fieldInfoMap;
    }

    /**
     * 底稿的删除
     */
    Map<String,Object>  delete(Long billPk);

    /**
     * 底稿的提交
     */
    Map<String,Object> submit(Long billPk);

    /**
     * 底稿的撤销
     */
    Map<String,Object> unsubmit(Long billPk);

    /**
     * 底稿的审核
     */
    Map<String,Object> audit(Long billPk);

    /**
     * 底稿的反审核
     */
    Map<String,Object> unaudit(Long billPk);

    /**
     * 底稿的复制
     */
    Map<String,Object> copy(Long orgId, Long projectId, Long schemeId, Long versionId, String billFormParam, String noteFormParam);

    /**
     * 创建返回对象
     */
    static Map<String,Object> createReturnResultObject(Boolean resultFlag,String code,String message,Object data){
        // Builds a fresh map on each call with the keys success, code, message and data.
        Map<String,Object> returnResult = new HashMap<>();
        returnResult.put("success",resultFlag);
        returnResult.put("code",code);
        returnResult.put("message",message);
        returnResult.put("data",data);
        return returnResult;
    }


    /**
     * 是否支持重新计算
     */
    default boolean isSupportRecalc(){
        return false;
    }


    /**
     * 数据重新计算
     */
    default Map<String,Object> recalc(Long billpk,Long org, Long project, Long scheme, String version){
         // Returned when recalc is not overridden: the flag is false, the code is -1, and data is
         // null.
         return createReturnResultObject(Boolean.FALSE,"-1","该底稿不支持重新计算",null);
    }
}
