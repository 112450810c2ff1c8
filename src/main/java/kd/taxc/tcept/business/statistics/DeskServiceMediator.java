/*
 * Static entry points that forward bill change and bill delete notifications to one shared
 * DeskService, each call wrapped in a TX.required transaction handle. When DeskService throws, the
 * handle is marked for rollback, the error is logged with every request parameter, and the same
 * exception is rethrown, so callers still see it.
 */
package kd.taxc.tcept.business.statistics;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * desk中介者
 */
public class DeskServiceMediator {

    private static DeskService deskService = new DeskService();
    /**
     * The logger is created for the DeskService class, so the mediator's messages appear under
     * that name.
     */
    private static final Log LOGGER = LogFactory.getLog(DeskService.class);

    /**
     * 通知台账服务单据数据变更
     *
     * @param billnumber 单据标识
     * @param billid     业务单据ID
     */
    public static void fireBillChange(String billnumber, Long billid) {
        LOGGER.info("DeskServiceMediator-fireBillChange 请求参数：billnumber:{},billid:{}", billnumber, billid);
        // try-with-resources closes the handle after the call, whether it succeeded or the
        // rollback mark was set.
        try (TXHandle h = TX.required()) {
            try {
                deskService.respondBillChange(billnumber, billid);
            } catch (Exception e) {
                h.markRollback();
                LOGGER.error(String.format("DeskServiceMediator-fireBillChange error :billnumber:%s,billid:%s", billnumber, billid), e);
                throw e;
            }
        }
    }
    
    /**
     * 通知台账服务单据删除
     *
     * @param billnumber 单据标识
     * @param org 组织ID
     */
    public static void fireBillDelete(String billnumber,Long org, Long project,Long scheme, String version) {
        LOGGER.info("DeskServiceMediator-fireBillDelete 请求参数：billnumber:{},org:{},project:{},scheme:{},version:{}", billnumber,org,project,scheme,version);
        try (TXHandle h = TX.required()) {
            try {
                deskService.respondBillDelete(billnumber, org,project,scheme,version);
            } catch (Exception e) {
                // Here logging comes before markRollback, the reverse of fireBillChange; both
                // methods still mark the rollback and rethrow.
                LOGGER.error(String.format("DeskServiceMediator-fireBillDelete error :billnumber:%s,org:%s,project:%s,scheme:%s,version:%s", billnumber,org,project,scheme,version), e);
                h.markRollback();
                throw e;
            }
        }
    }
    
}
