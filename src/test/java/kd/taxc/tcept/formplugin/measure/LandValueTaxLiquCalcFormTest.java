/*
 * Tests the land value tax liquidation form against a set of source bills saved for a scheme
 * version. sources() stores an income book, an income adjustment draft, an other-items draft, a
 * cost split draft and a pre-measurement. Opening the form fills numbered rows across tax-type
 * columns plus header sums. Helpers find rows by their rowno field, since some row numbers are
 * left out depending on the land price method. adjust() drives the row-12 popup, and the stored
 * adjustments are read back from tcept_adj_record. The tests also cover header cascades, refetch
 * and reset, list refetch, duplicate-save checks, the ledger node and the reshare of uncleared
 * income.
 */
package kd.taxc.tcept.formplugin.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;
import kd.taxc.tcept.business.ext.proxy.TaxPredicationService;

/**
 * The drafts of {@link #sources}, project 4001 (VAT 2%), two periods. Period 1 ptzz: sales 1020/1.02 + 10 exempt = 1010,
 * land price 5 (method "1"), land 300, development 200, interest 10 + other 20, taxes 50, other items 40; deductions
 * 620, added value 395, ratio 0.6371, rate 40%, quick deduction 5%: 395*0.4 - 620*0.05 = 127, prepaid 8, due 119.
 */
class LandValueTaxLiquCalcFormTest extends HostTest {
    private static final String ADJ = "tcept_adj_record";
    /**
     * Header fields, in the order header() prints them.
     */
    private static final String SUMS = "fjsrhj kcxmjehj tdcb fdckfcb fdckffy sj qtkcxm zze ynse yjse ybtse";

    /**
     * kv alternates field and value. An Integer becomes a BigDecimal, and Strings and Long ids are
     * set as they are.
     */
    private static void row(DynamicObject bill, String entry, Object... kv) {
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
    }

    /**
     * Returns the pre-measurement so tests can change the prepaid amount and check that it is
     * refetched.
     */
    private static DynamicObject sources(DynamicObject scheme, String v) {
        DynamicObject book = newBill("tcept_income_book", scheme, v);
        row(book, "entryentity", "clearperiod", "01", "taxstate", "normal_house", "goodsvalue", 1020);
        // The period-02 un_house sale of 510 nets to 500 at 2%. With the income draft's 30 of tax
        // type 03, it gives the qtlxfc2 column's 530.
        row(book, "entryentity", "clearperiod", "02", "taxstate", "un_house", "goodsvalue", 510);
        DynamicObject income = newBill("tcept_inco_adj_draft", scheme, v);
        row(income, "entryentity", "clearterm", "01", "taxtype", "01", "notaxrevenue", 10);
        // Tax type 02 puts 20 into the fptzz1 column.
        row(income, "entryentity1", "clearterm1", "01", "taxtype1", "02", "stxsincomenotax", 20);
        row(income, "entryentity2", "clearterm2", "02", "taxtype2", "03", "notaxrevenue2", 30);
        DynamicObject qita = newBill("tcept_qita_draft_bill", scheme, v);
        qita.set("djdjmethod", "1");
        row(qita, "entryentity2", "period", "01", "ptzz", 5);
        row(qita, "entryentity4", "jjkcclearperiod", "01", "jjkctaxstate", "normal_house", "tdcb", 300, "fdcdevcb", 200,
                "cwfy", 10, "qtfdcdevfy", 20, "qtkcxm", 40);
        DynamicObject split = newBill("tcept_cost_split_draft", scheme, v);
        // The 50 reaches the taxes row, row 12, which sj reads and adjust() changes.
        row(split, "entryentity3", "costitem3", 20001L, "period3", "01", "ptzztaxamount", 50);
        DynamicObject pre = newBill("tcept_pre_land_measure", scheme, v);
        // The prepaid 8 becomes yjse.
        row(pre, "entryentity", "taxstate", "normal_house", "pre_landtax_amount_1", 8);
        SaveServiceHelper.save(new DynamicObject[]{book, income, qita, split, pre});
        return pre;
    }

    private static String text(Object o) {
        return o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : String.valueOf(o);
    }

    /** One field of every row, in row order. */
    private static String column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> text(r.get(field))).collect(Collectors.joining(" "));
    }

    private static String header(DynamicObject bill) {
        return Stream.of(SUMS.split(" ")).map(f -> text(bill.get(f))).collect(Collectors.joining(" "));
    }

    private static DynamicObject tableRow(FormView view, int rowno) {
        // Throws NoSuchElementException when the row number is not shown.
        return view.getModel().getEntryEntity("entryentity").stream().filter(r -> r.getInt("rowno") == rowno).findFirst().get();
    }

    private static int indexOf(FormView view, int rowno) {
        // seq is 1-based, and the grid index used by hyperlinks and cell styles is 0-based.
        return tableRow(view, rowno).getInt("seq") - 1;
    }

    private static String cells(FormView view, int rowno, String... fields) {
        return Stream.of(fields).map(f -> text(tableRow(view, rowno).get(f))).collect(Collectors.joining(" "));
    }

    /** Adjusts a row-12 cell through the popup. */
    private static FormView adjust(FormView view, String field, int amount) {
        // Opens the popup on row 12's cell, sets the amount and note, and confirms. The popup is
        // returned so callers can check that it closed.
        view.clickHyperlink("entryentity", field, indexOf(view, 12));
        FormView pop = view.getShownForm();
        pop.setValue("adjustamount", new BigDecimal(amount), 0);
        pop.setValue("cardadjustexplain", "补记税金", 0);
        pop.click("btnok");
        return pop;
    }

    private static DynamicObjectCollection adjustments(Object billId) {
        return QueryServiceHelper.query(ADJ, "subbizid,bizfield,adjustvalue,bizstatus", new QFilter[]{
                new QFilter("biztable", "=", "tcept_liquida_calc_entryentity"), new QFilter("bizid", "=", billId)});
    }

    private static String sj(FormView view) {
        return text(view.getModel().getValue("sj"));
    }

    @Test
    void aNewTableTakesTheDefaultsOrTheDesksParametersAndComputesTheRowsAndSums() {
        DynamicObject scheme = auditedScheme("S1000", "S1000-0001", "S1000-0002");
        sources(scheme, "S1000-0001");
        FormView view = FormView.open("tcept_liquida_calc");
        assertEquals(scheme.getPkValue(), ((DynamicObject) view.getModel().getValue("scheme")).getPkValue());
        assertEquals("S1000-0001", view.getModel().getValue("version"));
        // Method "1" leaves row 7 out.
        assertEquals("1 2 3 4 5 6 8 9 10 11 12 13 14 15 16 17 18 19 20", column(view, "rowno"));
        // Row 1 is 1010+5, and row 4's deductions are 620. Row 14's added value of 395 gives the
        // ratio 395/620=0.6371. The tax is 395*0.4-620*0.05=127, and with 8 prepaid the due amount
        // is 119.
        assertEquals("1015 1010 5 620 300 300 200 30 10 20 50 40 395 0.6371 0.4 0.05 127 8 119", column(view, "ptzz1"));
        assertEquals("20 20 0 0 0 0 0 0 0 0 0 0 20 0 0 0 0 0 0", column(view, "fptzz1"));
        assertEquals("530 530 0 0 0 0 0 0 0 0 0 0 530 0 0 0 0 0 0", column(view, "qtlxfc2"));
        // fjsrhj is 1015+20+530=1565, and zze is 395+20+530=945.
        assertEquals("1565 620 300 200 30 50 40 945 127 8 119", header(view.getModel().getDataEntity()));

        // Desk parameters are strings and select the second version, which has no source bills, so
        // every row is 0. All four header fields are locked.
        FormShowParameter desk = new FormShowParameter();
        desk.setFormId("tcept_liquida_calc");
        desk.setCustomParam("org", String.valueOf(ORG));
        desk.setCustomParam("project", String.valueOf(PROJECT));
        desk.setCustomParam("scheme", String.valueOf(scheme.getPkValue()));
        desk.setCustomParam("version", "S1000-0002");
        desk.setCustomParam("fromDesk", Boolean.TRUE);
        FormView fromDesk = FormView.open(desk);
        assertEquals("S1000-0002", fromDesk.getModel().getValue("version"));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0", column(fromDesk, "ptzz1"));
        assertFalse(fromDesk.isEnabled("org") || fromDesk.isEnabled("houseproject") || fromDesk.isEnabled("scheme")
                || fromDesk.isEnabled("version"));
    }

    @Test
    void changingABaseFieldRecomputesAndTheColumnsFollowTheSchemeAndProject() {
        DynamicObject scheme = auditedScheme("S1001", "S1001-0001", "S1001-0002");
        DynamicObject pre = sources(scheme, "S1001-0001");
        FormView view = FormView.open("tcept_liquida_calc");
        assertTrue(view.isVisible("entryfieldgroupap2") && view.isVisible("fptzz1"));
        assertFalse(view.isVisible("entryfieldgroupap3"));
        // Changing the version refetches, giving sj 0 for the empty version and 50 again for the
        // first.
        view.setValue("version", "S1001-0002");
        assertEquals("0", sj(view));
        view.setValue("version", "S1001-0001");
        assertEquals("50", sj(view));
        pre.getDynamicObjectCollection("entryentity").get(0).set("pre_landtax_amount_1", new BigDecimal("18"));
        SaveServiceHelper.save(new DynamicObject[]{pre});
        // Changing even the bill number refetches, which picks up the prepaid amount that was just
        // raised to 18.
        view.setValue("billno", "LVT-1");
        assertEquals("18", text(view.getModel().getValue("yjse")));
        // Clearing the scheme or the project empties the table, and setting them again refills it.
        // Org 1003 also leaves no rows.
        view.setValue("scheme", null);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        view.setValue("scheme", scheme.getPkValue());
        assertEquals("50", sj(view));
        view.setValue("houseproject", null);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        view.setValue("houseproject", PROJECT);
        assertEquals("50", sj(view));
        view.setValue("org", 1003L);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));

        DynamicObject other = auditedScheme("S1011", "S1011-0001");
        other.set("org", 1002L);
        other.set("project", 4002L);
        other.set("clearperiod", "01");
        DynamicObject book = newBill("tcept_income_book", other, "S1011-0001");
        book.set("org", 1002L);
        book.set("project", 4002L);
        row(book, "entryentity", "clearperiod", "01", "taxstate", "normal_house", "goodsvalue", 103);
        row(book, "entryentity", "clearperiod", "02", "taxstate", "normal_house", "goodsvalue", 103);
        SaveServiceHelper.save(new DynamicObject[]{other, book});
        // Switching to org 1002 cascades to project 4002 and the S1011 scheme, whose clear period
        // is 1 and swqsytfl 0.
        view.setValue("org", 1002L);
        assertEquals("1 0 100", view.getModel().getValue("clearperiod") + " " + view.getModel().getValue("swqsytfl") + " "
                + text(view.getModel().getValue("fjsrhj")));

        // A new form takes its default org from the request context. finally restores ORG for the
        // other tests.
        RequestContext.get().setOrgId(1002L);
        try {
            FormView twoTypes = FormView.open("tcept_liquida_calc");
            assertEquals("0", twoTypes.getModel().getValue("swqsytfl"));
            assertFalse(twoTypes.isVisible("fptzz1") || twoTypes.isVisible("entryfieldgroupap2"));
        } finally {
            RequestContext.get().setOrgId(ORG);
        }
    }

    @Test
    void aRow12CellTakesAnAdjustmentThatSavingStoresAndClosingDropsWhenUnsaved() {
        DynamicObject scheme = auditedScheme("S1002", "S1002-0001");
        sources(scheme, "S1002-0001");
        FormView view = FormView.open("tcept_liquida_calc");
        FormView pop = adjust(view, "ptzz1", 7);
        assertEquals("tcept_adj_record_pop", pop.getEntityId());
        assertEquals("50", text(pop.getModel().getValue("sumamount")));
        // The popup closes on OK. Its base sumamount is row 12's 50, and sj becomes 57.
        assertTrue(pop.isClosed());
        assertEquals("57", sj(view));
        assertEquals("#DCFAE4", ((EntryGrid) view.getControl("entryentity")).getCellStyle(indexOf(view, 12), "ptzz1"));
        Object id = view.getModel().getValue("id");
        // Nothing is stored before the bill is saved.
        assertEquals(0, adjustments(id).size());

        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection saved = adjustments(id);
        assertEquals(1, saved.size());
        // subbizid holds the row number, and bizstatus is 1 once saved.
        assertEquals("12 ptzz1 7 1", Stream.of("subbizid", "bizfield", "adjustvalue", "bizstatus")
                .map(f -> text(saved.get(0).get(f))).collect(Collectors.joining(" ")));

        view.clickHyperlink("entryentity", "ptzz1", indexOf(view, 12));
        assertEquals("7", text(view.getShownForm().getModel().getValue("adjustamount", 0)));
        view.getShownForm().close();
        assertEquals("57", sj(view));
        // A second adjustment of 9 replaces the 7 instead of adding to it, giving 50+9=59.
        adjust(view, "ptzz1", 9);
        assertEquals("59", sj(view));
        // A bizstatus-0 record stands for an unsaved adjustment.
        DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(ADJ);
        temp.set("biztable", "tcept_liquida_calc_entryentity");
        temp.set("bizid", id);
        temp.set("bizstatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{temp});
        // Closing without saving drops that record and the unsaved 9, but keeps the saved 7.
        // Reopening the bill shows 57 again.
        view.close();
        assertEquals("7", adjustments(id).get(0).getString("adjustvalue"));
        assertEquals(1, adjustments(id).size());
        assertEquals("57", sj(FormView.openBill("tcept_liquida_calc", id)));
    }

    @Test
    void reFetchNeedsBaseInfoAndADraftAndResetDropsTheAdjustments() {
        DynamicObject scheme = auditedScheme("S1003", "S1003-0001");
        DynamicObject pre = sources(scheme, "S1003-0001");
        FormView view = FormView.open("tcept_liquida_calc");
        adjust(view, "ptzz1", 7);
        view.invokeOperation("save");
        pre.getDynamicObjectCollection("entryentity").get(0).set("pre_landtax_amount_1", new BigDecimal("18"));
        SaveServiceHelper.save(new DynamicObject[]{pre});

        // Recalc rereads the prepaid 18 but keeps the saved adjustment. Reset drops it, and sj
        // returns to 50.
        view.click("bar_recalc");
        assertEquals("success: 重新取数成功。", view.lastMessage());
        assertEquals("18 57", text(view.getModel().getValue("yjse")) + " " + sj(view));
        view.click("bar_reset");
        assertEquals("success: 重置底稿成功。", view.lastMessage());
        assertEquals("50", sj(view));

        // After submit, recalc is refused and the popup opens read-only.
        view.invokeOperation("submit");
        view.click("bar_recalc");
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", view.lastMessage());
        view.clickHyperlink("entryentity", "ptzz1", indexOf(view, 12));
        assertEquals(OperationStatus.VIEW, view.getShownForm().getFormShowParameter().getStatus());
        view.setValue("scheme", null);
        for (String op : new String[]{"bar_recalc", "bar_reset"}) {
            // The messages are cleared so lastMessage comes from this click. Without a scheme,
            // each button only shows the base-info tip.
            view.getMessages().clear();
            view.click(op);
            assertEquals("tip: 请填写基本信息。", view.lastMessage());
        }
    }

    @Test
    void theListReFetchesOneSelectedDraftAndLogsIt() {
        DynamicObject scheme = auditedScheme("S1004", "S1004-0001");
        DynamicObject pre = sources(scheme, "S1004-0001");
        FormView form = FormView.open("tcept_liquida_calc");
        form.invokeOperation("save");
        Object id = form.getModel().getValue("id");
        pre.getDynamicObjectCollection("entryentity").get(0).set("pre_landtax_amount_1", new BigDecimal("18"));
        SaveServiceHelper.save(new DynamicObject[]{pre});

        FormView list = FormView.openList("tcept_liquida_calc");
        // Nothing is selected, so only a tip is shown.
        list.click("bar_recalcs");
        assertEquals("tip: 请选择一行数据操作。", list.lastMessage());
        list.selectRows("billlistap", 0);
        String log = consoleLog(() -> list.click("bar_recalcs"));
        assertEquals("success: 重新取数成功。", list.lastMessage());
        assertTrue(log.contains("tcept_liquida_calc 重新取数: “单据编号" + form.getModel().getValue("billno") + "”重新取数成功"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "tcept_liquida_calc");
        // The list refetch stores the new prepaid 18, so ybtse becomes 127-18=109. All 19 rows are
        // stored.
        assertEquals("1565 620 300 200 30 50 40 945 127 18 109", header(stored));
        assertEquals(19, stored.getDynamicObjectCollection("entryentity").size());

        form.invokeOperation("submit");
        list.click("bar_recalcs");
        assertEquals("error: 只能选“暂存”的单据。", list.lastMessage());
    }

    @Test
    void withoutAnExtensionPlugInTheLandPriceRowsFollowTheDraftsMethod() {
        // The proxy reports no extension, so the land price rows depend only on the draft's
        // djdjmethod.
        assertEquals(Boolean.FALSE, TaxPredicationService.getInstance().isNeedDjdjmethodRow());
        DynamicObject scheme = auditedScheme("S1005", "S1005-0001", "S1005-0002");
        DynamicObject qita = newBill("tcept_qita_draft_bill", scheme, "S1005-0001");
        qita.set("djdjmethod", "2");
        row(qita, "entryentity2", "period", "01", "ptzz", 5);
        row(qita, "entryentity4", "jjkcclearperiod", "01", "jjkctaxstate", "normal_house", "tdcb", 300);
        SaveServiceHelper.save(new DynamicObject[]{qita});
        FormView view = FormView.open("tcept_liquida_calc");
        assertEquals("1 2 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20", column(view, "rowno"));
        // Method "2" shows row 7 (-5) and drops row 3. Row 5 is 300-5=295, and row 4 carries 295.
        assertEquals("300 -5 295 295", cells(view, 6, "ptzz1") + " " + cells(view, 7, "ptzz1") + " "
                + cells(view, 5, "ptzz1") + " " + cells(view, 4, "ptzz1"));
        view.setValue("version", "S1005-0002");
        // The second version has no other-items draft, so row 7 is dropped as well.
        assertEquals("1 2 4 5 6 8 9 10 11 12 13 14 15 16 17 18 19 20", column(view, "rowno"));
    }

    @Test
    void savingChecksForADuplicateFillsTheLedgerNodeAndDeletingDropsTheAdjustments() {
        DynamicObject scheme = auditedScheme("S1006", "S1006-0001");
        FormView view = FormView.open("tcept_liquida_calc");
        // No source bills are saved here, so only the adjustment of 3 is stored.
        adjust(view, "qtlxfc2", 3);
        assertTrue(view.invokeOperation("save").isSuccess());
        Object id = view.getModel().getValue("id");
        QFilter[] node = {new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("billmetanumber", "=", "tcept_liquida_calc")};
        DynamicObject filled = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus", node);
        assertEquals(id, filled.getLong("billid"));
        // Saving marks the scheme's ledger node "ybz" with this bill's id.
        assertEquals("ybz", filled.getString("createstatus"));

        FormView second = FormView.open("tcept_liquida_calc");
        // A second bill for the same version is refused.
        assertFalse(second.invokeOperation("save").isSuccess());
        assertEquals("error: 保存失败：“V1”在“滨江花园”中已存在数据，请检查。", second.lastMessage());

        assertEquals(1, adjustments(id).size());
        // Delete removes the stored adjustments and sets the node back to "wbz".
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertEquals(0, adjustments(id).size());
        assertEquals("wbz", QueryServiceHelper.queryOne("tcept_desk_bill_record", "createstatus", node).getString("createstatus"));
    }

    @Test
    void reshareSpreadsTheUnclearedIncomeAndOrdinaryHousingUpTo20PercentIsTaxFree() {
        DynamicObject scheme = auditedScheme("S1007", "S1007-0001");
        // Turns on the reshare of uncleared income for this scheme.
        scheme.set("reshareofunclear", "1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        DynamicObject book = newBill("tcept_income_book", scheme, "S1007-0001");
        row(book, "entryentity", "clearperiod", "01", "taxstate", "normal_house", "goodsvalue", 102);
        row(book, "entryentity", "clearperiod", "01", "taxstate", "un_normal_house", "goodsvalue", 102);
        row(book, "entryentity", "clearperiod", "01", "taxstate", "un_calc_state", "goodsvalue", 51);
        DynamicObject qita = newBill("tcept_qita_draft_bill", scheme, "S1007-0001");
        row(qita, "entryentity4", "jjkcclearperiod", "01", "jjkctaxstate", "normal_house", "tdcb", 110);
        row(qita, "entryentity4", "jjkcclearperiod", "01", "jjkctaxstate", "un_normal_house", "tdcb", 110);
        SaveServiceHelper.save(new DynamicObject[]{book, qita});
        FormView view = FormView.open("tcept_liquida_calc");
        // Each 102 sale nets to 100. The uncleared 51 nets to 50 and is shared 25 to each type,
        // giving 125 and 125 and leaving 0 in the other columns.
        assertEquals("125 125 0 0", cells(view, 2, "ptzz1", "fptzz1", "qtlxfc1", "fqsyt1"));
        // Added value is 125-110=15, so the ratio is 15/110=0.1364.
        assertEquals("0.1364 0.1364", cells(view, 15, "ptzz1", "fptzz1"));
        // At that ratio, ordinary housing gets rate 0 while the other type gets 0.3.
        assertEquals("0 0.3", cells(view, 16, "ptzz1", "fptzz1"));
        // The tax is 15*0.3-110*0=4.5, all from the fptzz column.
        assertEquals("4.5", text(view.getModel().getValue("ynse")));
    }
}
