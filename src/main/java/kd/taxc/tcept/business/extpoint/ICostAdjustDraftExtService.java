/*
 * Extension hooks for the cost-adjustment draft calculation. Every method has a default, so an
 * implementor overrides only what it needs. By default the three hooks that copy extra field data
 * do nothing.
 */
package kd.taxc.tcept.business.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "扩展成本调整底稿计算")
public interface ICostAdjustDraftExtService {

    /**
     * 调用平台，自定义调整计算逻辑
     */
    default List<Map<String, Object>> calcStxsTz(Long org, Long project, Long scheme, List<Map<String, Object>> standData) {
        // Default passes the input through, so callers get the standard results unless this method
        // is overridden.
        return standData;
    }

    /**
     * 调用平台，设置附加字段数据
     */
    default void setStxsTzFieldDataToMap(DynamicObject draftObj, Map<String, Object> colData) {

    }

    /**
     * 调用平台，设置附加字段数据
     */
    default void setStxsTzFieldDataToDynamic(DynamicObject draftObj, Map<String, Object> colData) {

    }

    /**
     * 调用平台，设置附加字段数据
     */
    default void setStxsTzFieldDataToModel(IDataModel draftObj, Map<String, Object> colData, int row) {

    }
}
