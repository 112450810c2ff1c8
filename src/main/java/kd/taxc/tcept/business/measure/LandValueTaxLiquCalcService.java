/*
 * Computes a twenty-row tax liquidation table and saves it onto a bill. Each row holds amounts for
 * every clearing period in four column groups (ptzz, fptzz, qtlxfc, fqsyt), plus a total.
 * callMeasureTable gathers all source amounts once into a NeedDataParams holder and then walks the
 * rows in the calculation order given by LandValueTaxTableEnum. First-order rows read those
 * sources, while later rows combine rows already stored in a shared row-number map, ending in
 * appreciation, a tiered rate, a quick deduction and the tax due. reCalc reloads a draft bill,
 * reruns the calculation with its stored manual adjustments, rewrites the entry rows and summary
 * fields, and saves; the interface methods expose bill copying and recalculation to the desk.
 */
package kd.taxc.tcept.business.measure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.draft.AbstractDeskMeasureService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.business.draft.IncomeAdjustDraftService;
import kd.taxc.tcept.business.draft.IncomeDraftService;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.business.draft.QiTaAdjustDraftService;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskServiceMediator;
import kd.taxc.tcept.common.dto.AdjustRecordDto;
import kd.taxc.tcept.common.enums.BaseCostItemEnum;
import kd.taxc.tcept.common.enums.ClearPeriodEnum;
import kd.taxc.tcept.common.enums.LandValueTaxTableEnum;
import kd.taxc.tcept.common.enums.TaxStateEnum;
import kd.taxc.tcept.common.utils.DraftCommonUtils;

/**
 * 土地增值税数据填报--清算计算表
 *
 */
public class LandValueTaxLiquCalcService implements AbstractDeskMeasureService {


    private static final Log LOGGER = LogFactory.getLog(LandValueTaxLiquCalcService.class);


    /**
     * Name of the detail table holding manual adjustments for a bill; the same name is used when
     * deleting, querying and copying adjustments by bill id.
     */
    public static final String ADJUST_DETAIL_TABLE = "tcept_liquida_calc_entryentity";
    /**
     * Entity key used to load, save and identify this bill, and returned as the bill number.
     */
    public static final String ENTITY_KEY = "tcept_liquida_calc";

    public static final String ADJUST_CACHE_KEY = "AdjustRecordDto";

    /**
     * Column groups of every amount row. Each cell key is a prefix followed by the clearing-period
     * index, so with two periods a row has ptzz1, ptzz2, fptzz1 and so on through fqsyt2. Every
     * column loop, total and row formula iterates this list in this order.
     */
    public static final ArrayList<String> FIELD_PREFIX = Lists.newArrayList("ptzz", "fptzz", "qtlxfc", "fqsyt");

    /**
     * 计算清算计算表数据
     *
     * @param orgid     组织id
     * @param projectId 项目id
     * @param schemeId  方案id
     * @param version   版本
     * @param clearperiod 清算期数
     * @param swytfl 转让划分方式
     * @param billid    清算计算表单据id
     * @param removeManualAdj 是否移除手工调整
     * @return 清算计算表数据
     */
    public static List<Map<String, Object>> callMeasureTable(Long orgid, Long projectId, Long schemeId, String version, int clearperiod, String swytfl, Long billid,
                                                             boolean removeManualAdj, List<AdjustRecordDto> adjustRecordDtos) {
        ArrayList<Map<String, Object>> result = new ArrayList<>(32);
        // When requested, stored adjustments for the bill are handed to deleteDataByBiz before any
        // data is gathered. Row 12 takes its adjustments only from the adjustRecordDtos argument,
        // so that list, not the stored records, decides what is added.
        if (removeManualAdj) {
            ManualAdjustDetailService.deleteDataByBiz(ADJUST_DETAIL_TABLE, billid);
        }
        // All source groups are queried once here. The row methods below only read this holder and
        // substitute zero wherever a period, column or item key is absent.
        NeedDataParams needDataParams = NeedDataParams.build(orgid, projectId, schemeId, version, swytfl, billid, removeManualAdj, adjustRecordDtos);

        // Groups the rows by calculation order in an ascending TreeMap. Every row of a lower order
        // is therefore computed and stored in tableMap before any row of a higher order starts.
        TreeMap<Integer, List<LandValueTaxTableEnum>> orderMap = Arrays.stream(LandValueTaxTableEnum.values())
            .sorted(Comparator.comparing(a -> a.getCalcOrder()))
            .collect(Collectors.groupingBy(col -> col.getCalcOrder(), TreeMap::new, Collectors.toList()));
        // Shared by all rows and keyed by row number. Inner formulas read earlier rows from it,
        // and a row not yet stored reads as zero through getOrDefault instead of failing.
        Map<Integer, Map<String, Object>> tableMap = new HashMap<>(64);
        for (Map.Entry<Integer, List<LandValueTaxTableEnum>> entry : orderMap.entrySet()) {
            List<LandValueTaxTableEnum> landValueTaxTableEnums = entry.getValue();
            // Within one calculation order, rows run by ascending row number, so a row may also
            // depend on a lower-numbered row of the same order.
            landValueTaxTableEnums.sort(Comparator.comparing(a -> a.getRowNo()));
            for (LandValueTaxTableEnum tableRow : landValueTaxTableEnums) {
                Map<String, Object> rowMap = new HashMap<>(64);
                rowMap.put("rowno", tableRow.getRowNo());
                rowMap.put("item", tableRow.getRowName());
                // Order 1 rows are filled from the queried sources; every other order is derived
                // from rows already in tableMap.
                if (tableRow.getCalcOrder() == 1) {
                    calcOuterDataLevel(tableRow, rowMap, needDataParams, clearperiod, FIELD_PREFIX);
                } else {
                    calcInnerDataLevel(tableRow, rowMap, tableMap, clearperiod, FIELD_PREFIX);
                }
                // The zeroing runs after the row's own calculation. Rows 15 to 20 therefore always
                // carry zero in every fqsyt column, and later rows that read them from tableMap
                // see zero there too.
                if (tableRow.getRowNo() >= 15 && tableRow.getRowNo() <= 20) {
                    //15-20行的fqsyt列赋值为0
                    for (int i = 1; i <= clearperiod; i++) {
                        String columnKey = "fqsyt" + i;
                        rowMap.put(columnKey, BigDecimal.ZERO);
                    }
                }
                // 汇总列的默认值为0
                BigDecimal rowHj = BigDecimal.ZERO;
                // 15-17行没有汇总列
                if (tableRow.getRowNo() < 15 || tableRow.getRowNo() > 17) {
                    // Rows 15 to 17 hold ratios and rates rather than amounts, so their total
                    // stays zero; calcHjColumn applies the same exclusion on its own.
                    rowHj = calcHjColumn(tableRow.getRowNo(), rowMap, clearperiod, FIELD_PREFIX);
                }
                rowMap.put("hj", rowHj);
                // Storing the row here is what makes it visible to every later formula that
                // references this row number.
                tableMap.put(tableRow.getRowNo(), rowMap);
            }
        }
        result.addAll(tableMap.values());
        // When the service reports that the method-dependent rows are not needed, rows 3 and 7 are
        // dropped only after the calculation, so rows 1, 5 and 4 still include their values.
        Boolean showDjdjmethod = TaxPredicationService.getInstance().isNeedDjdjmethodRow();
        if (!showDjdjmethod) {
            String djdjmethod = needDataParams.getDjdjmethod();
            Iterator<Map<String, Object>> iterator = result.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                Integer rowno = (Integer) next.get("rowno");
                // && binds tighter than ||. Method "1" keeps row 3 and drops row 7, and method "2"
                // keeps row 7 and drops row 3. Any other value, including the empty string used
                // when no draft exists, drops both.
                if ((rowno == 3) && !"1".equals(djdjmethod)
                    || rowno == 7 && !"2".equals(djdjmethod)) {
                    iterator.remove();
                }
            }
        }
        return result;
    }

    /**
     * 计算外层数据
     *
     * @param tableRow
     * @param rowMap
     * @param needDataParams
     * @param clearperiod
     */
    private static void calcOuterDataLevel(LandValueTaxTableEnum tableRow, Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod, ArrayList<String> amountFieldPrefix) {
        // Dispatches only the source-backed rows. Any other order-1 row keeps only rowno and item,
        // so its cells read as zero downstream. Rows 6, 8, 10, 11 and 13 share one reader and
        // differ only in the item key passed.
        switch (tableRow.getRowNo()) {
            case 2:
                //各分期各业态的收入
                calcTwoRow(rowMap, needDataParams, clearperiod);
                break;
            case 3:
                //转让方式为选1时进行操作,否则为0
                calcThreeRow(rowMap, needDataParams, clearperiod, amountFieldPrefix);
                break;
            case 6:
                calcSixRow(rowMap, needDataParams, clearperiod, "tdcb");
                break;
            case 7:
                //转让方式为选2时进行操作,否则为0
                calcSevenRow(rowMap, needDataParams, clearperiod, amountFieldPrefix);
                break;
            case 8:
                calcSixRow(rowMap, needDataParams, clearperiod, "fdcdevcb");
                break;
            case 10:
                calcSixRow(rowMap, needDataParams, clearperiod, "cwfy");
                break;
            case 11:
                calcSixRow(rowMap, needDataParams, clearperiod, "qtfdcdevfy");
                break;
            case 12:
                calcTwelveRow(tableRow, rowMap, needDataParams, clearperiod, amountFieldPrefix);
                break;
            case 13:
                calcSixRow(rowMap, needDataParams, clearperiod, "qtkcxm");
                break;
            case 19:
                calcNineteenRow(rowMap, needDataParams, clearperiod);
                break;
            default:
                break;
        }
    }

    /**
     * Fills row 19 from yjTzsCsTaxTypeGroup, keyed by TaxStateEnum code. Inside each state map,
     * the amount for period i sits under pre_landtax_amount_ followed by i, e.g.
     * pre_landtax_amount_2 for the second period. A missing state or key gives zero, and each cell
     * is rounded HALF_UP to four decimals.
     */
    private static void calcNineteenRow(Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod) {
        Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup = needDataParams.getYjTzsCsTaxTypeGroup();
        for (int i = 1; i <= clearperiod; i++) {
            // 不存在的数据以0金额填充
            Map<String, BigDecimal> normalHouseMap = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), new HashMap<>());
            Map<String, BigDecimal> unNormalHouseMap = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), new HashMap<>());
            Map<String, BigDecimal> unHouseMap = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), new HashMap<>());
            Map<String, BigDecimal> unCalcStateMap = yjTzsCsTaxTypeGroup.getOrDefault(TaxStateEnum.UN_CALC_STATE.getCode(), new HashMap<>());
            BigDecimal ptzz = normalHouseMap.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            BigDecimal fptzz = unNormalHouseMap.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            BigDecimal qtlxfc = unHouseMap.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            BigDecimal fqsyt = unCalcStateMap.getOrDefault("pre_landtax_amount_" + i, BigDecimal.ZERO);
            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }

    }


    /**
     * Fills row 12 from ftDgSjGroup, keyed first by the period code from ClearPeriodEnum's order
     * map and then by column name plus taxamount. It is the only row that applies manual
     * adjustments: each of the four values gets its matching adjustment added before rounding to
     * four decimals. clearperiod must not exceed the entries in that order map, since
     * orderMap.get(i) would return null and getCode would throw.
     */
    private static void calcTwelveRow(LandValueTaxTableEnum tableRow, Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod, ArrayList<String> amountFieldPrefix) {
        //各分期的行业类型和土地增值税类型
        Map<Object, Map<String, BigDecimal>> sjGroup = needDataParams.getFtDgSjGroup();
        Map<String, List<AdjustRecordDto>> adjustDetailDtoMap = needDataParams.getAdjustDetailDtoMap();
        //分期分组清算期数
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
        for (int i = 1; i <= clearperiod; i++) {
            String code = orderMap.get(i).getCode();
            //得到当前期数是否存在数据，不存在的以0金额填充
            Map<String, BigDecimal> orDefault = sjGroup.getOrDefault(code, new HashMap<>());
            BigDecimal ptzz = orDefault.getOrDefault("ptzztaxamount", BigDecimal.ZERO);
            BigDecimal fptzz = orDefault.getOrDefault("fptzztaxamount", BigDecimal.ZERO);
            BigDecimal qtlxfc = orDefault.getOrDefault("qtlxfctaxamount", BigDecimal.ZERO);
            BigDecimal fqsyt = orDefault.getOrDefault("fqsyttaxamount", BigDecimal.ZERO);
            ptzz = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, ptzz, "ptzz");
            fptzz = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, fptzz, "fptzz");
            qtlxfc = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, qtlxfc, "qtlxfc");
            fqsyt = addAdjustAmount(tableRow.getRowNo(), adjustDetailDtoMap, i, fqsyt, "fqsyt");
            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }
    }

    /**
     * Looks up one cell's adjustment by concatenating row number, column prefix and period index;
     * row 12, ptzz and period 1 give "12ptzz1". This key has to match the one NeedDataParams.build
     * forms from subbizid followed by bizfield. Only the first record under a key is used. Its
     * value string is converted and added, so an adjustment converting to -5 turns 100 into 95.
     */
    private static BigDecimal addAdjustAmount(int rowno, Map<String, List<AdjustRecordDto>> adjustDetailMap, int columnindex, BigDecimal amount, String fieldPrefix) {
        String key = rowno + fieldPrefix + columnindex;
        if (adjustDetailMap.containsKey(key)) {
            AdjustRecordDto changeData = adjustDetailMap.get(key).get(0);
            String adjustvalue = changeData.getAdjustvalue();
            BigDecimal changeAmount = ManualAdjustDetailService.convertBigDecimal(adjustvalue);
            amount = amount.add(changeAmount);
        }
        return amount;
    }

    /**
     * Fills row 7 only when djdjmethod is "2". The qtSplitTaxTypeGroup amounts per period and
     * TaxStateEnum column code are rounded and then negated, so an amount of 30 is stored as -30
     * and reduces row 5, which sums rows 6 and 7. Any other method fills every cell with zero.
     */
    private static void calcSevenRow(Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod, ArrayList<String> amountFieldPrefix) {
        String djdjmethod = needDataParams.getDjdjmethod();
        if ("2".equals(djdjmethod)) {
            Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = needDataParams.getQtSplitTaxTypeGroup();
            //分期分组清算期数
            Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
            for (int i = 1; i <= clearperiod; i++) {
                String code = orderMap.get(i).getCode();
                //得到当前期数是否存在数据，不存在的以0金额填充
                Map<String, BigDecimal> swytflMap = qtSplitTaxTypeGroup.getOrDefault(code, new HashMap<>());
                BigDecimal ptzz = swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fptzz = swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal qtlxfc = swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fqsyt = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getColumnCode(), BigDecimal.ZERO);
                rowMap.put("ptzz" + i, BigDecimal.ZERO.subtract(ptzz.setScale(4, RoundingMode.HALF_UP)));
                rowMap.put("fptzz" + i, BigDecimal.ZERO.subtract(fptzz.setScale(4, RoundingMode.HALF_UP)));
                rowMap.put("qtlxfc" + i, BigDecimal.ZERO.subtract(qtlxfc.setScale(4, RoundingMode.HALF_UP)));
                rowMap.put("fqsyt" + i, BigDecimal.ZERO.subtract(fqsyt.setScale(4, RoundingMode.HALF_UP)));
            }
        } else {
            for (int i = 1; i <= clearperiod; i++) {
                for (String fieldPrefix : amountFieldPrefix) {
                    rowMap.put(fieldPrefix + i, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Shared reader for rows 6, 8, 10, 11 and 13. The group is three levels deep: period code,
     * then TaxStateEnum code, then the item key xm (tdcb, fdcdevcb, cwfy, qtfdcdevfy or qtkcxm).
     * Any missing level yields zero, and values are rounded HALF_UP to four decimals.
     */
    private static void calcSixRow(Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod, String xm) {
        Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup = needDataParams.getAddDecutPeriodSplitTaxTypeGroup();
        //分期分组清算期数
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
        for (int i = 1; i <= clearperiod; i++) {
            String code = orderMap.get(i).getCode();
            //得到当前期数是否存在数据，不存在的以0金额填充
            Map<Object, Map<String, BigDecimal>> swytflMap = addDecutPeriodSplitTaxTypeGroup.getOrDefault(code, new HashMap<>());
            BigDecimal ptzz = swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            BigDecimal fptzz = swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            BigDecimal qtlxfc = swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            BigDecimal fqsyt = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getCode(), new HashMap<>()).getOrDefault(xm, BigDecimal.ZERO);
            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }
    }

    /**
     * Row 3 mirrors row 7 with the opposite selector. It gets positive rounded amounts from
     * qtSplitTaxTypeGroup only when djdjmethod is "1", otherwise zeros, so at most one of rows 3
     * and 7 is non-zero.
     */
    private static void calcThreeRow(Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod, ArrayList<String> amountFieldPrefix) {
        String djdjmethod = needDataParams.getDjdjmethod();
        if ("1".equals(djdjmethod)) {
            Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = needDataParams.getQtSplitTaxTypeGroup();
            //分期分组清算期数
            Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
            for (int i = 1; i <= clearperiod; i++) {
                String code = orderMap.get(i).getCode();
                //得到当前期数是否存在数据，不存在的以0金额填充
                Map<String, BigDecimal> swytflMap = qtSplitTaxTypeGroup.getOrDefault(code, new HashMap<>());
                BigDecimal ptzz = swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fptzz = swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal qtlxfc = swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getColumnCode(), BigDecimal.ZERO);
                BigDecimal fqsyt = swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getColumnCode(), BigDecimal.ZERO);
                rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
                rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
                rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
                rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
            }
        } else {
            for (int i = 1; i <= clearperiod; i++) {
                for (String fieldPrefix : amountFieldPrefix) {
                    rowMap.put(fieldPrefix + i, BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Builds row 2 per period and column by adding four groups. The room detail value is divided
     * by zzssl, which build sets to one plus the project rate: with a rate of 0.09, 109 becomes
     * 100.0000000000 at ten decimals. The three adjustment groups are added without division and
     * are looked up by TaxStateEnum qt codes, not the plain codes used for the room detail group.
     */
    private static void calcTwoRow(Map<String, Object> rowMap, NeedDataParams needDataParams, int clearperiod) {
        //初始化参数
        BigDecimal zzssl = needDataParams.getZzssl();
        Boolean reshareofuncleart = needDataParams.getReshareofuncleart();
        Map<Object, Map<Object, BigDecimal>> roomDetailGoodValueGroup = needDataParams.getRoomDetailGoodValueGroup();
        Map<Object, Map<Object, BigDecimal>> notaxrevenue2Group = needDataParams.getNotaxrevenue2Group();
        Map<Object, Map<Object, BigDecimal>> notaxrevenueGroup = needDataParams.getNotaxrevenueGroup();
        Map<Object, Map<Object, BigDecimal>> stxsincomenotaxGroup = needDataParams.getStxsincomenotaxGroup();
        //分期分组清算期数
        Map<Integer, ClearPeriodEnum> orderMap = ClearPeriodEnum.getOrderMap();
        for (int i = 1; i <= clearperiod; i++) {
            //该多累加的都先初始化
            BigDecimal ptzz = BigDecimal.ZERO;
            BigDecimal fptzz = BigDecimal.ZERO;
            BigDecimal qtlxfc = BigDecimal.ZERO;
            BigDecimal fqsyt = BigDecimal.ZERO;
            String code = orderMap.get(i).getCode();
            Map<Object, BigDecimal> swytflMap = roomDetailGoodValueGroup.getOrDefault(code, new HashMap<>());
            //房地产不含税收入
            ptzz = ptzz.add(swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getCode(), BigDecimal.ZERO).divide(zzssl, 10, RoundingMode.HALF_UP));
            fptzz = fptzz.add(swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getCode(), BigDecimal.ZERO).divide(zzssl, 10, RoundingMode.HALF_UP));
            qtlxfc = qtlxfc.add(swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getCode(), BigDecimal.ZERO).divide(zzssl, 10, RoundingMode.HALF_UP));
            fqsyt = fqsyt.add(swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getCode(), BigDecimal.ZERO).divide(zzssl, 10, RoundingMode.HALF_UP));

            swytflMap = notaxrevenue2Group.getOrDefault(code, new HashMap<>());
            ptzz = ptzz.add(swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getQtCode(), BigDecimal.ZERO));
            fptzz = fptzz.add(swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getQtCode(), BigDecimal.ZERO));
            qtlxfc = qtlxfc.add(swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getQtCode(), BigDecimal.ZERO));
            fqsyt = fqsyt.add(swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getQtCode(), BigDecimal.ZERO));

            swytflMap = stxsincomenotaxGroup.getOrDefault(code, new HashMap<>());
            ptzz = ptzz.add(swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getQtCode(), BigDecimal.ZERO));
            fptzz = fptzz.add(swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getQtCode(), BigDecimal.ZERO));
            qtlxfc = qtlxfc.add(swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getQtCode(), BigDecimal.ZERO));
            fqsyt = fqsyt.add(swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getQtCode(), BigDecimal.ZERO));

            swytflMap = notaxrevenueGroup.getOrDefault(code, new HashMap<>());
            ptzz = ptzz.add(swytflMap.getOrDefault(TaxStateEnum.NORMAL_HOUSE.getQtCode(), BigDecimal.ZERO));
            fptzz = fptzz.add(swytflMap.getOrDefault(TaxStateEnum.UN_NORMAL_HOUSE.getQtCode(), BigDecimal.ZERO));
            qtlxfc = qtlxfc.add(swytflMap.getOrDefault(TaxStateEnum.UN_HOUSE.getQtCode(), BigDecimal.ZERO));
            fqsyt = fqsyt.add(swytflMap.getOrDefault(TaxStateEnum.UN_CALC_STATE.getQtCode(), BigDecimal.ZERO));

            // 若点击重新分摊，则将所有未分期收入分摊在已计算期数中
            if (reshareofuncleart) {
                // With reshare on, fqsyt is spread over the other three columns in proportion to
                // their share of their sum. For example, 60, 30 and 10 with fqsyt 20 give a total
                // of 100 and become 72, 36 and 12. Each ratio uses that column's value before its
                // own update, and total is not recomputed. When the total is zero or negative
                // nothing is spread, and fqsyt is still set to zero.
                BigDecimal total = ptzz.add(fptzz).add(qtlxfc);
                if (total.compareTo(BigDecimal.ZERO) > 0) {
                    ptzz = ptzz.add(fqsyt.multiply(ptzz.divide(total, 10, RoundingMode.HALF_UP)));
                    fptzz = fptzz.add(fqsyt.multiply(fptzz.divide(total, 10, RoundingMode.HALF_UP)));
                    qtlxfc = qtlxfc.add(fqsyt.multiply(qtlxfc.divide(total, 10, RoundingMode.HALF_UP)));
                }
                fqsyt = BigDecimal.ZERO;
            }
            // Rounding to four decimals happens only here, after the sums and the spread were
            // computed at higher precision.
            rowMap.put("ptzz" + i, ptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fptzz" + i, fptzz.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("qtlxfc" + i, qtlxfc.setScale(4, RoundingMode.HALF_UP));
            rowMap.put("fqsyt" + i, fqsyt.setScale(4, RoundingMode.HALF_UP));
        }
    }

    /**
     * 计算内层数据
     *
     * @param tableRow
     * @param rowMap
     * @param tableMap
     * @param clearperiod
     */
    private static void calcInnerDataLevel(LandValueTaxTableEnum tableRow, Map<String, Object> rowMap, Map<Integer, Map<String, Object>> tableMap, int clearperiod, ArrayList<String> amountFieldPrefix) {
        // Each case combines rows already in tableMap, cell by cell over every period and column
        // group. accumulateByRowNo starts from the row's own cell, which is zero for a fresh row;
        // the other two helpers overwrite the cell whenever a function is given.
        switch (tableRow.getRowNo()) {
            case 1:
                //转让房地产收入(2+3)
            {
                // Row 1 is row 2 plus row 3, and row 3 is zero unless djdjmethod is "1".
                accumulateByRowNo(null, rowMap, tableMap, clearperiod, amountFieldPrefix, 2, 3);
                break;
            }
            case 4:
                //可扣除项目金额，取正值
            {
                // Sums rows 5, 8, 9, 12 and 13 per cell and then clamps the result to zero. A sum
                // such as 100 + 50 - 170 = -20 becomes 0, so later rows never see a negative
                // deductible amount.
                accumulateByRowNo(a -> a.compareTo(BigDecimal.ZERO) > 0 ? a : BigDecimal.ZERO, rowMap, tableMap, clearperiod, amountFieldPrefix, 5, 8, 9, 12, 13);
                break;
            }
            case 5:
                //第6、7行之和
            {
                // Row 5 is row 6 plus row 7. Because row 7 is stored negated, this subtracts the
                // qtSplitTaxTypeGroup amount when djdjmethod is "2".
                accumulateByRowNo(null, rowMap, tableMap, clearperiod, amountFieldPrefix, 6, 7);
                break;
            }
            case 9:
                //房地产开发费用可扣除项目金额
            {
                // Row 9 is row 10 plus row 11.
                accumulateByRowNo(null, rowMap, tableMap, clearperiod, amountFieldPrefix, 10, 11);
                break;
            }
            case 14:
                //增值额(转让房地产收入1-4)
            {
                // Row 14 is row 1 minus row 4, so income 180 less deductions 100 gives 80; the
                // result may be negative.
                binaryCalcByRowNo((a, b) -> a.subtract(b), rowMap, tableMap, clearperiod, amountFieldPrefix, 1, 4);
                break;
            }
            case 15:
                //增值率(增值额14/可扣除项目金额4)
            {
                // Arguments arrive as (row 14, row 4), so a is the appreciation and b the
                // deductible amount.
                binaryCalcByRowNo((a, b) -> {
                    // The rate is 0 unless both appreciation and deductible amount are positive,
                    // which also avoids dividing by zero. It rounds HALF_UP and keeps 4 decimals.
                    // For example, 80 / 100 gives 0.8000.
                    return a.compareTo(BigDecimal.ZERO) > 0 && b.compareTo(BigDecimal.ZERO) > 0 ? a.divide(b, 4, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                }, rowMap, tableMap, clearperiod, amountFieldPrefix, 14, 4);
                break;
            }
            case 16:
                //税率
            {
                // The tier comes from row 15's ratio in the same cell, and the column prefix
                // decides the bottom tier. For ptzz a ratio up to 0.2 gets 0.0, while other
                // columns get 0.0 only at or below zero, so 0.15 gives 0.0 in ptzz but 0.3 in
                // fptzz. Above that, all columns use 0.3 up to 0.5, 0.4 up to 1, 0.5 up to 2, and
                // 0.6 beyond. Bounds are inclusive, so exactly 0.5 gives 0.3.
                oneBaseCalcByRowNo((a, b) -> {
                    if ("ptzz".equals(b)) {
                        if (a.compareTo(new BigDecimal("0.2")) <= 0) {
                            return new BigDecimal("0.0");
                        } else if (a.compareTo(new BigDecimal("0.5")) <= 0) {
                            return new BigDecimal("0.3");
                        } else if (a.compareTo(new BigDecimal("1")) <= 0) {
                            return new BigDecimal("0.4");
                        } else if (a.compareTo(new BigDecimal("2")) <= 0) {
                            return new BigDecimal("0.5");
                        } else {
                            return new BigDecimal("0.6");
                        }
                    } else {
                        if (a.compareTo(new BigDecimal("0.0")) <= 0) {
                            return new BigDecimal("0.0");
                        } else if (a.compareTo(new BigDecimal("0.5")) <= 0) {
                            return new BigDecimal("0.3");
                        } else if (a.compareTo(new BigDecimal("1")) <= 0) {
                            return new BigDecimal("0.4");
                        } else if (a.compareTo(new BigDecimal("2")) <= 0) {
                            return new BigDecimal("0.5");
                        } else {
                            return new BigDecimal("0.6");
                        }
                    }
                }, rowMap, tableMap, clearperiod, amountFieldPrefix, 15);
                break;
            }
            case 17:
                //速算扣除数
            {
                // The quick deduction coefficient comes from the same row 15 ratio and is
                // identical for all columns: 0 up to 0.5, 0.05 up to 1, 0.15 up to 2, and 0.35
                // beyond, inclusive at each bound. For a ptzz ratio of 0.15, both rate and
                // coefficient are zero.
                oneBaseCalcByRowNo((a, b) -> {
                    if (a.compareTo(new BigDecimal("0.5")) <= 0) {
                        return BigDecimal.ZERO;
                    } else if (a.compareTo(new BigDecimal("1")) <= 0) {
                        return new BigDecimal("0.05");
                    } else if (a.compareTo(new BigDecimal("2")) <= 0) {
                        return new BigDecimal("0.15");
                    } else {
                        return new BigDecimal("0.35");
                    }
                }, rowMap, tableMap, clearperiod, amountFieldPrefix, 15);
                break;
            }
            case 18:
                //应缴税金(增值额14*税率16-速算扣除系数17*扣除项目金额4)
            {
                // Tax per cell is row 14 times row 16 minus row 17 times row 4, and zero when the
                // appreciation is not positive. Appreciation 80, deductible 100 and ratio 0.8 give
                // rate 0.4 and coefficient 0.05, so 80 × 0.4 - 0.05 × 100 = 27. The products keep
                // full precision, since no rounding is applied here.
                for (int i = 1; i <= clearperiod; i++) {
                    for (String fieldPrefix : amountFieldPrefix) {
                        String columnKey = fieldPrefix + i;
                        BigDecimal appreciation = (BigDecimal) tableMap.getOrDefault(14, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal taxRate = (BigDecimal) tableMap.getOrDefault(16, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal quickDeductionRate = (BigDecimal) tableMap.getOrDefault(17, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal deductibleAmount = (BigDecimal) tableMap.getOrDefault(4, new HashMap<>()).getOrDefault(columnKey, BigDecimal.ZERO);
                        BigDecimal source = appreciation.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : appreciation.multiply(taxRate).subtract(quickDeductionRate.multiply(deductibleAmount));
                        rowMap.put(columnKey, source);
                    }
                }
                break;
            }
            case 20:
                //应补(退)税额(18-19)
            {
                // Row 20 is row 18 minus row 19, so 27 less 10 gives 17; a negative result is kept
                // as it is.
                binaryCalcByRowNo((a, b) -> a.subtract(b), rowMap, tableMap, clearperiod, amountFieldPrefix, 18, 19);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 根据另一行的每个值计算当前行对应的值
     *
     * @param function
     * @param rowMap
     * @param tableMap
     * @param clearperiod
     * @param from        取值的行号
     */
    private static void oneBaseCalcByRowNo(BiFunction<BigDecimal, String, BigDecimal> function, Map<String, Object> rowMap, Map<Integer, Map<String, Object>> tableMap, int clearperiod, ArrayList<String> amountFieldPrefix, int from) {
        // For each cell, the function receives the same cell of row from and the column prefix,
        // which lets row 16 choose a prefix-specific tier. With a null function, the row's own
        // value is written back, and that value is zero for a fresh row.
        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefix) {
                String columnKey = fieldPrefix + i;
                BigDecimal source = (BigDecimal) rowMap.getOrDefault(columnKey, BigDecimal.ZERO);
                Map<String, Object> fromMap = tableMap.getOrDefault(from, new HashMap<>());
                BigDecimal fromV = (BigDecimal) fromMap.getOrDefault(columnKey, BigDecimal.ZERO);
                if (function != null) {
                    source = function.apply(fromV, fieldPrefix);
                }
                rowMap.put(columnKey, source);
            }
        }
    }

    /**
     * 根据两行计算的值，分别对应的值进行加减等运算
     *
     * @param function
     * @param rowMap   当前数据行
     * @param tableMap
     * @param clearperiod
     * @param from        行号
     * @param to          行号
     */
    private static void binaryCalcByRowNo(BiFunction<BigDecimal, BigDecimal, BigDecimal> function, Map<String, Object> rowMap, Map<Integer, Map<String, Object>> tableMap, int clearperiod, ArrayList<String> amountFieldPrefix, int from, int to) {
        // Writes function(from cell, to cell) into each cell, reading missing rows or cells as
        // zero, so argument order matters for subtraction and division. A null function keeps the
        // row's existing cell value.
        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefix) {
                String columnKey = fieldPrefix + i;
                BigDecimal source = (BigDecimal) rowMap.getOrDefault(columnKey, BigDecimal.ZERO);
                Map<String, Object> fromMap = tableMap.getOrDefault(from, new HashMap<>());
                Map<String, Object> toMap = tableMap.getOrDefault(to, new HashMap<>());
                BigDecimal fromV = (BigDecimal) fromMap.getOrDefault(columnKey, BigDecimal.ZERO);
                BigDecimal toV = (BigDecimal) toMap.getOrDefault(columnKey, BigDecimal.ZERO);
                if (function != null) {
                    source = function.apply(fromV, toV);
                }
                rowMap.put(columnKey, source);
            }
        }
    }

    /**
     * 根据行号来累加最终结果
     *
     * @param rowMap   当前数据行
     * @param tableMap
     * @param clearperiod
     * @param rows        要累加的行号
     */
    private static void accumulateByRowNo(Function<BigDecimal, BigDecimal> function, Map<String, Object> rowMap, Map<Integer, Map<String, Object>> tableMap, int clearperiod, ArrayList<String> amountFieldPrefix, int... rows) {
        // Starts each cell at the row's own current value and adds the same cell from every listed
        // row in turn. The optional function is applied to the finished sum, so row 4's clamp sees
        // the total and not each addend.
        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefix) {
                String columnKey = fieldPrefix + i;
                BigDecimal source = (BigDecimal) rowMap.getOrDefault(columnKey, BigDecimal.ZERO);
                for (int row : rows) {
                    Map<String, Object> targetMap = tableMap.getOrDefault(row, new HashMap<>());
                    BigDecimal rowValue = (BigDecimal) targetMap.getOrDefault(columnKey, BigDecimal.ZERO);
                    source = source.add(rowValue);
                }
                if (function != null) {
                    source = function.apply(source);
                }
                rowMap.put(columnKey, source);
            }
        }
    }

    /**
     * Sums every prefix cell over all periods, so four prefixes and two periods add eight cells,
     * and cells missing from the row count as zero. Rows 15 to 17 return zero because they hold
     * ratios and rates.
     */
    private static BigDecimal calcHjColumn(int rowNo, Map<String, Object> rowMap, int clearperiod, ArrayList<String> amountFieldPrefix) {
        BigDecimal hj = BigDecimal.ZERO;
        if (rowNo == 15 || rowNo == 16 || rowNo == 17) {
            return hj;
        }
        for (int i = 1; i <= clearperiod; i++) {
            for (String fieldPrefix : amountFieldPrefix) {
                BigDecimal orDefault = (BigDecimal) rowMap.getOrDefault(fieldPrefix + i, BigDecimal.ZERO);
                hj = hj.add(orDefault);
            }
        }
        return hj;
    }


    /**
     * Recalculates a saved bill in place. Only bills whose billstatus is "A" are accepted; any
     * other status gets a fatal result carrying a localized message. Returns null when no bill is
     * found for the id, and recalc turns that into a not-found result.
     */
    public static OperationResult reCalc(Long billid) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billid, ENTITY_KEY);
        if (dynamicObject != null) {
            Long orgid = (Long) dynamicObject.get("org.id");
            Long projectId = (Long) dynamicObject.get("houseproject.id");
            Long schemeId = (Long) dynamicObject.get("scheme.id");
            String version = dynamicObject.getString("version");
            String billStatus = dynamicObject.getString("billstatus");
            if (!"A".equals(billStatus)) {
                //只能选暂存的单据。
                return OperationResultHelper.getFatalErrorOperateResult("reclac",
                        Collections.singletonList(ResManager.loadKDString("只能选“暂存”的单据。",
                                "LandValueTaxLiquCalcService_1", "taxc-tcept")), "", 1, new ArrayList<>());
            }
            // The transfer split setting and the period count come from the project and the
            // scheme, not from the bill. A changed scheme period count therefore changes how many
            // columns are produced.
            String swytfl = TaxProjectDataService.queryProjectSwqsytfl(projectId); //获取转让划分方式参数
            int clearperiod = SchemaDataService.querySchemeClearperiod(schemeId);
            // Stored adjustments are read and converted to DTOs, then passed with removeManualAdj
            // false, so recalculation keeps applying them to row 12.
            DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, billid);
            List<AdjustRecordDto> adjustRecordDtos = adjustDetail.stream().map(a -> AdjustRecordDto.transformFromDynObj(a)).collect(Collectors.toList());
            List<Map<String, Object>> resultListMap = callMeasureTable(orgid, projectId, schemeId, version, clearperiod, swytfl, billid, false, adjustRecordDtos);
            //重新计算逻辑 计算完成后，给单据的entryentity赋值,之后保存单据
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Existing entry rows are discarded and rebuilt from the result. Every key of a row
            // map, such as rowno, item, hj and ptzz1, is set as a field of the new entry row, so
            // the entry needs a field for each produced key.
            entryentity.clear();
            HashMap<String, Object> hjColumn = new HashMap<>();
            for (int i = 0; i < resultListMap.size(); i++) {
                Map<String, Object> map = resultListMap.get(i);
                DynamicObject row = entryentity.addNew();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    row.set(entry.getKey(), entry.getValue());
                }
                // Collects each row's total keyed by the row number as a string, for the summary
                // fields set below.
                hjColumn.put(map.get("rowno") + "", map.get("hj"));
            }
            List<LandValueTaxTableEnum> listShowEnums = LandValueTaxTableEnum.getListShowEnums();
            for (LandValueTaxTableEnum showEnum : listShowEnums) {
                // Each list-show field takes its row's total; a row dropped earlier, such as row 3
                // or 7, falls back to zero.
                dynamicObject.set(showEnum.getListShowKey(), hjColumn.getOrDefault(showEnum.getRowNo() + "", BigDecimal.ZERO));
            }
            // Saves through the save operation, and only a successful save notifies
            // DeskServiceMediator of the bill change.
            OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY_KEY, new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (save.isSuccess()) {
                DeskServiceMediator.fireBillChange(ENTITY_KEY, billid);
            }
            return save;
        }
        return null;
    }

    /**
     * Holds the source groups read for one calculation and shared by all row methods. Fields start
     * as empty maps, false, zero or the empty string, and build replaces them with queried data.
     */
    private static class NeedDataParams {
        Map<String, List<DynamicObject>> adjustDetailMap = new HashMap<>();
        /**
         * Manual adjustment DTOs grouped by subbizid followed by bizfield; addAdjustAmount reads
         * it with keys built from row number, column prefix and period index.
         */
        Map<String, List<AdjustRecordDto>> adjustDetailDtoMap = new HashMap<>();
        // 未分期数据是否重新分摊
        Boolean reshareofuncleart = false;
        // 是否二分法
        Boolean dichotomy = false;
        // 1+税率
        BigDecimal zzssl = BigDecimal.ZERO;
        /**
         * Period code to TaxStateEnum code to gross value; the three groups below are keyed by qt
         * codes instead, and all four feed row 2.
         */
        Map<Object, Map<Object, BigDecimal>> roomDetailGoodValueGroup = new HashMap<>();
        Map<Object, Map<Object, BigDecimal>> notaxrevenueGroup = new HashMap<>();
        Map<Object, Map<Object, BigDecimal>> stxsincomenotaxGroup = new HashMap<>();
        Map<Object, Map<Object, BigDecimal>> notaxrevenue2Group = new HashMap<>();
        //三、七行所需数据
        String djdjmethod = "";
        /**
         * Period code to TaxStateEnum column code to amount, used by row 3 or row 7 depending on
         * djdjmethod.
         */
        Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = new HashMap<>();
        //六、八、十、十一、十三行
        Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup = new HashMap<>();
        // 十二行的 分期分组字段名与清算期数的对应关系 所需数据
        Map<Object, Map<String, BigDecimal>> ftDgSjGroup = new HashMap<>();
        //土地增值税十九行
        Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup = new HashMap<>();

        /**
         * 构建计算所需数据
         *
         * @param orgid
         * @param projectId
         * @param schemeId
         * @param version
         * @param swytfl
         * @param billid
         * @param removeManualAdj 是否移除手工调整
         * @return
         */
        public static NeedDataParams build(Long orgid, Long projectId, Long schemeId, String version, String swytfl, Long billid, boolean removeManualAdj, List<AdjustRecordDto> adjustRecordDtos) {
            // The adjustment list is grouped first, under the key formed from subbizid followed by
            // bizfield; the remaining groups are then queried one by one and stored through the
            // setters.
            NeedDataParams needDataParams = new NeedDataParams();
            //手工调整的数据
            Map<String, List<AdjustRecordDto>> adjustDetailDtoMap = adjustRecordDtos.stream().collect(Collectors.groupingBy(a -> a.getSubbizid() + a.getBizfield()));
            //组装数据
            Boolean reshareofuncleart = SchemaDataService.querySchemeReshareofuncleart(schemeId);
            // dichotomy is true only when the transfer split setting is "0".
            Boolean dichotomy = "0".equals(swytfl);
            // One plus the project rate; row 2 divides the gross room values by it.
            BigDecimal zzssl = BigDecimal.ONE.add(TaxProjectDataService.queryProjectSyslzsl(projectId));
            Map<Object, Map<Object, BigDecimal>> roomDetailGoodValueGroup = IncomeDraftService.getRoomDetailGoodValueGroup(orgid, projectId, schemeId, version);
            Map<Object, Map<Object, BigDecimal>> notaxrevenueGroup = IncomeAdjustDraftService.getNotaxrevenueGroup(orgid, projectId, schemeId, version);
            Map<Object, Map<Object, BigDecimal>> stxsincomenotaxGroup = IncomeAdjustDraftService.getStxsincomenotaxGroup(orgid, projectId, schemeId, version);
            Map<Object, Map<Object, BigDecimal>> notaxrevenue2Group = IncomeAdjustDraftService.getNotaxrevenue2Group(orgid, projectId, schemeId, version);
            DynamicObject qtDraft = QiTaAdjustDraftService.queryDraftByUniq(orgid, projectId, schemeId, version);
            // Without a draft the method is the empty string, which leaves rows 3 and 7 both at
            // zero.
            String djdjmethod = qtDraft != null ? qtDraft.getString("djdjmethod") : "";
            Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup = QiTaAdjustDraftService.getPeriodSplitTaxTypeTableGroup(orgid, projectId, schemeId, version);
            Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup = QiTaAdjustDraftService.getAddDecutPeriodSplitTaxTypeGroup(orgid, projectId, schemeId, version);
            // The cost split group is requested for the SJ cost item and becomes the source of row
            // 12.
            Map<Object, Map<String, BigDecimal>> periodTaxTypeSplitTableGroup = CostSplitDraftService.getPeriodTaxTypeSplitTableGroup(orgid, projectId, schemeId, version, BaseCostItemEnum.SJ.getNumber());
            Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup = PreLandMeasureService.getYjTzsCsTaxTypeGroup(orgid, projectId, schemeId, version);

            needDataParams.setAdjustDetailDtoMap(adjustDetailDtoMap);
            needDataParams.setReshareofuncleart(reshareofuncleart);
            needDataParams.setDichotomy(dichotomy);
            needDataParams.setZzssl(zzssl);
            needDataParams.setRoomDetailGoodValueGroup(roomDetailGoodValueGroup);
            needDataParams.setNotaxrevenueGroup(notaxrevenueGroup);
            needDataParams.setStxsincomenotaxGroup(stxsincomenotaxGroup);
            needDataParams.setNotaxrevenue2Group(notaxrevenue2Group);
            needDataParams.setDjdjmethod(djdjmethod);
            needDataParams.setQtSplitTaxTypeGroup(qtSplitTaxTypeGroup);
            needDataParams.setAddDecutPeriodSplitTaxTypeGroup(addDecutPeriodSplitTaxTypeGroup);
            needDataParams.setFtDgSjGroup(periodTaxTypeSplitTableGroup);
            needDataParams.setYjTzsCsTaxTypeGroup(yjTzsCsTaxTypeGroup);
            return needDataParams;
        }

        private static Map<String, List<DynamicObject>> queryAdjustDetailMap(Boolean removeManualAdjustData, Object bizid) {
            DynamicObjectCollection adjustDetail = ManualAdjustDetailService.queryDataByBiz(ADJUST_DETAIL_TABLE, bizid);
            return removeManualAdjustData ? new HashMap<>() : adjustDetail.stream().collect(Collectors.groupingBy(a -> a.getLong("subbizid") + a.getString("bizfield")));
        }

        public Map<String, List<AdjustRecordDto>> getAdjustDetailDtoMap() {
            return adjustDetailDtoMap;
        }

        public void setAdjustDetailDtoMap(Map<String, List<AdjustRecordDto>> adjustDetailDtoMap) {
            this.adjustDetailDtoMap = adjustDetailDtoMap;
        }

        public Map<String, List<DynamicObject>> getAdjustDetailMap() {
            return adjustDetailMap;
        }

        public void setAdjustDetailMap(Map<String, List<DynamicObject>> adjustDetailMap) {
            this.adjustDetailMap = adjustDetailMap;
        }

        public Boolean getReshareofuncleart() {
            return reshareofuncleart;
        }

        public void setReshareofuncleart(Boolean reshareofuncleart) {
            this.reshareofuncleart = reshareofuncleart;
        }

        public Boolean getDichotomy() {
            return dichotomy;
        }

        public void setDichotomy(Boolean dichotomy) {
            this.dichotomy = dichotomy;
        }

        public BigDecimal getZzssl() {
            return zzssl;
        }

        public void setZzssl(BigDecimal zzssl) {
            this.zzssl = zzssl;
        }

        public Map<Object, Map<Object, BigDecimal>> getRoomDetailGoodValueGroup() {
            return roomDetailGoodValueGroup;
        }

        public void setRoomDetailGoodValueGroup(Map<Object, Map<Object, BigDecimal>> roomDetailGoodValueGroup) {
            this.roomDetailGoodValueGroup = roomDetailGoodValueGroup;
        }

        public Map<Object, Map<Object, BigDecimal>> getNotaxrevenueGroup() {
            return notaxrevenueGroup;
        }

        public void setNotaxrevenueGroup(Map<Object, Map<Object, BigDecimal>> notaxrevenueGroup) {
            this.notaxrevenueGroup = notaxrevenueGroup;
        }

        public Map<Object, Map<Object, BigDecimal>> getStxsincomenotaxGroup() {
            return stxsincomenotaxGroup;
        }

        public void setStxsincomenotaxGroup(Map<Object, Map<Object, BigDecimal>> stxsincomenotaxGroup) {
            this.stxsincomenotaxGroup = stxsincomenotaxGroup;
        }

        public Map<Object, Map<Object, BigDecimal>> getNotaxrevenue2Group() {
            return notaxrevenue2Group;
        }

        public void setNotaxrevenue2Group(Map<Object, Map<Object, BigDecimal>> notaxrevenue2Group) {
            this.notaxrevenue2Group = notaxrevenue2Group;
        }

        public String getDjdjmethod() {
            return djdjmethod;
        }

        public void setDjdjmethod(String djdjmethod) {
            this.djdjmethod = djdjmethod;
        }

        public Map<Object, Map<String, BigDecimal>> getQtSplitTaxTypeGroup() {
            return qtSplitTaxTypeGroup;
        }

        public void setQtSplitTaxTypeGroup(Map<Object, Map<String, BigDecimal>> qtSplitTaxTypeGroup) {
            this.qtSplitTaxTypeGroup = qtSplitTaxTypeGroup;
        }

        public Map<Object, Map<Object, Map<String, BigDecimal>>> getAddDecutPeriodSplitTaxTypeGroup() {
            return addDecutPeriodSplitTaxTypeGroup;
        }

        public void setAddDecutPeriodSplitTaxTypeGroup(Map<Object, Map<Object, Map<String, BigDecimal>>> addDecutPeriodSplitTaxTypeGroup) {
            this.addDecutPeriodSplitTaxTypeGroup = addDecutPeriodSplitTaxTypeGroup;
        }

        public Map<Object, Map<String, BigDecimal>> getFtDgSjGroup() {
            return ftDgSjGroup;
        }

        public void setFtDgSjGroup(Map<Object, Map<String, BigDecimal>> ftDgSjGroup) {
            this.ftDgSjGroup = ftDgSjGroup;
        }

        public Map<Object, Map<String, BigDecimal>> getYjTzsCsTaxTypeGroup() {
            return yjTzsCsTaxTypeGroup;
        }

        public void setYjTzsCsTaxTypeGroup(Map<Object, Map<String, BigDecimal>> yjTzsCsTaxTypeGroup) {
            this.yjTzsCsTaxTypeGroup = yjTzsCsTaxTypeGroup;
        }
    }

    @Override
    public String getBillNumber() {
        return ENTITY_KEY;
    }

    @Override
    public Map<String, String> getInfoSyncField() {
        // Maps the generic info-sync keys to this bill's field names; the modify date key points
        // to modifytime.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("org_field_key", "org");
        hashMap.put("project_field_key", "houseproject");
        hashMap.put("scheme_field_key", "scheme");
        hashMap.put("version_field_key", "version");
        hashMap.put("billno_field_key", "billno");
        hashMap.put("billstatus_field_key", "billstatus");
        hashMap.put("modifier_field_key", "modifier");
        hashMap.put("modifydate_field_key", "modifytime");
        return hashMap;
    }

    @Override
    public Map<String, Object> copy(Long originalPk, Long org, Long project, Long scheme, String version, String newVersion) {
        // Copies a bill into a new version. The clone gets a fresh id from the
        // t_tcept_liquida_calc sequence, the new version, a bill number generated for the
        // original's org, and status "A", so the copy can be edited and recalculated.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(originalPk, ENTITY_KEY);
        DynamicObject newObj = (DynamicObject) new CloneUtils(false, true).clone(single);
        long id = single.getLong("id");
        long newId = DBUtils.getLongId("t_tcept_liquida_calc");
        newObj.set("id", newId);
        newObj.set("version", newVersion);
        Object billno = DraftCommonUtils.getDraftNumber(newObj, single.getLong( "org.id"));
        newObj.set("billno", billno);
        newObj.set("billstatus", "A");
        // Adjustment records are copied from the original id to the new id, so row 12 of the copy
        // starts with the same manual adjustments.
        ArrayList<DynamicObject> adjustRecords = ManualAdjustDetailService.copy(ADJUST_DETAIL_TABLE, id, newId);
        Map<String, Object> map;
        // Both saves share one transaction. On any exception it is logged, the transaction is
        // marked for rollback so neither the adjustments nor the bill persist, and the exception
        // is rethrown.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(adjustRecords.toArray(new DynamicObject[adjustRecords.size()]));
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{newObj});
                // The returned map is built from the saved bill only, not from the adjustment
                // records.
                map = ServiceResultUtils.returnResultHandler(save[0]);
            } catch (Exception e) {
                LOGGER.error(e);
                h.markRollback();
                throw e;
            }
        }
        return map;
    }

    @Override
    public boolean isSupportRecalc() {
        // Tells the desk that recalc below can rebuild this bill.
        return true;
    }

    @Override
    public Map<String, Object> recalc(Long billpk, Long org, Long project, Long scheme, String version) {
        // Checks existence first, so a missing bill returns a failure with code -1 and a localized
        // message without reaching reCalc. A null from reCalc falls through to the same result.
        boolean exists = QueryServiceHelper.exists(getBillNumber(), billpk);
        if (exists) {
            OperationResult operationResult = reCalc(billpk);
            if (operationResult != null) {
                return AbstractDeskMeasureService.getResultMapFromOpRe(null, operationResult);
            }
        }
        return IDeskMeasureService.createReturnResultObject(Boolean.FALSE, "-1", ResManager.loadKDString("数据不存在，无需操作。",
                "LandValueTaxLiquCalcService_0", "taxc-tcept"), null);
    }
}
