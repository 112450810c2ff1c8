/*
 * Exposes the localized names of four cost items as string constants. Each value is read through
 * ResManager.loadKDString with its own resource key in the "taxc-tcept" project, and the Chinese
 * text serves as the default. The private helpers are static methods, so each field can call one
 * even though the helper is declared after it.
 */
package kd.taxc.tcept.business.basedata;

import kd.bos.dataentity.resource.ResManager;

public class CostItemDataService {

    /**
     * 成本项目-房地产开发成本
     */
    public static final String COSTITEM_NAME_FDCKFCB = getFdckfcb();
    /**
     * The value is fixed at class loading, so later changes of language do not change the
     * constant.
     */
    private static String getFdckfcb() {
        return ResManager.loadKDString("房地产开发成本", "CostItemDataService_0", "taxc-tcept", new Object[0]);
    }

    /**
     * 成本项目-房地产开发费用
     */
    public static final String COSTITEM_NAME_FDCKFFY = getFdckffy();
    private static String getFdckffy() {
        return ResManager.loadKDString("房地产开发费用", "CostItemDataService_1", "taxc-tcept", new Object[0]);
    }

    /**
     * 成本项目-税金
     */
    public static final String COSTITEM_NAME_SJ = getSJ();
    private static String getSJ() {
        return ResManager.loadKDString("税金", "CostItemDataService_2", "taxc-tcept", new Object[0]);
    }

    /**
     * 成本项目-土地成本
     */
    public static final String COSTITEM_NAME_TDCB = getTDCB();
    private static String getTDCB() {
        return ResManager.loadKDString("土地成本", "CostItemDataService_3", "taxc-tcept", new Object[0]);
    }


}
