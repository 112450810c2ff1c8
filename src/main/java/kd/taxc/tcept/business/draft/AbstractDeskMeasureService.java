/*
 * Runs record lifecycle actions (delete, submit, unsubmit, audit, unaudit) on one record by
 * primary key and turns the platform's operation result into a result map. Each action method
 * passes its operation key and the implementer's getBillNumber() to the shared static operate.
 * operate checks the key and whether the record exists before loading it and running the
 * operation. getResultMapFromOpRe then converts the outcome into success or failure with the
 * record attached.
 */
package kd.taxc.tcept.business.draft;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;

public interface AbstractDeskMeasureService extends IDeskMeasureService {
    /**
     * Each of the five lifecycle defaults works the same way, so an implementing service only has
     * to supply getBillNumber to get all of them.
     */
    @Override
    default Map<String, Object> delete(Long pk) {
        return operate("delete", pk, getBillNumber());
    }

    @Override
    default Map<String, Object> submit(Long pk) {
        return operate("submit", pk, getBillNumber());
    }

    @Override
    default Map<String, Object> unsubmit(Long pk) {
        return operate("unsubmit", pk, getBillNumber());
    }

    @Override
    default Map<String, Object> audit(Long pk) {
        return operate("audit", pk, getBillNumber());
    }

    @Override
    default Map<String, Object> unaudit(Long pk) {
        return operate("unaudit", pk, getBillNumber());
    }

    /**
     * A null or zero pk is reported as success with code "000000" and null data, without any
     * query; for example submit(0L) touches nothing. A missing record gives failure "-1", also
     * with null data.
     */
    static Map<String, Object> operate(String operateKey, Long pk, String billnumber) {
        if (pk == null || pk == 0L) {
            return IDeskMeasureService.createReturnResultObject(Boolean.TRUE,
                    "000000", ResManager.loadKDString("id为0，无需操作。",
                            "AbstractDeskMeasureService_0",
                            "taxc-tcept"),null);
        }
        boolean exists = QueryServiceHelper.exists(billnumber, pk);
        if (exists) {
            // The full object is loaded because the operation service takes entity objects, not
            // bare ids.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, billnumber);
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, billnumber,
                    new DynamicObject[]{dynamicObject}, OperateOption.create());
            return getResultMapFromOpRe(dynamicObject,result);
        } else {
            return IDeskMeasureService.createReturnResultObject(Boolean.FALSE,
                    "-1", ResManager.loadKDString("数据不存在，无需操作。",
                            "AbstractDeskMeasureService_1",
                            "taxc-tcept"),null);
        }
    }

    /**
     * Success gives code "000000", an empty message and the object.
     */
    static Map<String, Object> getResultMapFromOpRe(DynamicObject dynamicObject, OperationResult result) {
        if (result.isSuccess()) {
            return IDeskMeasureService.createReturnResultObject(Boolean.TRUE, "000000", "", dynamicObject);
        } else {
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            String msg="";
            if(allErrorOrValidateInfo.size()>0){
                // Failure joins every error or validation message with newlines and appends the
                // result to result.getMessage() with no separator, so "Failed" plus infos "A" and
                // "B" gives "FailedA\nB".
                msg = allErrorOrValidateInfo.stream().map(info -> info.getMessage()).collect(Collectors.joining("\n"));
            }
            return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", result.getMessage()+msg, dynamicObject);
        }
    }
}
