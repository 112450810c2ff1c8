/*
 * Declares four string-keyed lookups returning a Long id or strings, one with a caller default.
 */
package kd.taxc.tcept.business.draft;

public  interface CommonGetModelService {
    Long getModelObjLongId(String objkey);

    String getModelObjString(String objKey, String entityName);

    String getModelObjStringWithDefault(String objKey, String entityName, String defVal);

    String getModelString(String objKey);
}
