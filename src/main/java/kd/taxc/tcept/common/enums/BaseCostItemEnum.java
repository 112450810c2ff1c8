/*
 * Four fixed cost items, each holding a LATcal code and a label that ResManager resolves once,
 * when the enum class initialises, so getName() returns that same string for as long as the class
 * is loaded.
 */
package kd.taxc.tcept.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant pairs a number code with a display name loaded by ResManager.
 */
public enum BaseCostItemEnum {
    TDCB("LATcal001", ResManager.loadKDString("土地成本", "BaseCostItemEnum_3", "taxc-tcept", new Object[0])),
    FDCKFFY("LATcal002", ResManager.loadKDString("房地产开发成本", "BaseCostItemEnum_1", "taxc-tcept", new Object[0])),
    FDCKFCB("LATcal003", ResManager.loadKDString(" 房地产开发费用", "BaseCostItemEnum_2", "taxc-tcept", new Object[0])),
    SJ("LATcal004", ResManager.loadKDString("税金", "BaseCostItemEnum_0", "taxc-tcept", new Object[0])),
    ;

    /**
     * Both fields are set only in the constructor and have no setters.
     */
    private String number;
    private String name;


    BaseCostItemEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
