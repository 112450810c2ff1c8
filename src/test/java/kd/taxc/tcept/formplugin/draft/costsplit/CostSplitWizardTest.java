/*
 * Drives the cost split wizard through the stub FormView and checks what each step computes and
 * stores. Before each test, a two-version scheme is saved and audited, and a cost adjustment draft
 * is saved for its first version. Each test opens the wizard and fills step 1 (period rates per
 * cost item) and step 2 (tax-type rates per period). It then reads step 3's split amounts, or
 * saves the draft and inspects the stored bill, the adjustment records and the ledger node. Step
 * child views are found through the wizard's page cache, and "focus_step" in that cache shows
 * which step is current.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

/** The cost split wizard on the fixture's cost report 17300 (leaf items 17102, 17105, 17106; two periods). */
class CostSplitWizardTest extends HostTest {
    /**
     * Three leaf cost item ids and two split method ids. The method ids are only written into
     * costsplitmethod fields.
     */
    private static final long LAND = 17102L, MAIN = 17105L, DECO = 17106L, M1 = 17401L, M2 = 17402L;
    /**
     * The wizard form, the entity a saved draft is stored as, and the scheme's first version code.
     * The adjustment draft is created for that version.
     */
    private static final String PAGE = "tcept_cost_split_page", DRAFT = "tcept_cost_split_draft", V = "S71-0001";

    /**
     * Rebuilt before each test. The test that narrows the pickers expects this scheme to be the
     * only one offered.
     */
    private DynamicObject scheme;
    /**
     * Kept so landCost can edit and resave the same adjustment bill.
     */
    private DynamicObject adjust;

    /** An audited two-period scheme on the fixture's cost version and its cost adjustment draft (total 2000 / 1700). */
    @BeforeEach
    void schemeAndCostAdjustment() {
        scheme = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        scheme.set("number", "S71");
        scheme.set("org", ORG);
        scheme.set("project", PROJECT);
        // "02" gives the wizard two period columns. The step 1 test resaves the scheme with "03"
        // to get a third column.
        scheme.set("clearperiod", "02");
        // code.charAt(7) takes the last digit of codes shaped like "S71-0001", so the version
        // names are V1 and V2. The duplicate-save error quotes V1. Both versions point at the same
        // cost version.
        for (String code : new String[]{V, "S71-0002"}) {
            DynamicObject version = scheme.getDynamicObjectCollection("entryentity").addNew();
            version.set("versioncode", code);
            version.set("versionname", "V" + code.charAt(7));
            version.set("costver", 17500L);
        }
        operate("save", "tcept_scheme", scheme);
        // The scheme is audited after it is saved. The wizard's defaults and pickers are checked
        // against this audited scheme.
        operate("audit", "tcept_scheme", scheme);
        adjust = newBill("tcept_cost_adj_draft", scheme, V);
        // Each row holds the item, the pre-adjustment tax-included amount and the pre-adjustment
        // tax-excluded amount. The null-item row is the total: 1000+600+400=2000 and
        // 900+500+300=1700. The post-adjustment columns copy the pre-adjustment values.
        for (Object[] r : new Object[][]{{LAND, 1000, 900}, {MAIN, 600, 500}, {DECO, 400, 300}, {null, 2000, 1700}}) {
            DynamicObject row = adjust.getDynamicObjectCollection("entryentity2").addNew();
            row.set("costitem2", r[0]);
            row.set("tzqhsje", r[1]);
            row.set("tzqbhsje", r[2]);
            row.set("tzhhsje", r[1]);
            row.set("tzhbhsje", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{adjust});
    }

    /** Sets the land item's tax-included amount and the total by the same change. */
    private void landCost(int amount) {
        // The land row's pre-adjustment value changes, but the total row's post-adjustment value
        // is written as amount+1000, where 1000 is the 600+400 of the other items. landCost(1200)
        // therefore puts 2200 in the total. A refetch then reads this as hsje 2200, and a save
        // reports a difference of 2000-2200=-200.
        adjust.getDynamicObjectCollection("entryentity2").get(0).set("tzqhsje", amount);
        adjust.getDynamicObjectCollection("entryentity2").get(3).set("tzhhsje", amount + 1000);
        SaveServiceHelper.save(new DynamicObject[]{adjust});
    }

    private static FormView step(FormView wizard, int n) {
        // The wizard caches each step's page id under "pageid_stepN". The key is null for a step
        // that has not been built, and step 2's key is cleared again after a version change.
        return (FormView) wizard.getView(wizard.getPageCache().get("pageid_step" + n));
    }

    private static DynamicObject row(FormView view, String entry, int i) {
        return view.getModel().getEntryEntity(entry).get(i);
    }

    /**
     * Joins the fields with spaces. A BigDecimal loses trailing zeros, so 0.2500 prints as 0.25.
     * Other values go through String.valueOf, so an empty field prints as "null".
     */
    private static String values(DynamicObject row, String... fields) {
        return Arrays.stream(fields).map(row::get).map(v -> v instanceof BigDecimal
                ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)).collect(Collectors.joining(" "));
    }

    private static int newRow(FormView step, Object[] items, String itemField) {
        // The new row is taken to be the last one. The item field is multi-select, so it is set to
        // the whole array.
        step.invokeOperation("newentry");
        int r = step.getModel().getEntryRowCount("entryentity") - 1;
        step.setValue(itemField, items, r);
        return r;
    }

    /**
     * The bases are written to basenum1, basenum2 and so on, and the page fills basenum0 and the
     * splitrateN fields. For example, bases 1 and 3 give basenum0 4 and rates 0.25 and 0.75.
     */
    private static void periodRow(FormView s1, Object[] items, long method, int... bases) {
        int r = newRow(s1, items, "costitem");
        s1.setValue("costsplitmethod", method, r);
        for (int i = 0; i < bases.length; i++) {
            s1.setValue("basenum" + (i + 1), bases[i], r);
        }
    }

    private static void taxRow(FormView s2, String period, int... bases) {
        // Each tax row covers all three items with method M1. Only the period code and the bases
        // vary.
        int r = newRow(s2, new Object[]{LAND, MAIN, DECO}, "costitem1");
        s2.setValue("costsplitmethod1", M1, r);
        s2.setValue("clearterm1", period, r);
        for (int i = 0; i < bases.length; i++) {
            s2.setValue("basenum" + (i + 1), bases[i], r);
        }
    }

    /** A new draft with land split 1:1 and the works items 1:3 over the periods, a quarter per tax type in period 1. */
    private static FormView atStep3() {
        FormView w = FormView.open(PAGE);
        // Land is split 1:1 between the periods, and the main and decoration works 1:3.
        periodRow(step(w, 1), new Object[]{LAND}, M1, 1, 1);
        periodRow(step(w, 1), new Object[]{MAIN, DECO}, M2, 1, 3);
        w.click("next");
        // Period 01 gives each of the four tax types a quarter. Period 02 has a single base, so
        // its whole rate goes to the first tax type.
        taxRow(step(w, 2), "01", 1, 1, 1, 1);
        taxRow(step(w, 2), "02", 1);
        w.click("next");
        return w;
    }

    private static FormView openPage(String param, Object value) {
        // Passing "mainbillpk" reopens a saved draft, and "originalbilid" creates a new draft
        // copied from one.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(PAGE);
        p.setCustomParam(param, value);
        return FormView.open(p);
    }

    private static long id(FormView view, String field) {
        // Throws when the F7 field is empty, because getValue then returns null.
        return ((DynamicObject) view.getModel().getValue(field)).getLong("id");
    }

    @Test
    void theListOpensTheWizardNewFromTheSelectedDraftOrByTheNumberAndRefetchesOneDraft() {
        FormView saved = atStep3();
        // Saving puts the new draft's primary key in the page cache under "mainbillpk".
        saved.click("save");
        String pk = saved.getPageCache().get("mainbillpk");
        FormView list = FormView.openList(DRAFT);
        list.invokeOperation("createnew");
        assertEquals(PAGE, list.getShownForm().getEntityId());
        // Without a selected row, copynew only shows a tip. With row 0 selected, it passes the
        // draft's key as originalbilid.
        list.invokeOperation("copynew");
        assertEquals("tip: 请选择一行数据操作。", list.lastMessage());
        list.selectRows("billlistap", 0);
        list.invokeOperation("copynew");
        assertEquals(pk, list.getShownForm().getFormShowParameter().getCustomParam("originalbilid"));

        // Only the tax-included side changes, so after the list refetch the stored total row (no
        // item, period "00") reads 2200 while the tax-excluded amount stays at 1700.
        landCost(1200);
        list.invokeOperation("recalcs");
        assertEquals("success: 重新取数成功。", list.lastMessage());
        DynamicObject total = BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), DRAFT).getDynamicObjectCollection("entryentity2")
                .stream().filter(r -> r.get("costitem2") == null && "00".equals(r.getString("period2"))).findFirst().get();
        assertEquals("2200 1700", values(total, "hsje", "bhsje"));

        // The bill number hyperlink opens a temporary draft in EDIT. After submit it opens in
        // VIEW, and refetch from the list is refused.
        list.clickHyperlink("billlistap", "billno", 0);
        assertEquals(pk, list.getShownForm().getFormShowParameter().getCustomParam("mainbillpk"));
        assertEquals(OperationStatus.EDIT, list.getShownForm().getFormShowParameter().getStatus());
        operate("submit", DRAFT, BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), DRAFT));
        list.clickHyperlink("billlistap", "billno", 0);
        assertEquals(OperationStatus.VIEW, step(list.getShownForm(), 1).getFormShowParameter().getStatus());
        list.invokeOperation("recalcs");
        assertEquals("error: 只能选“暂存”的单据。", list.lastMessage());
    }

    @Test
    void aNewDraftTakesTheDefaultsOrTheDeskParametersAndShowsStep1() {
        FormView w = FormView.open(PAGE);
        // With no parameters, org, project, scheme and version default from the fixture: the first
        // version, clear period 2 and swqsytfl 1. The draft number is generated with an "NO"
        // prefix.
        assertEquals(Arrays.asList(ORG, PROJECT, scheme.getLong("id")), Arrays.asList(id(w, "org"), id(w, "houseproject"), id(w, "scheme")));
        assertEquals(V + " 2 1", values(w.getModel().getDataEntity(), "version", "clearperiod", "swqsytfl"));
        assertTrue(((String) w.getModel().getValue("draftnumber")).startsWith("NO"));
        assertEquals("tcept_cost_split_peri_rat", w.getShownForm().getEntityId());
        // Only step 1's tab and the next button are visible. Save appears only on step 3.
        assertTrue(w.isVisible("tabcontent1") && w.isVisible("next") && !w.isVisible("tabcontent2") && !w.isVisible("save"));
        assertEquals(Arrays.asList(V, "S71-0002"), ((ComboEdit) w.getControl("version")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));

        // Desk parameters come as strings and override the defaults. Project 4002 gives swqsytfl
        // 0, and org and version are locked.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(PAGE);
        p.setCustomParam("org", "1002");
        p.setCustomParam("project", "4002");
        p.setCustomParam("scheme", scheme.getString("id"));
        p.setCustomParam("version", "S71-0002");
        p.setCustomParam("fromDesk", Boolean.TRUE);
        FormView desk = FormView.open(p);
        assertEquals("S71-0002 0", values(desk.getModel().getDataEntity(), "version", "swqsytfl"));
        assertEquals(1002L, id(desk, "org"));
        assertFalse(desk.isEnabled("org") || desk.isEnabled("version"));
    }

    @Test
    void theHeaderCascadesAVersionChangeResetsTheStepsAndThePickersAreNarrowed() {
        FormView w = FormView.open(PAGE);
        assertEquals(Arrays.asList(PROJECT), FormView.pickerChoices(w.openPicker("houseproject", -1)));
        assertEquals(Arrays.asList(scheme.getLong("id")), FormView.pickerChoices(w.openPicker("scheme", -1)));
        List<Long> orgs = FormView.pickerChoices(w.openPicker("org", -1));
        // The org picker must offer ORG and 1002 but not 1003.
        assertTrue(orgs.containsAll(Arrays.asList(ORG, 1002L)) && !orgs.contains(1003L), orgs.toString());
        periodRow(step(w, 1), new Object[]{LAND, MAIN, DECO}, M1, 1, 1);
        w.click("next");
        String step1 = w.getPageCache().get("pageid_step1");
        // Changing the version after reaching step 2 returns focus to step 1, drops step 2's page
        // and builds a new step 1 page.
        w.setValue("version", "S71-0002");
        assertEquals("1", w.getPageCache().get("focus_step"));
        assertNull(w.getPageCache().get("pageid_step2"));
        assertNotEquals(step1, w.getPageCache().get("pageid_step1"));

        // Changing the org cascades to project 4002 and clears the scheme and version. swqsytfl
        // becomes 0 and the clear period falls back to 1.
        w.setValue("org", 1002L);
        assertEquals(4002L, id(w, "houseproject"));
        assertEquals("null null 0 1", values(w.getModel().getDataEntity(), "scheme", "version", "swqsytfl", "clearperiod"));
        // With no project, the scheme picker is refused with a tip instead of opening.
        w.setValue("houseproject", null);
        w.openPicker("scheme", -1);
        assertEquals("tip: 请先选择税务组织和房地产项目。", w.lastMessage());
    }

    @Test
    void step1TurnsBaseNumbersIntoPeriodRatesAndOffersOnlyLeafItemsUnusedOnOtherRows() {
        // Three periods give three base and rate columns. The next line runs newentry on the step
        // 1 view obtained from a freshly opened wizard.
        scheme.set("clearperiod", "03");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        FormView s1 = step(FormView.open(PAGE), 1);
        periodRow(s1, new Object[]{LAND}, M1, 1, 1, 1);
        s1.invokeOperation("newentry");
        // Bases 1,1,1 sum to 3. Each third is rounded to four places, and the first rate takes the
        // remainder (0.3334+0.3333+0.3333=1).
        assertEquals("3 0.3334 0.3333 0.3333", values(row(s1, "entryentity", 0), "basenum0", "splitrate1", "splitrate2", "splitrate3"));
        assertTrue(row(s1, "entryentity", 1).getLong("rowid") > row(s1, "entryentity", 0).getLong("rowid"));
        assertTrue(s1.isVisible("basenum3") && !s1.isVisible("basenum4"));
        // Row 1's picker leaves out LAND because row 0 already uses it. Row 0's own picker still
        // lists all three leaf items.
        assertEquals(Arrays.asList(MAIN, DECO), FormView.pickerChoices(s1.openPicker("costitem", 1)));
        assertEquals(Arrays.asList(LAND, MAIN, DECO), FormView.pickerChoices(s1.openPicker("costitem", 0)));
        // Fills basenum1 with 2 on rows 0 and 1. Row 0 becomes 2,1,1, a sum of 4 and rate 0.5. Row
        // 1 has no other bases, so its sum is 2 and its rate is 1.
        s1.batchFill("basenum1", 2, 0, 1);
        assertEquals("4 0.5 2 1", values(row(s1, "entryentity", 0), "basenum0", "splitrate1") + " "
                + values(row(s1, "entryentity", 1), "basenum0", "splitrate1"));
    }

    @Test
    void step2TurnsBaseNumbersIntoTheFourTaxTypeRatesWithTheSchemesPeriods() {
        FormView w = FormView.open(PAGE);
        periodRow(step(w, 1), new Object[]{LAND, MAIN, DECO}, M1, 1, 1);
        w.click("next");
        FormView s2 = step(w, 2);
        // Three bases of 1 give a sum of 3 and rates 0.3334/0.3333/0.3333, and the fourth tax type
        // gets 0. Bases 0 and 2 give 0 and 1.
        taxRow(s2, "01", 1, 1, 1);
        taxRow(s2, "02", 0, 2);
        assertEquals("3 0.3334 0.3333 0.3333 0", values(row(s2, "entryentity", 0), "basenum0", "splitrate1", "splitrate2", "splitrate3", "splitrate4"));
        assertEquals("2 0 1 0 0", values(row(s2, "entryentity", 1), "basenum0", "splitrate1", "splitrate2", "splitrate3", "splitrate4"));
        // After the fill, row 0 is 2,1,1 over a sum of 4, giving 0.5/0.25/0.25. Row 1 is 2,2 over
        // 4, giving 0.5/0.5.
        s2.batchFill("basenum1", 2, 0, 1);
        assertEquals("4 0.5 0.25 0.25 0", values(row(s2, "entryentity", 0), "basenum0", "splitrate1", "splitrate2", "splitrate3", "splitrate4"));
        assertEquals("4 0.5 0.5 0 0", values(row(s2, "entryentity", 1), "basenum0", "splitrate1", "splitrate2", "splitrate3", "splitrate4"));
        assertEquals(Arrays.asList("01", "02"), ((ComboEdit) s2.getControl("clearterm1")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        assertTrue(s2.isVisible("basenum2"));

        // For project 4002, step 2 is rebuilt without the second rate column.
        w.setValue("houseproject", 4002L);
        w.click("next");
        assertFalse(step(w, 2).isVisible("splitrate2"));
    }

    @Test
    void nextChecksEachStepAndForwardGoesBack() {
        FormView w = FormView.open(PAGE);
        FormView s1 = step(w, 1);
        periodRow(s1, new Object[]{LAND}, M1, 1, 1);
        // Row 1 has a method but no items. This gives both the uncovered-items tip and the
        // required-fields error, and focus stays on step 1.
        s1.invokeOperation("newentry");
        s1.setValue("costsplitmethod", M2, 1);
        w.click("next");
        assertEquals(Arrays.asList("tip: 成本项目中存在未分配成本分摊方法的成本项目，请分配完毕再进行下一步。",
                "error: 成本项目、成本分摊方法不能为空，请填写完再进行下一步。"), w.getMessages());
        assertEquals("1", w.getPageCache().get("focus_step"));
        // MAIN alone still leaves DECO without a method, so focus stays on step 1. Covering DECO
        // as well moves on to tab 2.
        s1.setValue("costitem", new Object[]{MAIN}, 1);
        w.click("next");
        assertEquals("1", w.getPageCache().get("focus_step"));
        s1.setValue("costitem", new Object[]{MAIN, DECO}, 1);
        w.click("next");
        assertTrue(w.isVisible("tabcontent2") && !w.isVisible("tabcontent1"));

        FormView s2 = step(w, 2);
        taxRow(s2, "01", 1);
        // A row with a method and period but no items is rejected. Giving it LAND but clearing the
        // period is rejected with the same error, which makes two.
        newRow(s2, new Object[0], "costitem1");
        s2.setValue("costsplitmethod1", M2, 1);
        s2.setValue("clearterm1", "01", 1);
        w.click("next");
        s2.setValue("costitem1", new Object[]{LAND}, 1);
        s2.setValue("clearterm1", "", 1);
        w.click("next");
        assertEquals(2, w.getMessages().stream().filter(m -> m.equals("error: 成本项目、成本分摊方法、清算分期不能为空，请填写完再进行下一步。")).count());
        // LAND is now on two period-01 rows and period 02 has no rows. The last message is the tip
        // about uncovered items in period two.
        s2.setValue("clearterm1", "01", 1);
        w.click("next");
        assertEquals("tip: 二期成本项目中存在未分配成本分摊方法的成本项目，请分配完毕再进行下一步。", w.lastMessage());
        // Moving the row to period 02 covers only LAND there, so focus stays on step 2.
        s2.setValue("clearterm1", "02", 1);
        w.click("next");
        assertEquals("2", w.getPageCache().get("focus_step"));
        // A full period-02 row repeats LAND in period 02 and gives the duplicate error, which ends
        // with CRLF.
        taxRow(s2, "02", 1);
        w.click("next");
        assertEquals("error: “二期”成本项目中“土地出让金”重复选择成本分摊方法，请删除重复项后再进行下一步。\r\n", w.lastMessage());
        // Narrowing that row to MAIN and DECO clears the duplicate. Step 3 opens with save in
        // place of next, and forward goes back to step 2.
        s2.setValue("costitem1", new Object[]{MAIN, DECO}, 2);
        w.click("next");
        assertEquals("3", w.getPageCache().get("focus_step"));
        assertTrue(w.isVisible("save") && !w.isVisible("next"));
        w.click("forward");
        assertEquals("2", w.getPageCache().get("focus_step"));
    }

    @Test
    void step3SplitsTheCostAdjustmentByTheRatesRolledUpWithATotalRow() {
        FormView s3 = step(atStep3(), 3);
        String[] fqj = {"costitemname", "taxamount1", "taxamount2", "taxamount0", "notaxamount1", "notaxamount2", "notaxamount0"};
        // Land is split 1:1, so 1000 becomes 500/500 and 900 becomes 450/450.
        assertEquals("土地成本 500 500 1000 450 450 900", values(row(s3, "entryentity", 0), fqj));
        // Parent rows are indented with one tab per level and summed from their children. The
        // works parent gets 600+400=1000 at 1:3, giving 250/750, and 500+300=800, giving 200/600.
        assertEquals("\t建安工程费 250 750 1000 200 600 800", values(row(s3, "entryentity", 3), fqj));
        assertEquals("\t\t主体工程 150 450 600 125 375 500", values(row(s3, "entryentity", 4), fqj));
        // The total row adds the top-level rows: 500+250=750, 500+750=1250 and 450+200=650.
        assertEquals("合计 750 1250 2000 650 1050 1700", values(row(s3, "entryentity", 6), fqj));
        // Period 1 splits each amount into quarters by tax type, so the land row gets 500/4=125
        // per type and 450/4=112.5 tax-excluded. Period 2 puts all 500 on the first type.
        String[] fswyt = {"ptzztaxamount1", "fptzztaxamount1", "fqsytnotaxamount1", "ptzztaxamount2", "fptzztaxamount2"};
        assertEquals("125 125 112.5 500 0", values(row(s3, "entryentity1", 1), fswyt));
        // Totals are 750/4=187.5, 650/4=162.5 and 1250 for period 2.
        assertEquals("187.5 187.5 162.5 1250 0", values(row(s3, "entryentity1", 6), fswyt));
        assertTrue(s3.isVisible("entryfieldgroupap2") && !s3.isVisible("entryfieldgroupap3") && !s3.isVisible("entryfield1groupap3"));
    }

    @Test
    void aStep3CellIsAdjustedInThePopupAndTheAdjustmentIsStoredWithTheDraft() {
        FormView w = atStep3();
        FormView s3 = step(w, 3);
        // Clicks on the total row and the works parent open no popup. Only the leaf land row at
        // index 1 does.
        s3.clickHyperlink("entryentity", "taxamount1", 6);
        s3.clickHyperlink("entryentity", "taxamount1", 3);
        assertNull(s3.getShownForm());
        s3.clickHyperlink("entryentity", "taxamount1", 1);
        FormView pop = s3.getShownForm();
        pop.setValue("adjustamount", 10, 0);
        // adjustsumamount is the cell's 500 plus the adjustment of 10.
        assertEquals("500 510", values(pop.getModel().getDataEntity(), "sumamount", "adjustsumamount"));
        pop.click("btnok");
        // The popup refuses OK until an adjustment note is entered.
        assertEquals("error: 调整说明为必填项，请录入值。", pop.lastMessage());
        pop.setValue("cardadjustexplain", "补差", 0);
        pop.click("btnok");
        assertTrue(pop.isClosed());
        // The 10 flows to the leaf row (510), its parent at row 0 (510) and the total
        // (750+10=760). The adjusted cell is then coloured.
        assertEquals("510 510 760", values(row(s3, "entryentity", 1), "taxamount1") + " " + values(row(s3, "entryentity", 0), "taxamount1")
                + " " + values(row(s3, "entryentity", 6), "taxamount1"));
        assertEquals("#DCFAE4", ((EntryGrid) s3.getControl("entryentity")).getCellStyle(1, "taxamount1"));

        s3.clickHyperlink("entryentity", "taxamount2", 1);
        pop = s3.getShownForm();
        pop.setValue("adjustamount", -10, 0);
        pop.setValue("cardadjustexplain", "冲回", 0);
        pop.click("btnok");
        w.click("save");
        // Save stores one tcept_adj_record per adjusted cell, keyed by period code in convertkey,
        // with bizstatus 1. Sorting by convertkey makes the order "01" then "02".
        assertEquals("[01 10 1 补差, 02 -10 1 冲回]", QueryServiceHelper.query("tcept_adj_record", "convertkey,adjustvalue,bizstatus,remark",
                new QFilter[]{new QFilter("bizid", "=", Long.valueOf(w.getPageCache().get("mainbillpk"))),
                        new QFilter("biztable", "=", "tcept_cost_split_draft_entryentity2")}, "convertkey")
                .stream().map(r -> values(r, "convertkey", "adjustvalue", "bizstatus", "remark")).collect(Collectors.toList()).toString());
    }

    @Test
    void listRefetchesKeepTheManualAdjustment() {
        FormView w = atStep3();
        for (int period = 1; period <= 2; period++) {
            // Period 1 gets +10 and period 2 gets -10 on the land leaf row.
            step(w, 3).clickHyperlink("entryentity", "taxamount" + period, 1);
            FormView pop = step(w, 3).getShownForm();
            pop.setValue("adjustamount", period == 1 ? 10 : -10, 0);
            pop.setValue("cardadjustexplain", "补差", 0);
            pop.click("btnok");
        }
        w.click("save");
        Long pk = Long.valueOf(w.getPageCache().get("mainbillpk"));
        FormView list = FormView.openList(DRAFT);
        list.selectRows("billlistap", 0);
        // Refetching twice must leave land period 01 at 510. The saved adjustment is reapplied
        // once, not stacked and not lost.
        for (int i = 0; i < 2; i++) {
            list.invokeOperation("recalcs");
            assertEquals("success: 重新取数成功。", list.lastMessage());
            DynamicObject land = BusinessDataServiceHelper.loadSingle(pk, DRAFT).getDynamicObjectCollection("entryentity2").stream()
                    .filter(r -> r.getLong("costitem2.id") == LAND && "01".equals(r.getString("period2"))).findFirst().get();
            assertEquals("510", values(land, "hsje"));
        }
    }

    @Test
    void saveChecksTheTotalAndTheKeyThenStoresTheFourEntriesAndFillsTheLedgerNode() {
        FormView short1 = atStep3();
        // The split total is 2000 while the adjustment now totals 2200, so save fails with the
        // difference of -200. landCost(1000) then restores the fixture.
        landCost(1200);
        short1.click("save");
        assertEquals("error: 成本分摊表的【合计】含税金额与“成本调整底稿-成本合计”的含税金额差额为-200.0000，请调整差额至0后方可保存。", short1.lastMessage());
        landCost(1000);

        FormView w = atStep3();
        // Adds a step 1 row at index 2 that has a method but no items.
        step(w, 1).invokeOperation("newentry");
        step(w, 1).setValue("costsplitmethod", M1, 2);
        w.click("save");
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(Long.valueOf(w.getPageCache().get("mainbillpk")), DRAFT);
        // The stored draft holds 6, 2, 21 and 14 rows in its four entries.
        assertEquals(Arrays.asList(6, 2, 21, 14), Arrays.stream(new String[]{"entryentity", "entryentity1", "entryentity2", "entryentity3"})
                .map(e -> draft.getDynamicObjectCollection(e).size()).collect(Collectors.toList()));
        // Status A, clear period 2, landcost 1000, estatecosttotal 1000 (600+400) and costtotal
        // 2000. The page's draft number takes the stored bill number, and the scheme field locks.
        assertEquals("A 2 1000 1000 2000", values(draft, "billstatus", "clearperiod", "landcost", "estatecosttotal", "costtotal"));
        assertEquals(draft.getString("billno"), w.getModel().getValue("draftnumber"));
        assertFalse(w.isEnabled("scheme"));
        assertEquals(draft.getLong("id"), QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid", new QFilter[]{
                new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("billmetanumber", "=", DRAFT)}).getLong("billid"));

        // A second draft for the same version is refused on save, and the error names version V1
        // and the project.
        FormView again = atStep3();
        again.click("save");
        assertEquals("error: 保存失败：“V1”在“滨江花园”中已存在数据，请检查。", again.lastMessage());
    }

    @Test
    void aSavedDraftOpensWithItsStepsFilledAndCreateFromCopiesThem() {
        FormView saved = atStep3();
        saved.click("save");
        String pk = saved.getPageCache().get("mainbillpk");
        // Reopening by key locks the version and rebuilds all three steps from the stored entries.
        // Row 1 has two items, bases 1 and 3, and rates 0.25 and 0.75.
        FormView w = openPage("mainbillpk", pk);
        assertFalse(w.isEnabled("version"));
        FormView s1 = step(w, 1);
        assertEquals(2, s1.getModel().getEntryRowCount("entryentity"));
        assertEquals("1 3 0.25 0.75", values(row(s1, "entryentity", 1), "basenum1", "basenum2", "splitrate1", "splitrate2"));
        assertEquals(2, row(s1, "entryentity", 1).getDynamicObjectCollection("costitem").size());
        w.click("next");
        assertEquals("01 0.25", values(row(step(w, 2), "entryentity", 0), "clearterm1", "splitrate4"));
        w.click("next");
        assertEquals("合计 750 2000", values(row(step(w, 3), "entryentity", 6), "costitemname", "taxamount1", "taxamount0"));
        assertEquals("187.5 1250", values(row(step(w, 3), "entryentity1", 6), "ptzztaxamount1", "ptzztaxamount2"));

        // Copying opens at step 2 with both steps filled from the source draft.
        FormView copy = openPage("originalbilid", pk);
        assertEquals("2", copy.getPageCache().get("focus_step"));
        assertEquals(2, step(copy, 1).getModel().getEntryRowCount("entryentity"));
        assertEquals("02 1", values(row(step(copy, 2), "entryentity", 1), "clearterm1", "splitrate1"));
    }

    @Test
    void refetchRecomputesStep3OfATemporaryDraftWithUnchangedItemsAndResetStartsOver() {
        FormView w = atStep3();
        w.click("save");
        landCost(1200);
        // Recalc rereads the adjustment draft into step 3, so the land leaf row's total becomes
        // 1200.
        w.click("recalc");
        assertEquals("success: 重新取数成功。", w.lastMessage());
        assertEquals("1200", values(row(step(w, 3), "entryentity", 1), "taxamount0"));

        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(17200L, "tdm_costtpl");
        // Removing an entry from cost template 17200 changes the cost items, so recalc is refused
        // and a reset is asked for.
        tpl.getDynamicObjectCollection("entryentity").remove(5);
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        w.click("recalc");
        assertEquals("error: 成本报表中的成本项目已变更，请重置底稿。", w.lastMessage());
        // After submit, recalc is refused because only temporary drafts may be refetched. Reset
        // still works and clears step 1.
        operate("submit", DRAFT, BusinessDataServiceHelper.loadSingle(Long.valueOf(w.getPageCache().get("mainbillpk")), DRAFT));
        w.click("recalc");
        assertEquals("error: 只能对“暂存”的单据进行“重新取数”。", w.lastMessage());

        w.click("reset");
        assertEquals("success: 重置底稿成功。", w.lastMessage());
        assertEquals("1", w.getPageCache().get("focus_step"));
        assertEquals(0, step(w, 1).getModel().getEntryRowCount("entryentity"));
    }
}
