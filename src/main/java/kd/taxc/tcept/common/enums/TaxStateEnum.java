/*
 * Property use types, each with a code, a two-digit qtCode, a column code and a localized label,
 * plus a COUNT subtotal entry. The combo builders produce dropdown item lists in a fixed order:
 * the two-method set omits UN_NORMAL_HOUSE, the three-method set includes it, and withCount
 * appends COUNT. getComboItem and getComboItemWithCount choose the set from a type string.
 */
package kd.taxc.tcept.common.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxStateEnum {

    NORMAL_HOUSE("normal_house", "01", "ptzz", new MultiLangEnumBridge("普通住宅", "TaxStateEnum_0", "taxc-tcept")),

    UN_NORMAL_HOUSE("un_normal_house", "02", "fptzz", new MultiLangEnumBridge("非普通住宅", "TaxStateEnum_1", "taxc-tcept")),
    UN_HOUSE("un_house", "03", "qtlx", new MultiLangEnumBridge("其他类型房地产", "TaxStateEnum_2", "taxc-tcept")),
    UN_CALC_STATE("un_calc_state", "04", "fqsyt", new MultiLangEnumBridge("非清算业态", "TaxStateEnum_3", "taxc-tcept")),

    COUNT("count", "99", "", new MultiLangEnumBridge("小计", "TaxStateEnum_4", "taxc-tcept"));

    private String code;
    private String qtCode;
    private String columnCode;
    private MultiLangEnumBridge name;

    TaxStateEnum(String code, String qtCode, String columnCode, MultiLangEnumBridge name) {
        this.code = code;
        this.qtCode = qtCode;
        this.columnCode = columnCode;
        this.name = name;
    }

    public String getColumnCode() {
        return columnCode;
    }

    public String getQtCode() {
        return qtCode;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static List<ComboItem> getTwoMethod(boolean withCount) {
        // Lists are built fresh on each call; for example, withCount=true gives items valued
        // normal_house, un_house, un_calc_state, count.
        List<TaxStateEnum> enums = withCount ? Lists.newArrayList(NORMAL_HOUSE, UN_HOUSE, UN_CALC_STATE, COUNT) : Lists.newArrayList(NORMAL_HOUSE, UN_HOUSE, UN_CALC_STATE);
        return enums.stream().map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()), s.getCode())).collect(Collectors.toList());
    }

    public static List<ComboItem> getThreeMethod(boolean withCount) {
        List<TaxStateEnum> enums = withCount ? Lists.newArrayList(NORMAL_HOUSE, UN_NORMAL_HOUSE, UN_HOUSE, UN_CALC_STATE, COUNT) : Lists.newArrayList(NORMAL_HOUSE, UN_NORMAL_HOUSE, UN_HOUSE, UN_CALC_STATE);
        return enums.stream().map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()), s.getCode())).collect(Collectors.toList());
    }

    /**
     * Only the exact string "0" picks the two-method set; null or any other value, including "1",
     * gives the four-item three-method list.
     */
    public static List<ComboItem> getComboItem(String type) {
        return "0".equals(type) ? getTwoMethod(false) : getThreeMethod(false);
    }

    public static List<ComboItem> getComboItemWithCount(String type) {
        return "0".equals(type) ? getTwoMethod(true) : getThreeMethod(true);
    }

    /**
     * Matches on code, not on qtCode or columnCode, and returns an empty string when nothing
     * matches, including for a null code.
     */
    public static String getName(String code) {
        return Arrays.stream(values()).filter(s -> s.getCode().equals(code)).map(s -> s.getName().loadKDString()).findFirst().orElseGet(() -> "");
    }
}
