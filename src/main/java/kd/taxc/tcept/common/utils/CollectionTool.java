/*
 * Static helpers that group a list of DynamicObject rows by one or two field values and collect
 * BigDecimal fields per group, taking them either from the first row or summed across rows. Calls
 * share no state, and each returns new maps keyed by the raw field values, so groups come back in
 * no particular order.
 */
package kd.taxc.tcept.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class CollectionTool {

    /**
     * 集合动态对象取一级分组取值，不累计只取第一个
     *
     * @param entryentity 动态对象
     * @param firstGroupKey 一级分组
     * @param keys 要取出来的keys
     * @return Map
     */
    public static Map<Object, Map<String, BigDecimal>> listGroupOnceGetOneToGroup(List<DynamicObject> entryentity, String firstGroupKey, String... keys) {
        // Collectors.groupingBy keeps rows in input order within each group, and throws
        // NullPointerException if any row's grouping field is null.
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(row -> row.get(firstGroupKey)));
        HashMap<Object, Map<String, BigDecimal>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            // A group is never empty, so get(0) is safe and takes the earliest row of the group
            // while later rows are ignored. Example: rows (A, amt 10), (A, amt 5), (B, amt 3) give
            // {A={amt=10}, B={amt=3}}.
            DynamicObject value = entry.getValue().get(0);
            Map<String, BigDecimal> keyValues = new HashMap<>(8);
            for (String k : keys) {
                keyValues.put(k, value.getBigDecimal(k));
            }
            hashMap.put(key, keyValues);
        }
        return hashMap;
    }

    /**
     * 集合动态对象取一级分组取值，累计
     *
     * @param entryentity 动态对象
     * @param firstGroupKey 一级分组
     * @param keys 要取出来的keys
     * @return Map
     */
    public static Map<Object, Map<String, BigDecimal>> listGroupOnceGetSumToGroup(List<DynamicObject> entryentity, String firstGroupKey, String... keys) {
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(row -> row.get(firstGroupKey)));
        HashMap<Object, Map<String, BigDecimal>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            Map<String, BigDecimal> keySums = new HashMap<>();
            for (DynamicObject dynamicObject : value) {
                for (String k : keys) {
                    // The running total starts at zero on the group's first row. With the rows
                    // above, A sums to {amt=15} and B stays {amt=3}.
                    BigDecimal orDefault = keySums.getOrDefault(k, BigDecimal.ZERO);
                    keySums.put(k, orDefault.add(dynamicObject.getBigDecimal(k)));
                }
            }
            hashMap.put(key, keySums);
        }
        return hashMap;
    }


    /**
     * 集合动态对象取两级分组累计一个字段
     *
     * @param entryentity 动态对象
     * @param firstGroupKey 一级分组
     * @param secondGroupKey 二级分组
     * @param reduceKey 取值的key
     * @return Map
     */
    public static Map<Object, Map<Object, BigDecimal>> listGroupTwiceSumReduceOneKey(List<DynamicObject> entryentity, String firstGroupKey, String secondGroupKey, String reduceKey) {
        Map<Object, List<DynamicObject>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(row -> row.get(firstGroupKey)));
        HashMap<Object, Map<Object, BigDecimal>> hashMap = new HashMap<>();
        for (Map.Entry<Object, List<DynamicObject>> entry : firstGroup.entrySet()) {
            Object key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // The nested groupingBy maps each row to its reduceKey value and folds with add from
            // zero. Example: rows (A, x, 1), (A, x, 2), (A, y, 4) give {A={x=3, y=4}}.
            Map<Object, BigDecimal> secondGroup = value.stream().collect(Collectors.groupingBy(row -> row.get(secondGroupKey),
                Collectors.mapping(row -> row.getBigDecimal(reduceKey), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
            hashMap.put(key, secondGroup);
        }
        return hashMap;
    }


    /**
     * 集合动态对象取两级分组累计多个字段
     * @param entryentity 动态对象
     * @param firstGroupKey 一级分组
     * @param secondGroupKey 二级分组
     * @param keys 取值的key
     * @return Map
     */
    public static Map<Object, Map<Object, Map<String, BigDecimal>>> listGroupTwiceSumReduceKeys(List<DynamicObject> entryentity, String firstGroupKey, String secondGroupKey, String... keys) {
        // Unlike the stream-based methods, this one walks the rows once with plain HashMaps, so a
        // null group value becomes an ordinary null key instead of failing.
        HashMap<Object, Map<Object, Map<String, BigDecimal>>> firstLevelMap = new HashMap<>();
        for (DynamicObject object : entryentity) {
            Object firstGroupK = object.get(firstGroupKey);
            Object secondGroupK = object.get(secondGroupKey);
            // getOrDefault does not insert the fresh map, which is why both levels are put back
            // after each row; without those puts every new group would be lost.
            Map<Object, Map<String, BigDecimal>> secondLevelMap = firstLevelMap.getOrDefault(firstGroupK, new HashMap<>());
            Map<String, BigDecimal> threeLevelMap = secondLevelMap.getOrDefault(secondGroupK, new HashMap<>());
            for (String k : keys) {
                BigDecimal orDefault = threeLevelMap.getOrDefault(k, BigDecimal.ZERO);
                // Each listed key accumulates on its own. Rows (A, x, a 1, b 2) and (A, x, a 3, b
                // 4) with keys a and b give {A={x={a=4, b=6}}}.
                threeLevelMap.put(k, orDefault.add(object.getBigDecimal(k)));
            }
            secondLevelMap.put(secondGroupK, threeLevelMap);
            firstLevelMap.put(firstGroupK, secondLevelMap);
        }
        return firstLevelMap;
    }
}
