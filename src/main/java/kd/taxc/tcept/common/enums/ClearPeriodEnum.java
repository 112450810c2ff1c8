/*
 * Eleven clearing periods: ten numbered ones with codes 01–10 and orders 1–10, plus a total entry
 * with code count and order 99. Static helpers turn them into ComboItem dropdown lists filtered by
 * a maximum order, and look constants up by code or by order. Captions come from loadKDString at
 * each call, so they follow the current language.
 */
package kd.taxc.tcept.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum ClearPeriodEnum {
    period_01("01", 1, new MultiLangEnumBridge("一期", "ClearPeriodEnum_1", "taxc-tcept")),
    period_02("02", 2, new MultiLangEnumBridge("二期", "ClearPeriodEnum_2", "taxc-tcept")),
    period_03("03", 3, new MultiLangEnumBridge("三期", "ClearPeriodEnum_3", "taxc-tcept")),
    period_04("04", 4, new MultiLangEnumBridge("四期", "ClearPeriodEnum_4", "taxc-tcept")),
    period_05("05", 5, new MultiLangEnumBridge("五期", "ClearPeriodEnum_5", "taxc-tcept")),
    period_06("06", 6, new MultiLangEnumBridge("六期", "ClearPeriodEnum_6", "taxc-tcept")),
    period_07("07", 7, new MultiLangEnumBridge("七期", "ClearPeriodEnum_7", "taxc-tcept")),
    period_08("08", 8, new MultiLangEnumBridge("八期", "ClearPeriodEnum_8", "taxc-tcept")),
    period_09("09", 9, new MultiLangEnumBridge("九期", "ClearPeriodEnum_9", "taxc-tcept")),
    period_10("10", 10, new MultiLangEnumBridge("十期", "ClearPeriodEnum_10", "taxc-tcept")),

    /**
     * Order 99 keeps the total out of getClearPeriods for any max below 99, and
     * getClearPeriodsWithCount appends it explicitly instead.
     */
    period_count("count", 99, new MultiLangEnumBridge("全案成本（合计）", "ClearPeriodEnum_11", "taxc-tcept"));

    private String code;
    private Integer order;

    public Integer getOrder() {
        return order;
    }

    private MultiLangEnumBridge name;

    ClearPeriodEnum(String code, Integer order, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
        this.order = order;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Keeps declaration order, so max=3 gives items 01, 02, 03, and a max of 0 or less gives an
     * empty list.
     */
    public static List<ComboItem> getClearPeriods(int max) {
        return Arrays.stream(values()).filter(s -> s.getOrder() <= max).map(s -> new ComboItem(new LocaleString(s.getName().loadKDString()), s.getCode()))
                .collect(Collectors.toList());
    }

    /**
     * Every current order is distinct, so the map has 11 entries; the merge function would keep
     * the first constant if two ever shared an order.
     */
    public static Map<Integer, ClearPeriodEnum> getOrderMap() {
        return Arrays.stream(values())
                .filter(a -> a.getOrder()!=null)
                .collect(Collectors.toMap(a -> a.getOrder(), b -> b, (m, n) -> m));
    }

    public static List<ComboItem> getClearPeriodsWithCount(int max) {
        List<ComboItem> clearPeriods = getClearPeriods(max);
        // With max=3 the result is 01, 02, 03, count; with max of 0 or less it stays empty. The
        // total is added to the list from getClearPeriods, so that list must stay mutable.
        if (max > 0) {
            clearPeriods.add(new ComboItem(new LocaleString(period_count.getName().loadKDString()), period_count.getCode()));
        }
        return clearPeriods;
    }

    public static String getName(String code) {
        return Arrays.stream(values()).filter(s -> s.getCode().equals(code)).map(s -> s.getName().loadKDString()).findFirst().orElseGet(() -> "");
    }

    /**
     * Returns null, not an Optional, for an unknown or null code.
     */
    public static ClearPeriodEnum getByCode(String code) {
        Optional<ClearPeriodEnum> first = Arrays.stream(values()).filter(s -> s.getCode().equals(code)).findFirst();
        return first.isPresent() ? first.get() : null;
    }

    /**
     * The int is boxed for Integer.equals, so 99 finds period_count and any value other than 1–10
     * or 99 gives null.
     */
    public static ClearPeriodEnum getByOrder(int order) {
        Optional<ClearPeriodEnum> first = Arrays.stream(values()).filter(s -> s.getOrder().equals(order)).findFirst();
        return first.isPresent() ? first.get() : null;
    }
}
