/*
 * Common extension hook; by default the Djdjmethod row is not needed.
 */
package kd.taxc.tcept.business.extpoint;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "税务测算公共扩展服务")
public interface ITaxPredicationExtService{

    default Boolean isNeedDjdjmethodRow(){
        return Boolean.FALSE;
    }
}
