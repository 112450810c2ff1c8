/*
 * Exercises the other-adjustment draft form through a stubbed form view. setUp stores an audited
 * scheme, a cost split draft holding period rates, tax-type rates and a cost table, and a fetch
 * rule. Each test opens the form, walks its steps with next and forward, and checks visibility,
 * messages and the computed entries or the saved bill. Helpers fill the land price step and a
 * manual item, open a stored bill through a custom parameter, and reload the saved bill by its
 * number. Amounts are compared as space-joined strings, so the field order given to amounts fixes
 * the expected text.
 */
package kd.taxc.tcept.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

class QiTaAdjustDraftFormTest extends HostTest {
    private static final String FORM = "tcept_qita_adjust_draft";
    private static final String BILL = "tcept_qita_draft_bill";
    private static final String V = "Q800-0001";
    /**
     * Split method with tax-type rates for both periods; PARTIAL has rates for period 01 only, so
     * the form refuses it.
     */
    private static final long METHOD = 18101L;
    private static final long PARTIAL = 18102L;
    /**
     * Entry 4 fields in the order of the expected strings in the extra deduction tests; reordering
     * them changes every expected value.
     */
    private static final String[] E4 = {"tdcb", "fdcdevcb", "sgtzsxamount", "tzhfdcdevfybase", "cwfy", "qtfdcdevfy",
            "fdcdevfy", "tzhqtkcbase", "qtkcxm"};

    private DynamicObject scheme;
    private DynamicObject split;

    /** The scheme (two periods), its cost split draft and a rule fetching land cost with and development cost without tax. */
    @BeforeEach
    void setUp() {
        // V is the version the new draft defaults to; the second version is used for the desk
        // parameters and the header-change test.
        scheme = auditedScheme("Q800", V, "Q800-0002");
        split = newBill("tcept_cost_split_draft", scheme, V);
        // Period rates for METHOD: 1000 × 0.3333 gives 333.3 for period 01.
        for (String[] r : new String[][]{{"01", "0.3333"}, {"02", "0.6666"}}) {
            DynamicObject row = split.getDynamicObjectCollection("entryentity").addNew();
            row.set("rowid", 1L);
            row.set("costsplitmethod", METHOD);
            row.set("period", r[0]);
            row.set("splitrate", r[1]);
        }
        // Each row holds the method, the period and four tax-type rates; rates for period 01 add
        // up to 1, as do those for period 02.
        String[][] taxTypeRates = {{"18101", "01", "0.5", "0.2", "0.2", "0.1"}, {"18101", "02", "0.4", "0.3", "0.2", "0.1"},
                {"18102", "01", "1", "0", "0", "0"}};
        for (String[] r : taxTypeRates) {
            DynamicObject row = split.getDynamicObjectCollection("entryentity1").addNew();
            row.set("costsplitmethod1", Long.valueOf(r[0]));
            row.set("clearterm1", r[1]);
            // Columns splitrate1 to splitrate4 take r[2] to r[5], which is why the index is i + 1.
            for (int i = 1; i <= 4; i++) {
                row.set("splitrate" + i, r[i + 1]);
            }
        }
        // Cost table rows, all in period 01: item, tax amount, amount without tax, and tax amount
        // for the second tax state. Period 02 has no rows, so its entry 4 rows stay zero.
        String[][] table = {{"18001", "1000", "900", "500"}, {"18002", "2000", "1800", "0"}, {"18003", "120", "100", "0"}};
        for (String[] r : table) {
            DynamicObject row = split.getDynamicObjectCollection("entryentity3").addNew();
            row.set("costitem3", Long.valueOf(r[0]));
            row.set("period3", "01");
            row.set("ptzztaxamount", r[1]);
            row.set("ptzznotaxamount", r[2]);
            row.set("fptzztaxamount", r[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{split});
        // A completed (status C) private rule for the test org and project. It takes land cost
        // with tax and development cost without tax, which picks 1000 and 1800 from the table.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tcept_rule_config");
        rule.set("org", ORG);
        rule.set("project", PROJECT);
        rule.set("ruletype", "private");
        rule.set("status", "C");
        for (String[] f : new String[][]{{"土地成本", "includingtax"}, {"房地产开发成本", "excludingtax"}}) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentityfetch").addNew();
            row.set("costitemname", f[0]);
            row.set("fetchtype", f[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /** The amounts of a row, trailing zeros dropped, joined by spaces. */
    private static String amounts(DynamicObject row, String... fields) {
        // stripTrailingZeros turns 333.30 into 333.3, and toPlainString keeps 1000 from printing
        // as 1E+3 after stripping.
        return Arrays.stream(fields).map(f -> row.getBigDecimal(f).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(" "));
    }

    private static DynamicObject row(FormView view, String entry, int row) {
        return view.getModel().getEntryRowEntity(entry, row);
    }

    /** The entry 4 row of a period (or "count") and tax state. */
    private static DynamicObject e4(DynamicObject owner, String period, String taxState) {
        // findFirst().get() throws if no row matches, so a missing period or tax state fails the
        // test.
        return owner.getDynamicObjectCollection("entryentity4").stream().filter(r -> period.equals(r.getString("jjkcclearperiod"))
                && taxState.equals(r.getString("jjkctaxstate"))).findFirst().get();
    }

    /** Items, period, tax state, amount and the two base flags of a manual item row. */
    private static void manualItem(FormView view, int row, String... values) {
        // Values are positional: item, period, tax state, amount, development-base flag,
        // other-base flag.
        String[] fields = {"items", "clearperiod", "taxstate", "adjustamount", "isdevbase", "isqitajjkcbase"};
        for (int i = 0; i < fields.length; i++) {
            view.setValue(fields[i], values[i], row);
        }
    }

    private static void landPrice(FormView view) {
        // Method 1 and flag 1 turn on both the land price and the extra deduction steps; the sum
        // goes on row 0 and both entries use METHOD.
        view.setValue("djdjmethod", "1");
        view.setValue("jjkcadjust", "1");
        view.setValue("entity1_djdjsum", new BigDecimal("1000"), 0);
        view.setValue("entity1_ftff", METHOD, 0);
        view.setValue("entity2_ftff", METHOD, 0);
    }

    /** A new draft with all three steps: land price 1000 split by METHOD, one manual item, on the last step. */
    private static FormView filledDraft() {
        // next is clicked twice, first past the land price step and then past the manual items, so
        // the view ends on the third step.
        FormView view = FormView.open(FORM);
        landPrice(view);
        view.click("next");
        manualItem(view, 0, "装修", "01", "normal_house", "100", "1", "0");
        view.click("next");
        return view;
    }

    private static FormView openStored(Object pk) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        Map<String, Object> params = new HashMap<>();
        // Passing mainbillpk with EDIT status makes the form load that stored bill instead of
        // starting a new one.
        params.put("mainbillpk", pk);
        p.setCustomParams(params);
        p.setStatus(OperationStatus.EDIT);
        return FormView.open(p);
    }

    private static DynamicObject storedBill(FormView view) {
        // The bill is found by the number shown on the form, then loaded in full so its entries
        // can be read.
        DynamicObject id = QueryServiceHelper.queryOne(BILL, "id", new QFilter("billno", "=", view.getModel().getValue("number")).toArray());
        return BusinessDataServiceHelper.loadSingle(id.get("id"), BILL);
    }

    @Test
    void aNewDraftIsNumberedAndTakesTheDefaultsOrTheDesksParameters() {
        // The request org is switched to 1003 only while the form opens and is restored in
        // finally, so a failing open cannot leave later calls under 1003.
        RequestContext.get().setOrgId(1003L);
        FormView view;
        try {
            view = FormView.open(FORM);
        } finally {
            RequestContext.get().setOrgId(ORG);
        }
        assertTrue(((String) view.getModel().getValue("number")).startsWith("QTTZ"));
        // The draft still takes ORG, although the request org was 1003 when it opened.
        assertEquals(ORG, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(PROJECT, ((DynamicObject) view.getModel().getValue("project")).getLong("id"));
        assertEquals(scheme.getPkValue(), ((DynamicObject) view.getModel().getValue("scheme")).getPkValue());
        assertEquals(V, view.getModel().getValue("version"));
        for (String entry : new String[]{"entryentity1", "entryentity2", "entryentity3"}) {
            assertEquals(1, view.getModel().getEntryRowCount(entry), entry);
        }
        assertEquals(12, view.getModel().getEntryRowCount("entryentity4"));
        assertEquals("0 0", amounts(e4(view.getModel().getDataEntity(), "count", "un_calc_state"), "tdcb", "qtkcxm"));
        // The second period column is shown and the third hidden, matching the split's two
        // periods.
        assertTrue(view.isVisible("step3content") && view.isVisible("entity1_p_2") && !view.isVisible("entity1_p_3"));

        // Parameters from the desk set the header directly; version Q800-0002 replaces the default
        // V, and org and version are then locked.
        FormShowParameter desk = new FormShowParameter();
        desk.setFormId(FORM);
        Map<String, Object> params = new HashMap<>();
        params.put("fromDesk", true);
        params.put("org", String.valueOf(ORG));
        params.put("project", String.valueOf(PROJECT));
        params.put("scheme", String.valueOf(scheme.getPkValue()));
        params.put("version", "Q800-0002");
        desk.setCustomParams(params);
        FormView fromDesk = FormView.open(desk);
        assertEquals("Q800-0002", fromDesk.getModel().getValue("version"));
        assertTrue(((String) fromDesk.getModel().getValue("number")).startsWith("QTTZ"));
        assertFalse(fromDesk.isEnabled("org") || fromDesk.isEnabled("version"));
    }

    @Test
    void theStepsFollowTheLandPriceMethodAndTheExtraDeductionFlag() {
        FormView view = FormView.open(FORM);
        // Before a method and flag are chosen, no step panel and no next button are shown.
        assertFalse(view.isVisible("flexpanelapstep1") || view.isVisible("flexpanelapstep3") || view.isVisible("next"));
        // Method 3 with flag 0 leaves only the third step, so save is shown at once.
        view.setValue("djdjmethod", "3");
        view.setValue("jjkcadjust", "0");
        assertTrue(view.isVisible("flexpanelapstep3") && view.isVisible("save") && !view.isVisible("flexpanelapstep1"));
        view.setValue("jjkcadjust", "1");
        assertTrue(view.isVisible("flexpanelapstep2") && view.isVisible("step2content") && !view.isVisible("step3content"));
        assertTrue(view.isVisible("next") && !view.isVisible("forward") && !view.isVisible("save"));
        // Method 2 brings back the land price step alongside the extra deduction step; clearing
        // the flag then hides step 2.
        view.setValue("djdjmethod", "2");
        assertTrue(view.isVisible("flexpanelapstep1") && view.isVisible("step1content") && view.isVisible("flexpanelapstep2"));
        view.setValue("jjkcadjust", "0");
        assertTrue(view.isVisible("flexpanelapstep1") && !view.isVisible("flexpanelapstep2"));
    }

    @Test
    void nextChecksTheHeaderAndOnTheLandPriceStepTheMethodsAndTheSum() {
        FormView view = FormView.open(FORM);
        view.setValue("djdjmethod", "1");
        view.setValue("jjkcadjust", "1");
        // Errors come in order: the empty version is reported before the missing split methods.
        view.setValue("version", null);
        view.click("next");
        assertEquals("error: 方案版本号字段不能为空。", view.lastMessage());
        view.setValue("version", V);
        view.click("next");
        assertEquals("error: 分摊方法不能为空。", view.lastMessage());
        landPrice(view);
        // 300 differs from the 333.3 spread for period 01, so the details no longer add up to the
        // 1000 sum and next stays on step 1.
        view.setValue("entity1_p_1", new BigDecimal("300"), 0);
        view.click("next");
        assertEquals("error: 地价抵减项调整中明细数和合计数不相等，请修改。", view.lastMessage());
        assertTrue(view.isVisible("step1content"));
        // 333.30 equals the spread value, so the check passes and step 2 shows both back and next.
        view.setValue("entity1_p_1", new BigDecimal("333.30"), 0);
        view.click("next");
        assertTrue(view.isVisible("step2content") && view.isVisible("forward") && view.isVisible("next"));
    }

    @Test
    void nextChecksTheManualItemsAndBackReturnsToTheLandPrice() {
        FormView view = FormView.open(FORM);
        landPrice(view);
        view.click("next");
        view.setValue("items", null, 0);
        view.click("next");
        assertEquals("error: 第1行[调整事项]不能为空。", view.lastMessage());
        manualItem(view, 0, "装修", "01", "normal_house", "100", "1", "0");
        // A second row with the same item, period and tax state is refused as a duplicate even
        // though its amount and flags differ.
        view.invokeOperation("newentry3");
        manualItem(view, 1, "装修", "01", "normal_house", "50", "0", "0");
        view.click("next");
        assertTrue(view.lastMessage().startsWith("error: “手工调整事项”中存在“调整事项”、“清算分期”和“税务业态”均相同的多条数据"));
        view.click("forward");
        assertTrue(view.isVisible("step1content") && !view.isVisible("forward"));
    }

    @Test
    void theLandPriceIsSpreadByThePeriodRatesAndCarriedIntoTheTaxTypes() {
        FormView view = FormView.open(FORM);
        landPrice(view);
        // Period 02 gets 666.7, not 1000 × 0.6666 = 666.6, so the last period takes the remainder
        // 1000 − 333.3.
        assertEquals("333.3 666.7", amounts(row(view, "entryentity1", 0), "entity1_p_1", "entity1_p_2"));
        // Period amounts times METHOD's tax-type rates: 333.3 × 0.5 = 166.65, 333.3 × 0.2 = 66.66,
        // 333.3 × 0.1 = 33.33; 666.7 × 0.4 = 266.68, × 0.3 = 200.01, × 0.2 = 133.34, × 0.1 =
        // 66.67.
        assertEquals("166.65 66.66 66.66 33.33 266.68 200.01 133.34 66.67", amounts(row(view, "entryentity2", 0),
                "entity2_ptzz_p_1", "entity2_fptzz_p_1", "entity2_qtlx_p_1", "entity2_fqsyt_p_1",
                "entity2_ptzz_p_2", "entity2_fptzz_p_2", "entity2_qtlx_p_2", "entity2_fqsyt_p_2"));

        view.setValue("entity2_ftff", PARTIAL, 0);
        assertEquals("error: 该“成本分摊方法”未维护所有分期的分摊比例，请更换“成本分摊方法”。", view.getMessages().get(0));
        // After the refusal the method stays METHOD and the spread is unchanged.
        assertEquals(METHOD, ((DynamicObject) view.getModel().getValue("entity2_ftff", 0)).getLong("id"));
        assertEquals("166.65", amounts(row(view, "entryentity2", 0), "entity2_ptzz_p_1"));
    }

    /** The form data of a new draft without land price, one manual item, moved on to the extra deduction. */
    private static DynamicObject extraDeduction() {
        FormView view = FormView.open(FORM);
        // Method 3 skips the land price step, so one next reaches the extra deduction.
        view.setValue("djdjmethod", "3");
        view.setValue("jjkcadjust", "1");
        manualItem(view, 0, "装修", "01", "normal_house", "100", "1", "0");
        view.click("next");
        return view.getModel().getDataEntity();
    }

    @Test
    void theExtraDeductionComesFromTheCostSplitTableTheFetchRuleAndTheManualItems() {
        DynamicObject form = extraDeduction();
        // 1000 land cost with tax plus 1800 development cost without tax gives 2800; adding the
        // 100 manual item gives 2900. The expected figures hold 140 = 2800 × 0.05 and 580 = 2900 ×
        // 0.2.
        assertEquals("1000 1800 100 2800 140 140 280 2900 580", amounts(e4(form, "01", "normal_house"), E4));
        // The second tax state takes only the 500 in the last table column: 25 = 500 × 0.05 and
        // 100 = 500 × 0.2.
        assertEquals("500 0 0 500 25 25 50 500 100", amounts(e4(form, "01", "un_normal_house"), E4));
        // Period 02 is all zero because every table row is in period 01.
        assertEquals("0 0 0 0 0 0 0 0 0", amounts(e4(form, "02", "normal_house"), E4));
        assertEquals("1000 1800 100 2800 140 140 280 2900 580", amounts(e4(form, "count", "normal_house"), E4));

        // With deductbycost set to 1, the expected 120 equals item 18003's tax amount, and 260 =
        // 120 + 140.
        scheme.set("deductbycost", "1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertEquals("120 260", amounts(e4(extraDeduction(), "01", "normal_house"), "cwfy", "fdcdevfy"));
    }

    @Test
    void savingCreatesTheBillWithSumsStepsAndEntriesFillsTheLedgerNodeAndUpdatesIt() {
        FormView view = filledDraft();
        view.click("save");
        assertEquals("success: 保存成功。", view.lastMessage());
        assertFalse(view.isEnabled("org") || view.isEnabled("djdjmethod"));
        DynamicObject bill = storedBill(view);
        // Status A, the three menu steps, focus on the extra deduction step, both flags, two
        // periods and the version.
        assertEquals("A djdj,sjjjkc,jjkc jjkc 1 1 2 " + V, String.join(" ", bill.getString("billstatus"),
                bill.getString("menulist"), bill.getString("focusstep"), bill.getString("djdjmethod"),
                bill.getString("jjkcadjust"), bill.getString("maxclearperiod"), bill.getString("version")));
        // The sums add both tax states: 1000 + 500 = 1500, 140 + 25 = 165, 580 + 100 = 680; the
        // land price sum is 1000.
        assertEquals("1500 1800 165 165 330 680 1000", amounts(bill, "tdcbsum", "fdcdevcbsum", "cwfysum", "qtfdcdevsum",
                "fdcdevfysum", "qtkcxmsum", "djdjxxsum"));
        // The form's single tax-type row with per-period columns is stored as one row per period.
        DynamicObjectCollection perPeriod = bill.getDynamicObjectCollection("entryentity2");
        assertEquals("01 02", perPeriod.stream().map(r -> r.getString("period")).collect(Collectors.joining(" ")));
        assertEquals("266.68 200.01 133.34 66.67", amounts(perPeriod.get(1), "ptzz", "fptzz", "qtlx", "fqsyt"));
        assertEquals(METHOD, perPeriod.get(1).getLong("entity2_ftff.id"));
        assertEquals("1 1 12", bill.getDynamicObjectCollection("entryentity1").size() + " "
                + bill.getDynamicObjectCollection("entryentity3").size() + " " + bill.getDynamicObjectCollection("entryentity4").size());
        DynamicObject node = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus", new QFilter[]{
                new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("version", "=", V), new QFilter("billmetanumber", "=", BILL)});
        // Saving also writes the desk record for this scheme, version and bill type, pointing at
        // the new bill.
        assertEquals(bill.getLong("id") + " ybz", node.getLong("billid") + " " + node.getString("createstatus"));

        // Changing the manual amount and saving again updates the same bill: there is still one
        // bill and the base becomes 2800 + 300 = 3100.
        view.setValue("adjustamount", new BigDecimal("300"), 0);
        view.click("forward");
        view.click("next");
        view.click("save");
        assertEquals(1, QueryServiceHelper.query(BILL, "id", null).size());
        assertEquals("3100", amounts(e4(storedBill(view), "count", "normal_house"), "tzhqtkcbase"));
    }

    @Test
    void aSecondNewDraftForTheSameVersionIsRefused() {
        // The first draft is saved; the second has the same org, project, scheme and version and
        // is refused.
        filledDraft().click("save");
        FormView second = filledDraft();
        second.click("save");
        assertEquals("error: 已经存在相同组织、房地产项目、方案及方案版本号的数据，请检查。", second.lastMessage());
        assertEquals(1, QueryServiceHelper.query(BILL, "id", null).size());
    }

    @Test
    void aStoredDraftOpensWithItsHeaderStepsAndEntries() {
        FormView saved = filledDraft();
        // Going back before saving stores the focus on step 2, so the reopened draft shows step 2
        // without save.
        saved.click("forward");
        saved.click("save");
        DynamicObject bill = storedBill(saved);
        FormView view = openStored(bill.getPkValue());
        assertEquals(bill.getString("billno"), view.getModel().getValue("number"));
        assertEquals("1 1 " + V, view.getModel().getValue("djdjmethod") + " " + view.getModel().getValue("jjkcadjust")
                + " " + view.getModel().getValue("version"));
        assertTrue(view.isVisible("step2content") && view.isVisible("flexpanelapstep1") && !view.isVisible("save"));
        assertEquals("1000 333.3 666.7", amounts(row(view, "entryentity1", 0), "entity1_djdjsum", "entity1_p_1", "entity1_p_2"));
        // The two stored period rows are folded back into one form row with per-period columns.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity2"));
        assertEquals("166.65 266.68 66.67", amounts(row(view, "entryentity2", 0), "entity2_ptzz_p_1", "entity2_ptzz_p_2",
                "entity2_fqsyt_p_2"));
        assertEquals(METHOD, ((DynamicObject) view.getModel().getValue("entity2_ftff", 0)).getLong("id"));
        assertEquals("装修 normal_house 100", row(view, "entryentity3", 0).getString("items") + " "
                + row(view, "entryentity3", 0).getString("taxstate") + " " + amounts(row(view, "entryentity3", 0), "adjustamount"));
        assertEquals("2800", amounts(e4(view.getModel().getDataEntity(), "01", "normal_house"), "tzhfdcdevfybase"));
    }

    @Test
    void reFetchRebuildsTheExtraDeductionOfATemporaryDraftOnlyAndResetStartsOver() {
        FormView saved = filledDraft();
        saved.click("save");
        DynamicObject bill = storedBill(saved);
        // Raising the land cost in the cost table after saving lets recalc show that it fetches
        // again.
        split.getDynamicObjectCollection("entryentity3").get(0).set("ptzztaxamount", "3000");
        SaveServiceHelper.save(new DynamicObject[]{split});

        FormView view = openStored(bill.getPkValue());
        view.click("recalc");
        assertEquals("success: 重新取数成功。", view.lastMessage());
        assertEquals("3000", amounts(e4(view.getModel().getDataEntity(), "count", "normal_house"), "tdcb"));
        // Reset clears the land price sum and method, returns to step 1 and leaves one empty
        // manual row.
        view.click("reset");
        assertEquals("success: 重置底稿成功。", view.lastMessage());
        assertTrue(view.isVisible("step1content"));
        assertEquals("0 null", amounts(row(view, "entryentity1", 0), "entity1_djdjsum") + " " + view.getModel().getValue("entity1_ftff", 0));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity3"));

        // Once submitted, the bill is no longer temporary: recalc is hidden and, if invoked,
        // refused.
        assertTrue(operate("submit", BILL, BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL)).isSuccess());
        FormView submitted = openStored(bill.getPkValue());
        assertFalse(submitted.isVisible("recalc"));
        submitted.click("recalc");
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", submitted.lastMessage());
    }

    @Test
    void resetOnANewDraftWithNoMethodsRebuildsIt() {
        FormView view = FormView.open(FORM);
        view.click("reset");
        assertEquals("success: 重置底稿成功。", view.lastMessage());
    }

    @Test
    void changingTheHeaderGoesBackToTheFirstStepWithEmptyEntries() {
        FormView view = filledDraft();
        // Any header change returns to step 1 with the entries emptied.
        view.setValue("version", "Q800-0002");
        assertTrue(view.isVisible("step1content") && !view.isVisible("step3content"));
        assertEquals("0 null", amounts(row(view, "entryentity1", 0), "entity1_djdjsum") + " " + view.getModel().getValue("entity1_ftff", 0));
        assertEquals("", row(view, "entryentity3", 0).getString("items"));
    }

    @Test
    void theProjectAndSchemePickersKeepAllTheirFilters() {
        // A scheme of another org on the same project must not appear in the scheme picker.
        DynamicObject otherOrg = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        otherOrg.set("org", 1002L);
        otherOrg.set("project", PROJECT);
        SaveServiceHelper.save(new DynamicObject[]{otherOrg});
        FormView view = FormView.open(FORM);
        assertEquals(Arrays.asList(PROJECT), FormView.pickerChoices(view.openPicker("project", -1)));
        assertEquals(Arrays.asList(scheme.getLong("id")), FormView.pickerChoices(view.openPicker("scheme", -1)));
    }

    @Test
    void theListKeepsItsDefaultOrgFilterAfterAnOperation() {
        // One bill in ORG and one in org 1002; after tblnew the list still shows only ORG's bill.
        for (long org : new long[]{ORG, 1002L}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            bill.set("org", org);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        FormView list = FormView.openList(BILL);
        list.click("tblnew");
        BillList rows = list.getControl("billlistap");
        assertEquals(Arrays.asList(ORG), rows.getRows().stream().map(r -> r.getLong("org.id")).collect(Collectors.toList()));
    }

    @Test
    void theListShowsTheDefaultOrgsDraftsNewestFirstOpensThemAndReFetchesOneSelectedDraft() {
        DynamicObject older = BusinessDataServiceHelper.newDynamicObject(BILL);
        older.set("billno", "QT-OLD");
        older.set("org", ORG);
        // A modify time at the epoch makes this the oldest row, expected second under newest-first
        // ordering.
        older.set("modifytime", new Date(0));
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject(BILL);
        other.set("billno", "QT-1002");
        other.set("org", 1002L);
        SaveServiceHelper.save(new DynamicObject[]{older, other});
        filledDraft().click("save");
        split.getDynamicObjectCollection("entryentity3").get(0).set("ptzztaxamount", "3000");
        SaveServiceHelper.save(new DynamicObject[]{split});

        FormView list = FormView.openList(BILL);
        BillList rows = list.getControl("billlistap");
        // The org 1002 bill is filtered out, leaving the saved draft and QT-OLD.
        assertEquals("QT-OLD", rows.getRows().get(1).getString("billno"));
        assertEquals(2, rows.getRows().size());
        String billno = rows.getRows().get(0).getString("billno");

        list.click("tblnew");
        assertEquals(FORM, list.getShownForm().getFormShowParameter().getFormId());
        // tblnew opens a new draft with its own number, while the hyperlink opens the listed one.
        assertFalse(billno.equals(list.getShownForm().getModel().getValue("number")));
        list.clickHyperlink("billlistap", "billno", 0);
        assertEquals(billno, list.getShownForm().getModel().getValue("number"));

        // Recalc with two rows selected only shows a tip; with one row it runs and writes an
        // operation log naming the bill number.
        list.selectRows("billlistap", 0, 1);
        list.invokeOperation("recalcs");
        assertEquals("tip: 请选择一行数据操作。", list.lastMessage());
        list.selectRows("billlistap", 0);
        String log = consoleLog(() -> list.invokeOperation("recalcs"));
        assertEquals("success: 重新取数成功。", list.lastMessage());
        assertTrue(log.contains("operation log tcept " + BILL + " 重新取数: “单据编号" + billno + "”重新取数成功"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(rows.getRows().get(0).getPkValue(), BILL);
        // Recalc picks up the new 3000 land cost; the sum becomes 3000 + 500 from the second tax
        // state.
        assertEquals("3000 3500", amounts(e4(bill, "count", "normal_house"), "tdcb") + " " + amounts(bill, "tdcbsum"));
    }
}
