/*
 * Drives the income and cost adjustment draft forms through a stub view and checks the results in
 * the model, the pickers, the messages and the stored records. Helpers set up audited schemes,
 * save a one-row income draft, and add manual cost rows. Other helpers read header values, entry
 * counts, combo options and the totals rows as plain ids and strings, so each assertion compares
 * simple lists. Most tests call scheme(...) before opening a form, because a new form fills its
 * header from the schemes stored for the org and project. The cost tests call incomeDraft() before
 * opening or re-fetching a cost draft, because that draft pulls its deemed-sales rows from the
 * saved income draft.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

class AdjustDraftFormTest extends HostTest {
    /**
     * Form ids of the two bills; tests that loop over both forms run the same header checks on
     * each.
     */
    private static final String INCOME = "tcept_inco_adj_draft";
    private static final String COST = "tcept_cost_adj_draft";

    /** An audited scheme of org 1001 / project 4001; {@code newer} moves its modifytime a day ahead. */
    private static DynamicObject scheme(String number, String clearperiod, boolean newer, String... versions) {
        // Reloads the audited scheme by primary key, so the clear period and modify time are set
        // on the stored record before it is saved again.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(auditedScheme(number, versions).getPkValue(), "tcept_scheme");
        scheme.set("clearperiod", clearperiod);
        // With newer set, 86,400,000 ms puts modifytime 24 hours ahead;
        // theHeaderCascadesOnBothBills expects that scheme to be the default one.
        scheme.set("modifytime", new Date(System.currentTimeMillis() + (newer ? 86400000L : 0L)));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    /**
     * Loads one record by id, sets a single field and saves it; used to change stored data after a
     * form is already open.
     */
    private static void change(String entity, long id, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Header values as a person reads them; a basedata field gives its id. */
    private static List<Object> values(FormView view, String... fields) {
        // Keeps the order of the given fields; null is not a DynamicObject, so an empty field
        // stays null in the list.
        return Arrays.stream(fields).map(view.getModel()::getValue)
                .map(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).collect(Collectors.toList());
    }

    private static List<Integer> rows(FormView view, String... entries) {
        // One row count per entry name, in the order given.
        return Arrays.stream(entries).map(view.getModel()::getEntryRowCount).collect(Collectors.toList());
    }

    private static String num(Object value) {
        // stripTrailingZeros plus toPlainString turns 10.00 into "10" and 150 into "150", not
        // "1.5E+2", so amounts compare as plain strings; a non-BigDecimal value throws
        // ClassCastException.
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    private static List<String> options(FormView view, String combo) {
        // Combo item values in the order the control holds them.
        return ((ComboEdit) view.getControl(combo)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    /** The before, adjustment and after amounts (with tax) of a totals row; item 0 is the total row. */
    private static String totals(FormView view, long item) {
        // findFirst().get() throws NoSuchElementException when the totals entry has no row for
        // that item.
        DynamicObject row = view.getModel().getEntryEntity("entryentity2").stream()
                .filter(r -> r.getLong("costitem2.id") == item).findFirst().get();
        // The result reads before/adjustment/after, e.g. "150/10/160" means 150 + 10 = 160.
        return num(row.get("tzqhsje")) + "/" + num(row.get("sgtzzhsje3")) + "/" + num(row.get("tzhhsje"));
    }

    private static String header(FormView view) {
        // Same before/adjustment/after format as totals, taken from the header amounts.
        return values(view, "befortaxamount", "adjamount", "aftertaxamount").stream().map(AdjustDraftFormTest::num)
                .collect(Collectors.joining("/"));
    }

    /** Saves an income adjustment draft from its form with one deemed-sales row on cost item 16003. */
    private static FormView incomeDraft() {
        FormView view = FormView.open(INCOME);
        view.invokeOperation("newentry1");
        // Clear term "02" and cost item 16003 are what the cost draft later shows on its fetched
        // deemed-sales row.
        view.setValue("clearterm1", "02", 0);
        view.setValue("costitemtype", 16003L, 0);
        view.setValue("stxscosttotal", new BigDecimal("10"), 0);
        view.setValue("stxscostnotax", new BigDecimal("9"), 0);
        // A second newentry1 leaves a blank trailing row, and the save is still expected to
        // succeed.
        view.invokeOperation("newentry1");
        assertTrue(view.invokeOperation("save").isSuccess());
        return view;
    }

    private static void manualRow(FormView view, long item, String amount) {
        view.invokeOperation("newentry1");
        // The new row is the last one, so its index is the row count minus one.
        int row = view.getModel().getEntryRowCount("entryentity1") - 1;
        view.setValue("costitem1", item, row);
        view.setValue("sgtzzhsje1", new BigDecimal(amount), row);
    }

    @Test
    void theHeaderCascadesOnBothBills() {
        // Two schemes of the same org and project; S611 is marked newer and is expected as the
        // default.
        DynamicObject older = scheme("S610", "03", false, "S610-0001");
        DynamicObject newest = scheme("S611", "02", true, "S611-0001", "S611-0002");
        for (String form : new String[]{INCOME, COST}) {
            FormView view = FormView.open(form);
            // Org 1002 cascades to project 4002; scheme and version end up null there.
            view.setValue("org", 1002L);
            assertEquals(Arrays.asList(4002L, null, null), values(view, "houseproject", "scheme", "version"), form);
            view.setValue("org", ORG);
            // Setting the org back picks the newest scheme and its first version, and the version
            // combo then lists that scheme's two versions.
            assertEquals(Arrays.asList(PROJECT, newest.getPkValue(), "S611-0001"), values(view, "houseproject", "scheme", "version"));
            assertEquals(Arrays.asList("S611-0001", "S611-0002"), options(view, "version"));

            view.setValue("scheme", older.getPkValue());
            // The scheme's clear period "03" shows as the integer 3 in the header.
            assertEquals(Arrays.asList("S610-0001", 3), values(view, "version", "clearperiod"));
            assertEquals(Collections.singletonList("S610-0001"), options(view, "version"));

            view.setValue("houseproject", 4002L);
            // Changing the project empties scheme and version and reloads swqsytfl from the
            // project chosen.
            assertEquals(Arrays.asList(null, null, "0"), values(view, "scheme", "version", "swqsytfl"));
            view.setValue("houseproject", PROJECT);
            assertEquals(Arrays.asList(newest.getPkValue(), "S611-0001", "1"), values(view, "scheme", "version", "swqsytfl"));
        }
    }

    @Test
    void headerPickersNeedTheFieldsAboveAndOfferPermittedTaxpayerOrgs() {
        DynamicObject scheme = scheme("S612", "02", false, "S612-0001");
        for (String form : new String[]{INCOME, COST}) {
            FormView view = FormView.open(form);
            // Each picker is expected to offer one project and one scheme for the default org and
            // project, and the org picker is expected to offer orgs 1001 and 1002 but not 1003.
            assertEquals(Collections.singletonList(PROJECT), FormView.pickerChoices(view.openPicker("houseproject", -1)));
            assertEquals(Collections.singletonList(scheme.getPkValue()), FormView.pickerChoices(view.openPicker("scheme", -1)));
            List<Long> orgs = FormView.pickerChoices(view.openPicker("org", -1));
            assertTrue(orgs.containsAll(Arrays.asList(ORG, 1002L)) && !orgs.contains(1003L), orgs.toString());
            view.setValue("houseproject", null);
            // Without a project the scheme picker is cancelled with a tip; clearing the org then
            // cancels the project picker with its own tip.
            assertTrue(view.openPicker("scheme", -1).isCancel());
            assertEquals("tip: 请先选择税务组织和房地产项目。", view.lastMessage());
            view.setValue("org", null);
            assertTrue(view.openPicker("houseproject", -1).isCancel());
            assertEquals("tip: 请先选择税务组织。", view.lastMessage());
        }
    }

    @Test
    void aNewIncomeDraftTakesTheDesksParametersOrTheDefaults() {
        DynamicObject scheme = scheme("S620", "03", false, "S620-0001", "S620-0002");
        FormView view = FormView.open(INCOME);
        // Clear period "03" gives 3, and clear-term options run from "01" up to "03" to match.
        assertEquals(Arrays.asList(ORG, PROJECT, scheme.getPkValue(), "S620-0001", "1", 3),
                values(view, "org", "houseproject", "scheme", "version", "swqsytfl", "clearperiod"));
        assertEquals(Arrays.asList("01", "02", "03", "04"), options(view, "taxtype2"));
        assertEquals(Arrays.asList("01", "02", "03"), options(view, "clearterm1"));
        assertTrue(view.isEnabled("org"));

        // The stored project's swqsytfl changes to "0" before the desk opens the form, so the form
        // must read it from the project.
        change("bastax_taxproject", PROJECT, "swqsytfl", "0");
        BillShowParameter desk = new BillShowParameter();
        desk.setFormId(INCOME);
        Map<String, Object> params = new HashMap<>();
        // Desk parameters arrive as strings and are expected to be parsed into ids and the chosen
        // version.
        params.put("org", "1001");
        params.put("project", "4001");
        params.put("scheme", scheme.getPkValue().toString());
        params.put("version", "S620-0002");
        params.put("fromDesk", Boolean.TRUE);
        desk.setCustomParams(params);
        view = FormView.open(desk);
        assertEquals(Arrays.asList("S620-0002", "0"), values(view, "version", "swqsytfl"));
        // With swqsytfl "0", the taxtype combo offers 01, 03 and 04.
        assertEquals(Arrays.asList("01", "03", "04"), options(view, "taxtype"));
        // A form opened from the desk locks all four header fields.
        assertFalse(view.isEnabled("org") || view.isEnabled("houseproject") || view.isEnabled("scheme") || view.isEnabled("version"));
    }

    @Test
    void aHeaderChangeEmptiesTheIncomeEntriesAndAVersionChangeClearsCostItemTypes() {
        DynamicObject other = scheme("S621", "02", false, "S621-0001", "S621-0002");
        // S622 is newer, so the income draft is saved under S622 and then moved to S621.
        scheme("S622", "02", true, "S622-0001");
        FormView view = incomeDraft();
        view.setValue("scheme", other.getPkValue());
        view.invokeOperation("newentry1");
        view.setValue("costitemtype", 16004L, 0);
        // Changing the version clears the cost item type already set on the income row.
        view.setValue("version", "S621-0002");
        assertNull(view.getModel().getValue("costitemtype", 0));
        view.invokeOperation("newentry");
        view.invokeOperation("newentry2");
        // A project change empties all three entries at once.
        view.setValue("houseproject", 4003L);
        assertEquals(Arrays.asList(0, 0, 0), rows(view, "entryentity", "entryentity1", "entryentity2"));
    }

    @Test
    void copyingAnIncomeDraftResetsSchemeAndClearTerms() {
        scheme("S623", "02", false, "S623-0001");
        FormView view = incomeDraft();
        // The copy opens as a new form, which getShownForm returns.
        view.invokeOperation("copy");
        FormView copy = view.getShownForm();
        assertNull(copy.getModel().getValue("scheme"));
        // The clear term resets from "02" to "01" while the row's cost item type is kept.
        assertEquals("01", copy.getModel().getValue("clearterm1", 0));
        assertEquals(16003L, copy.getModel().getEntryEntity("entryentity1").get(0).getLong("costitemtype.id"));
    }

    @Test
    void incomePickersOfferTheIncomeBooksSaleTypesAndTheReportsLeafItems() {
        DynamicObject scheme = scheme("S624", "02", false, "S624-0001");
        DynamicObject book = newBill("tcept_income_book", scheme, "S624-0001");
        // 16302 appears twice on purpose; the sale-type picker is expected to list each sale type
        // once.
        for (long saleType : new long[]{16301L, 16302L, 16302L}) {
            book.getDynamicObjectCollection("entryentity").addNew().set("salestate", saleType);
        }
        SaveServiceHelper.save(new DynamicObject[]{book});
        FormView view = FormView.open(INCOME);
        view.invokeOperation("newentry2");
        assertEquals(Arrays.asList(16301L, 16302L), FormView.pickerChoices(view.openPicker("selltype2", 0)));
        view.invokeOperation("newentry1");
        BeforeF7SelectEvent items = view.openPicker("costitemtype", 0);
        // 16001 and 16002 roll up other items (see the totals test), and neither appears in this
        // picker.
        assertEquals(Arrays.asList(16003L, 16004L, 16005L, 16006L), FormView.pickerChoices(items));
        view.setValue("version", null);
        // With no version the sale-type picker has nothing to offer.
        assertEquals(Collections.emptyList(), FormView.pickerChoices(view.openPicker("selltype1", 0)));
    }

    @Test
    void aNewCostDraftFetchesDeemedSalesRowsAndRolledUpReportTotals() {
        scheme("S630", "02", false, "S630-0001");
        // The saved income draft is the source of the cost draft's one deemed-sales row.
        incomeDraft();
        FormView view = FormView.open(COST);
        DynamicObject stxs = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("stxs", "02", 16003L, "10", "9"), Arrays.asList(stxs.get("costadtype"), stxs.get("clearterm"),
                stxs.getLong("costitem.id"), num(stxs.get("sgtzzhsje")), num(stxs.get("sgtzzbhsje"))));
        assertEquals(7, view.getModel().getEntryRowCount("entryentity2"));
        // Tabs before an item name show its depth in the totals tree.
        assertEquals("\t\t土地出让金", view.getModel().getValue("costitemname", 2));
        // The 10 from the deemed-sales row on 16003 appears in 16002, 16001 and the total row, so
        // an adjustment adds to every ancestor.
        assertEquals("150/10/160", totals(view, 16003L));
        assertEquals("180/10/190", totals(view, 16002L));
        assertEquals("380/10/390", totals(view, 16001L));
        // 16006 has no adjustment; its 20 plus 16001's 380 gives the total of 400.
        assertEquals("20/0/20", totals(view, 16006L));
        assertEquals("400/10/410", totals(view, 0L));
        assertEquals("400/10/410", header(view));
    }

    @Test
    void editingAManualCostAdjustmentRecomputesTheTotals() {
        scheme("S631", "02", false, "S631-0001");
        FormView view = FormView.open(COST);
        manualRow(view, 16004L, "5");
        // A manual 5 on 16004 raises it from 30 to 35, 16001 from 380 to 385 and the header from
        // 400 to 405.
        assertEquals("30/5/35", totals(view, 16004L));
        assertEquals("380/5/385", totals(view, 16001L));
        assertEquals("400/5/405", header(view));
        // Moving the manual row to 16006 takes the 5 off 16004 and adds it to 16006: 20 + 5 = 25.
        view.setValue("costitem1", 16006L, 0);
        assertEquals("30/0/30", totals(view, 16004L));
        assertEquals("20/5/25", totals(view, 16006L));
    }

    @Test
    void reFetchKeepsManualRowsAndNeedsBaseInfoAndStatusA() {
        scheme("S632", "02", false, "S632-0001");
        FormView view = FormView.open(COST);
        manualRow(view, 16004L, "5");
        // The income draft is saved after the cost form opened, so only a re-fetch brings in its
        // deemed-sales row.
        incomeDraft();
        view.invokeOperation("recalc");
        assertEquals("success: 重新取数成功。", view.lastMessage());
        assertEquals(Arrays.asList(1, 1), rows(view, "entryentity", "entryentity1"));
        // The manual 5 plus the fetched 10 gives an adjustment of 15.
        assertEquals("400/15/415", header(view));

        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.invokeOperation("submit").isSuccess());
        // Once submitted, the draft is no longer in status A, so recalc is refused and returns
        // null.
        assertNull(view.invokeOperation("recalc"));
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", view.lastMessage());
        view.setValue("scheme", null);
        // With the scheme cleared, recalc is refused with a tip asking for the basic information.
        assertNull(view.invokeOperation("recalc"));
        assertEquals("tip: 请填写基本信息。", view.lastMessage());
    }

    @Test
    void reFetchIsRefusedWhenTheReportsItemsChangedAndResetRebuildsTheDraft() {
        DynamicObject scheme = scheme("S633", "02", false, "S633-0001");
        FormView view = FormView.open(COST);
        manualRow(view, 16004L, "5");
        view.invokeOperation("save");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(16101L, "tdm_costtpl");
        // Removing 16006 from cost template 16101 changes the report's items, which is what makes
        // recalc refuse.
        template.getDynamicObjectCollection("entryentity").removeIf(r -> r.getLong("costitem.id") == 16006L);
        SaveServiceHelper.save(new DynamicObject[]{template});
        // The new clear period and swqsytfl are only picked up by the reset.
        change("tcept_scheme", scheme.getLong("id"), "clearperiod", "04");
        change("bastax_taxproject", PROJECT, "swqsytfl", "0");

        assertNull(view.invokeOperation("recalc"));
        assertEquals("error: 成本报表中的成本项目已变更，请重置底稿。", view.lastMessage());
        // The refused recalc leaves the seven totals rows as they were.
        assertEquals(7, view.getModel().getEntryRowCount("entryentity2"));
        view.invokeOperation("reset");
        assertEquals("success: 重置底稿成功。", view.lastMessage());
        assertEquals(Arrays.asList(6, 0), rows(view, "entryentity2", "entryentity1"));
        // Without 16006's 20 and with the manual row dropped, the total is 400 - 20 = 380 with no
        // adjustment.
        assertEquals("380/0/380", header(view));
        assertEquals(Arrays.asList("0", 4), values(view, "swqsytfl", "clearperiod"));
    }

    @Test
    void theCostListReFetchesOneSelectedDraft() {
        scheme("S634", "02", false, "S634-0001");
        FormView bill = FormView.open(COST);
        manualRow(bill, 16004L, "5");
        bill.invokeOperation("save");
        incomeDraft();
        FormView list = FormView.openList(COST);
        // With no row selected, recalcs returns null and shows a tip.
        assertNull(list.invokeOperation("recalcs"));
        assertEquals("tip: 请选择一条单据。", list.lastMessage());

        list.selectRows("billlistap", 0);
        list.invokeOperation("recalcs");
        assertEquals("success: 重新取数成功。", list.lastMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getValue("id"), COST);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(stored.getDynamicObjectCollection("entryentity").size(),
                stored.getDynamicObjectCollection("entryentity1").size()));
        // The list row shows the stored adjustment of 5 manual plus 10 fetched.
        assertEquals("15", num(((BillList) list.getControl("billlistap")).getRows().get(0).get("adjamount")));

        bill.invokeOperation("submit");
        list.invokeOperation("recalcs");
        assertEquals("error: 只能选“暂存”的单据。", list.lastMessage());
    }

    @Test
    void theCostListCopiesOneSelectedDraftAsANewBill() {
        DynamicObject scheme = scheme("S635", "02", false, "S635-0001");
        FormView bill = FormView.open(COST);
        manualRow(bill, 16004L, "5");
        bill.invokeOperation("save");
        bill.invokeOperation("submit");
        // A second cost bill is stored directly, so the list holds two rows.
        SaveServiceHelper.save(new DynamicObject[]{newBill(COST, scheme, "S635-0001")});
        FormView list = FormView.openList(COST);
        // Both an empty selection and a two-row selection are refused with the same tip.
        for (int[] selected : new int[][]{{}, {0, 1}}) {
            list.selectRows("billlistap", selected);
            assertNull(list.invokeOperation("copy"));
            assertEquals("tip: 请选择一条单据。", list.lastMessage());
        }
        List<DynamicObject> rows = ((BillList) list.getControl("billlistap")).getRows();
        // List row order isn't fixed here, so the row is chosen by matching the bill's id.
        list.selectRows("billlistap", rows.get(0).getPkValue().equals(bill.getModel().getValue("id")) ? 0 : 1);
        list.invokeOperation("copy");
        FormView copy = list.getShownForm();
        assertEquals(COST, copy.getEntityId());
        // The copy keeps the manual row but has no scheme and no fetched rows.
        assertEquals(Arrays.asList(null, 0, 1), Arrays.asList(copy.getModel().getValue("scheme"),
                copy.getModel().getEntryRowCount("entryentity"), copy.getModel().getEntryRowCount("entryentity1")));
        assertEquals(16004L, copy.getModel().getEntryEntity("entryentity1").get(0).getLong("costitem1.id"));
        // A copy of a submitted bill starts in status A with an empty bill number.
        assertEquals(Arrays.asList("A", ""), values(copy, "billstatus", "billno"));
    }

    @Test
    void savingEitherDraftFromItsFormRunsItsValidatorsAndFillsItsNode() {
        DynamicObject scheme = scheme("S640", "02", false, "S640-0001");
        for (String form : new String[]{INCOME, COST}) {
            FormView view = FormView.open(form);
            assertTrue(view.invokeOperation("save").isSuccess(), form);
            // The desk node of this scheme and form is looked up to check the bill id and status
            // written on save.
            DynamicObject node = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus", new QFilter[]{
                    new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("billmetanumber", "=", form)});
            assertEquals(Arrays.asList(view.getModel().getValue("id"), "ybz"),
                    Arrays.asList(node.getLong("billid"), node.getString("createstatus")));
            FormView second = FormView.open(form);
            // A second draft of the same scheme and version can't be saved.
            assertFalse(second.invokeOperation("save").isSuccess());
            assertEquals("error: 保存失败：“V1”在“滨江花园”中已存在数据，请检查。", second.lastMessage());
        }
        FormView income = FormView.open(INCOME);
        // With no version and a deemed-sales total filled in, the save fails with the deemed-sales
        // validation message.
        income.setValue("version", null);
        income.invokeOperation("newentry1");
        income.setValue("stxscosttotal", new BigDecimal("10"), 0);
        assertFalse(income.invokeOperation("save").isSuccess());
        assertTrue(income.lastMessage().startsWith("error: 视同销售成本总额不为空时"));
    }
}
