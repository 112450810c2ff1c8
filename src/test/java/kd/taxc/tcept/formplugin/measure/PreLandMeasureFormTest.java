package kd.taxc.tcept.formplugin.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

class PreLandMeasureFormTest extends HostTest {
    private static final String MEASURE = "tcept_pre_land_measure";
    private static final long ORG19 = 19001L;
    private static final long P_A = 19002L;
    private static final long P_B = 19003L;
    /** Project 19002, version A-1, two periods: stage, tax state, then income/rate/tax of periods 1 and 2. */
    private static final String TABLE_A1 = "1 normal_house 11990 0.02 220 1090 0.02 20\n"
            + "1 un_house 2180 0.04 80 0 0.04 0\n"
            + "1 un_normal_house 0 0.05 0 3270 0.05 150\n"
            + "1 count 14170 0 300 4360 0 170\n"
            + "2 normal_house 0 0.03 0 0 0.03 0\n"
            + "2 un_normal_house 0 0.06 0 0 0.06 0\n"
            + "2 count 0 0 0 0 0 0";

    private static DynamicObject scheme(long project, String clearperiod, String... versions) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        scheme.set("number", versions[0]);
        scheme.set("name", versions[0]);
        scheme.set("org", ORG19);
        scheme.set("project", project);
        scheme.set("clearperiod", clearperiod);
        for (String v : versions) {
            scheme.getDynamicObjectCollection("entryentity").addNew().set("versioncode", v);
        }
        operate("save", "tcept_scheme", scheme);
        operate("audit", "tcept_scheme", scheme);
        return scheme;
    }

    /** An income book (rows of period, tax state, value) and, for A-1, an income adjustment draft. */
    private static DynamicObject book(DynamicObject scheme, String version, String... rows) {
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("tcept_income_book");
        book.set("org", ORG19);
        book.set("project", scheme.get("project"));
        book.set("scheme", scheme);
        book.set("version", version);
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = book.getDynamicObjectCollection("entryentity").addNew();
            row.set("clearperiod", rows[i]);
            row.set("taxstate", rows[i + 1]);
            row.set("goodsvalue", new BigDecimal(rows[i + 2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{book});
        return book;
    }

    /** Scheme A of project 19002 (two periods, versions) with the drafts of A-1. */
    private static DynamicObject schemeA() {
        DynamicObject scheme = scheme(P_A, "02", "A-1", "A-2");
        book(scheme, "A-1", "01", "normal_house", "10900", "01", "un_house", "2180",
                "02", "un_normal_house", "3270", "02", "normal_house", "1090");
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("tcept_inco_adj_draft");
        adjust.set("org", ORG19);
        adjust.set("houseproject", P_A);
        adjust.set("scheme", scheme);
        adjust.set("version", "A-1");
        DynamicObject row = adjust.getDynamicObjectCollection("entryentity").addNew();
        row.set("clearterm", "01");
        row.set("taxtype", "01");
        row.set("taxgoodvalue", new BigDecimal("1090"));
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        return scheme;
    }

    private static FormView fromDesk(DynamicObject scheme, String version) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(MEASURE);
        Map<String, Object> params = new HashMap<>();
        params.put("fromDesk", Boolean.TRUE);
        params.put("org", String.valueOf(ORG19));
        params.put("project", scheme.getString("project.id"));
        params.put("scheme", String.valueOf(scheme.getPkValue()));
        params.put("version", version);
        p.setCustomParams(params);
        return FormView.open(p);
    }

    private static String table(DynamicObjectCollection rows, int periods) {
        return rows.stream().map(r -> {
            StringBuilder sb = new StringBuilder(r.getString("stage") + " " + r.getString("taxstate"));
            for (int n = 1; n <= periods; n++) {
                for (String f : new String[]{"sale_tax_income_", "pre_rate_", "pre_landtax_amount_"}) {
                    sb.append(' ').append(r.getBigDecimal(f + n).stripTrailingZeros().toPlainString());
                }
            }
            return sb.toString();
        }).collect(Collectors.joining("\n"));
    }

    private static String table(FormView view) {
        return table(view.getModel().getEntryEntity("entryentity"), 2);
    }

    private static List<String> states(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("taxstate")).collect(Collectors.toList());
    }

    private static long id(FormView view, String field) {
        return ((DynamicObject) view.getModel().getValue(field)).getLong("id");
    }

    @Test
    void aNewMeasureTakesTheDefaultsOrTheDeskParametersAndLoadsItsRows() {
        DynamicObject scheme = schemeA();
        RequestContext.get().setOrgId(ORG19);
        FormView view;
        try {
            view = FormView.open(MEASURE);
        } finally {
            RequestContext.get().setOrgId(ORG);
        }
        assertEquals(Arrays.asList(ORG19, P_A, scheme.getLong("id")), Arrays.asList(id(view, "org"), id(view, "project"), id(view, "scheme")));
        assertEquals("A-1", view.getModel().getValue("version"));
        assertEquals(TABLE_A1, table(view));
        assertTrue(view.isVisible("stage"));
        assertTrue(view.getMessages().isEmpty());

        FormView desk = fromDesk(scheme, "A-2");
        assertEquals("A-2", desk.getModel().getValue("version"));
        assertFalse(desk.isEnabled("project"));
        assertEquals(7, desk.getModel().getEntryEntity("entryentity").size());
        assertEquals("1 normal_house 0 0.02 0 0 0.02 0", table(desk).split("\n")[0]);
    }

    @Test
    void theOrgBringsItsDefaultProjectAndTheProjectItsSchemeAndClassification() {
        schemeA();
        FormView view = FormView.open(MEASURE);
        assertEquals(PROJECT, id(view, "project"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());

        view.setValue("org", ORG19);
        assertEquals(P_A, id(view, "project"));
        assertEquals("A-1", view.getModel().getValue("version"));
        assertEquals(TABLE_A1, table(view));

        DynamicObject schemeB = scheme(P_B, "01", "B-1");
        view.setValue("project", P_B);
        assertEquals(schemeB.getLong("id"), id(view, "scheme"));
        assertEquals("0", view.getModel().getValue("swqsytfl"));
        assertEquals(Arrays.asList("normal_house", "count"), states(view));
        assertFalse(view.isVisible("stage"));
    }

    @Test
    void aSchemeBringsItsFirstVersionAndPeriodsAndAVersionReloads() {
        FormView view = fromDesk(schemeA(), "A-1");
        assertTrue(view.isVisible("entry_group_2"));
        assertFalse(view.isVisible("entry_group_3"));
        DynamicObject three = scheme(P_A, "03", "C-1", "C-2");
        book(three, "C-2", "03", "normal_house", "2180");

        view.setValue("scheme", three.getPkValue());
        assertEquals("C-1", view.getModel().getValue("version"));
        assertEquals(Arrays.asList("C-1", "C-2"), ((ComboEdit) view.getControl("version")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(3, view.getModel().getValue("maxclearperiod"));
        assertTrue(view.isVisible("entry_group_3") && view.isVisible("pre_landtax_amount_3"));
        assertFalse(view.isVisible("entry_group_4") || view.isVisible("sale_tax_income_4"));
        assertEquals("1 normal_house 0 0.02 0", table(view.getModel().getEntryEntity("entryentity"), 1).split("\n")[0]);

        view.setValue("version", "C-2");
        assertEquals(new BigDecimal("2180"), view.getModel().getValue("sale_tax_income_3", 0));
        assertEquals(new BigDecimal("40.00"), view.getModel().getValue("pre_landtax_amount_3", 0));
    }

    @Test
    void aStageTwoIncomeMovesTheDifferenceOutOfStageOneAndRecountsTheTaxes() {
        FormView view = fromDesk(schemeA(), "A-1");
        view.setValue("sale_tax_income_1", new BigDecimal("2180"), 4);
        assertEquals("1 normal_house 9810 0.02 180 1090 0.02 20\n"
                + "1 un_house 2180 0.04 80 0 0.04 0\n"
                + "1 un_normal_house 0 0.05 0 3270 0.05 150\n"
                + "1 count 11990 0 260 4360 0 170\n"
                + "2 normal_house 2180 0.03 60 0 0.03 0\n"
                + "2 un_normal_house 0 0.06 0 0 0.06 0\n"
                + "2 count 2180 0 60 0 0 0", table(view));
    }

    @Test
    void theSimpleMethodTakesTodaysVatRateWithItsFractionEvenWhenTheRateHasAnEndDate() {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(P_A, "bastax_taxproject");
        project.set("syjhjsff", true);
        DynamicObject rate = BusinessDataServiceHelper.loadSingle(19010L, "tpo_tcvat_prerate");
        rate.set("enddate", Timestamp.valueOf("2099-12-31 00:00:00"));
        rate.getDynamicObjectCollection("entryentity").forEach(r -> r.set("prerate", "1.5%"));
        SaveServiceHelper.save(new DynamicObject[]{project, rate});
        FormView view = fromDesk(schemeA(), "A-1");
        assertEquals(new BigDecimal("236.50"), view.getModel().getValue("pre_landtax_amount_1", 0));
        view.setValue("sale_tax_income_1", new BigDecimal("2180"), 4);
        assertEquals(new BigDecimal("64.50"), view.getModel().getValue("pre_landtax_amount_1", 4));
    }

    @Test
    void onlyStageTwoIncomesAreEditableTheFooterSumsTheVisiblePeriodsAndCountRowsShowNoRate() {
        FormView view = fromDesk(schemeA(), "A-1");
        assertTrue(view.isEnabled("sale_tax_income_1", 4) && view.isEnabled("sale_tax_income_2", 5));
        assertFalse(view.isEnabled("sale_tax_income_1", 0) || view.isEnabled("sale_tax_income_1", 6)
                || view.isEnabled("pre_rate_1", 4) || view.isEnabled("pre_landtax_amount_1", 4));

        Map<String, String> footer = new HashMap<>();
        footer.put("sale_tax_income_1", "14,170.00");
        footer.put("pre_landtax_amount_1", "300.00");
        footer.put("sale_tax_income_2", "4,360.00");
        footer.put("pre_landtax_amount_2", "170.00");
        assertEquals(footer, ((EntryGrid) view.getControl("entryentity")).getFloatButtomData());

        assertEquals("", view.packageData("entryentity", "pre_rate_1", 3).getFormatValue());
        assertEquals(new BigDecimal("0.02"), view.packageData("entryentity", "pre_rate_1", 0).getFormatValue());
    }

    @Test
    void everyOperationFirstSetsTheHeaderSumsAndSavingFillsTheLedgerNode() {
        DynamicObject scheme = schemeA();
        FormView view = fromDesk(scheme, "A-1");
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("sumprelandamount"));
        view.invokeOperation("reset");
        List<String> sums = Arrays.asList("sumprelandamount", "sumptzz", "sumfptzz", "sumqtlxfdc");
        assertEquals(Arrays.asList("470", "240", "150", "80"), sums.stream()
                .map(s -> ((BigDecimal) view.getModel().getValue(s)).stripTrailingZeros().toPlainString()).collect(Collectors.toList()));

        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), MEASURE);
        assertEquals(0, new BigDecimal("470").compareTo(stored.getBigDecimal("sumprelandamount")));
        assertEquals(7, stored.getDynamicObjectCollection("entryentity").size());
        DynamicObject node = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus",
                new QFilter[]{new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("version", "=", "A-1"),
                        new QFilter("billmetanumber", "=", MEASURE)});
        assertEquals(stored.getLong("id"), node.getLong("billid"));
        assertEquals("ybz", node.getString("createstatus"));
    }

    @Test
    void anEmptyMeasureIsNotSaved() {
        FormView view = FormView.open(MEASURE);
        assertNull(view.invokeOperation("save"));
        assertEquals("tip: 预缴土增值税测算明细不能为空。", view.lastMessage());
        assertFalse(QueryServiceHelper.exists(MEASURE, new QFilter[0]));
    }

    @Test
    void reFetchReloadsADraftOnlyAndResetTakesTheProjectAndSchemeAgain() {
        DynamicObject scheme = schemeA();
        FormView view = fromDesk(scheme, "A-1");
        view.invokeOperation("save");
        DynamicObject book = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tcept_income_book", "id",
                new QFilter("version", "=", "A-1").toArray()).get("id"), "tcept_income_book");
        book.getDynamicObjectCollection("entryentity").get(0).set("goodsvalue", new BigDecimal("21800"));
        SaveServiceHelper.save(new DynamicObject[]{book});

        assertTrue(view.invokeOperation("recalc").isSuccess());
        assertEquals("success: 重新取数成功。", view.lastMessage());
        assertEquals(new BigDecimal("22890"), view.getModel().getValue("sale_tax_income_1", 0));

        DynamicObject project = BusinessDataServiceHelper.loadSingle(P_A, "bastax_taxproject");
        project.set("swqsytfl", "0");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "tcept_scheme");
        stored.set("clearperiod", "03");
        SaveServiceHelper.save(new DynamicObject[]{project, stored});
        view = FormView.openBill(MEASURE, view.getModel().getValue("id"));
        view.invokeOperation("reset");
        assertEquals("success: 重置底稿成功。", view.lastMessage());
        assertEquals(3, view.getModel().getValue("maxclearperiod"));
        assertEquals(Arrays.asList("normal_house", "un_house", "count", "normal_house", "count"), states(view));

        view.invokeOperation("submit");
        assertNull(view.invokeOperation("recalc"));
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", view.lastMessage());
        assertEquals(5, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void reFetchWithoutASchemeAsksForTheBaseInfo() {
        FormView view = FormView.open(MEASURE);
        assertNull(view.invokeOperation("recalc"));
        assertEquals("tip: 请填写基本信息。", view.lastMessage());
    }

    @Test
    void aListReFetchSetsTheHeaderSumsFromTheRebuiltRows() {
        FormView view = fromDesk(schemeA(), "A-1");
        view.invokeOperation("save");
        DynamicObject book = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("tcept_income_book", "id",
                new QFilter("version", "=", "A-1").toArray()).get("id"), "tcept_income_book");
        book.getDynamicObjectCollection("entryentity").get(0).set("goodsvalue", new BigDecimal("21800"));
        SaveServiceHelper.save(new DynamicObject[]{book});
        FormView list = FormView.openList(MEASURE);
        list.selectRows("billlistap", 0);
        list.invokeOperation("recalcs");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), MEASURE);
        assertEquals(Arrays.asList("670", "440", "150", "80"), Arrays.stream(new String[]{"sumprelandamount", "sumptzz", "sumfptzz", "sumqtlxfdc"})
                .map(s -> stored.getBigDecimal(s).stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void theListReFetchesOneSelectedDraftLogsItAndSortsByLastChange() {
        DynamicObject scheme = schemeA();
        Object[] ids = new Object[2];
        for (int i = 0; i < 2; i++) {
            FormView view = fromDesk(scheme, "A-" + (i + 1));
            view.getModel().setValue("sale_tax_income_1", BigDecimal.ONE, 0);
            view.invokeOperation("save");
            ids[i] = view.getModel().getValue("id");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids[i], MEASURE);
            bill.set("modifytime", Timestamp.valueOf("2024-0" + (i + 1) + "-01 00:00:00"));
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        FormView list = FormView.openList(MEASURE);
        BillList bills = list.getControl("billlistap");
        assertEquals(Arrays.asList(ids[1], ids[0]), bills.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        list.selectRows("billlistap", 0, 1);
        list.invokeOperation("recalcs");
        assertEquals("tip: 请选择一条要重新计算的数据。", list.lastMessage());

        list.selectRows("billlistap", 1);
        String log = consoleLog(() -> list.invokeOperation("recalcs"));
        assertEquals("success: 重新取数成功。", list.lastMessage());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids[0], MEASURE);
        assertEquals(TABLE_A1, table(bill.getDynamicObjectCollection("entryentity"), 2));
        assertTrue(log.contains("tcept " + MEASURE + " 重新取数: “单据编号" + bill.getString("billno") + "”重新取数成功"), log);

        assertEquals(Arrays.asList(ids[0], ids[1]), bills.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        operate("submit", MEASURE, bill);
        list.selectRows("billlistap", 0);
        list.invokeOperation("recalcs");
        assertEquals("error: 只能选“暂存”的单据。", list.lastMessage());
    }

    @Test
    void theSimpleMethodTakesTheVatPreLevyRateOfTheProjectsTaxMethod() {
        DynamicObject scheme = schemeA();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(P_A, "bastax_taxproject");
        project.set("syjhjsff", true);
        SaveServiceHelper.save(new DynamicObject[]{project});
        assertEquals(new BigDecimal("233.20"), fromDesk(scheme, "A-1").getModel().getValue("pre_landtax_amount_1", 0));
        project.set("zsfs", "1");
        SaveServiceHelper.save(new DynamicObject[]{project});
        assertEquals(new BigDecimal("228.80"), fromDesk(scheme, "A-1").getModel().getValue("pre_landtax_amount_1", 0));
    }

    @Test
    void withoutExtensionColumnsTheDetailRowsGroupByTaxStateAlone() {
        DynamicObject scheme = scheme(P_B, "01", "B-1");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(P_B, "bastax_taxproject");
        DynamicObject later = project.getDynamicObjectCollection("tdzzsentryentity").addNew();
        later.set("swyt", "0");
        later.set("yxqq", Timestamp.valueOf("2023-01-01 00:00:00"));
        later.set("yzl", new BigDecimal("0.04"));
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView view = fromDesk(scheme, "B-1");
        assertEquals("1 normal_house 0 0.02 0\n1 count 0 0 0\n2 normal_house 0 0.04 0\n2 count 0 0 0",
                table(view.getModel().getEntryEntity("entryentity"), 1));
        assertEquals(Collections.emptyList(), view.getMessages());
    }
}
