/*
 * Checks the income book form, its batch-edit popup and its list through a stub view. The form
 * pulls rooms from the chosen scheme version and gives each room a tax state from a private rule
 * of the project, or from a rule of a sharing plan when the project has none; it then reports
 * rooms left without a state. Helpers store audited schemes and rules, build a completed saved
 * book, and read adjustment records. A manual tax-state change on a saved book is written as an
 * adjustment record on save; re-fetching reloads the rooms, and deleting a book removes its
 * records. The last test also checks filter panels of the book list and of several draft lists.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

class IncomeBookFormTest extends HostTest {
    private static final String BOOK = "tcept_income_book";
    /**
     * Sale-state ids used in rule rows; HOUSE is the sale state of the first loaded room.
     */
    private static final long HOUSE = 15011L, SHOP = 15012L;

    /** An audited scheme whose versions read the given income versions; created at the given time. */
    private static DynamicObject scheme(long org, long project, String number, String clearperiod, long created, long... incomevers) {
        // Unlike the other test class, this helper builds the scheme itself, so org, project and
        // creation time can be chosen.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tcept_scheme");
        scheme.set("number", number);
        scheme.set("name", number);
        scheme.set("org", org);
        scheme.set("project", project);
        scheme.set("clearperiod", clearperiod);
        scheme.set("createtime", new Date(created));
        for (int i = 0; i < incomevers.length; i++) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            // Version codes are the number plus "-000" and the 1-based index, e.g. "S500-0001" and
            // "S500-0002", with names V1 and V2.
            row.set("versioncode", number + "-000" + (i + 1));
            row.set("versionname", "V" + (i + 1));
            row.set("incomever", incomevers[i]);
        }
        operate("save", "tcept_scheme", scheme);
        // Saved and then audited, since the forms are expected to offer audited schemes.
        operate("audit", "tcept_scheme", scheme);
        return scheme;
    }

    private static DynamicObject scheme() {
        // Default scheme: clear period "02", created at 1000 ms, two versions reading income
        // versions 15001 and 15002.
        return scheme(ORG, PROJECT, "S500", "02", 1000L, 15001L, 15002L);
    }

    /** An audited rule; each row: sale state, min area, max area, max price, tax state (own-use state "0"). */
    private static DynamicObject rule(String type, Object project, Object[]... rows) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tcept_rule_config");
        rule.set("number", "RC-" + type);
        rule.set("org", ORG);
        rule.set("project", project);
        rule.set("ruletype", type);
        for (Object[] r : rows) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentitymap").addNew();
            // salestate takes an array, so each rule row holds a single sale state.
            row.set("salestate", new Object[]{r[0]});
            row.set("selfholdstate", "0");
            row.set("minarea", r[1]);
            row.set("maxarea", r[2]);
            row.set("maxprice", r[3]);
            row.set("taxstate", r[4]);
        }
        operate("save", "tcept_rule_config", rule);
        operate("audit", "tcept_rule_config", rule);
        return rule;
    }

    /** Houses up to 144 m2 are normal, larger ones not; no row for shops. */
    private static void privateRule() {
        // The second row has max area 0, and the 144 m2+ room is expected to get un_normal_house,
        // so 0 acts as no upper limit.
        rule("private", PROJECT, new Object[]{HOUSE, 0, 144, 0, "normal_house"}, new Object[]{HOUSE, 144, 0, 0, "un_normal_house"});
    }

    private static List<Object> column(FormView view, String field) {
        return rows(view).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static DynamicObjectCollection rows(FormView view) {
        // The room entry of the open book.
        return view.getModel().getEntryEntity("entryentity");
    }

    private static List<String> comboValues(FormView view, String field) {
        return ((ComboEdit) view.getControl(field)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    /** A new book of the private rule's rooms, completed and saved. */
    private static FormView savedBook() {
        privateRule();
        scheme();
        FormView view = FormView.open(BOOK);
        for (int i = 0; i < 3; i++) {
            // Every room needs a clear period, and the third room a manual state, before save
            // succeeds.
            view.setValue("clearperiod", "01", i);
        }
        view.setValue("taxstate", "un_house", 2);
        assertTrue(view.invokeOperation("save").isSuccess());
        return view;
    }

    private static List<DynamicObject> records() {
        // Sorted by bizrowtype, the room id, so records of room 15021 come before those of 15022.
        return QueryServiceHelper.query("tcept_adj_record", "biztable,bizid,bizfield,bizrowtype,beforevalue,aftervalue,updateor",
                new QFilter("biztable", "=", BOOK).toArray(), "bizrowtype asc");
    }

    @Test
    void aNewBookTakesTheDesksParametersOrItsDefaultsAndLoadsTheRooms() {
        DynamicObject older = scheme();
        DynamicObject newest = scheme(ORG, PROJECT, "S501", "03", 2000L, 15001L, 15002L);
        FormView view = FormView.open(BOOK);
        // With the default org and project, the newest scheme by creation time (2000 ms against
        // 1000 ms) and its first version are chosen.
        assertEquals(ORG, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(PROJECT, ((DynamicObject) view.getModel().getValue("project")).getLong("id"));
        assertEquals(newest.getPkValue(), ((DynamicObject) view.getModel().getValue("scheme")).getPkValue());
        assertEquals("S501-0001", view.getModel().getValue("version"));
        // The scheme's clear period "03" gives maxclearperiod 3 and clear-period options "01" to
        // "03".
        assertEquals(3, view.getModel().getValue("maxclearperiod"));
        assertEquals("1", view.getModel().getValue("swqsytfl"));
        assertEquals(Arrays.asList("01", "02", "03"), comboValues(view, "clearperiod"));
        assertEquals(Arrays.asList("S501-0001", "S501-0002"), comboValues(view, "version"));
        assertEquals(Arrays.asList(15021L, 15022L, 15023L), rows(view).stream().map(r -> r.getLong("roombasedata.id")).collect(Collectors.toList()));
        assertTrue(view.isEnabled("scheme"));
        // A request org of 1003 still opens the book on ORG; the finally block restores ORG for
        // later tests.
        RequestContext.get().setOrgId(1003L);
        try {
            assertEquals(ORG, ((DynamicObject) FormView.open(BOOK).getModel().getValue("org")).getLong("id"));
        } finally {
            RequestContext.get().setOrgId(ORG);
        }

        BillShowParameter desk = new BillShowParameter();
        desk.setFormId(BOOK);
        Map<String, Object> params = new HashMap<>();
        params.put("org", String.valueOf(ORG));
        params.put("project", String.valueOf(PROJECT));
        params.put("scheme", String.valueOf(older.getPkValue()));
        params.put("version", "S500-0002");
        params.put("fromDesk", Boolean.TRUE);
        desk.setCustomParams(params);
        FormView fromDesk = FormView.open(desk);
        assertEquals(older.getPkValue(), ((DynamicObject) fromDesk.getModel().getValue("scheme")).getPkValue());
        // The older scheme's "02" gives 2, and its second version loads the single room 15021.
        assertEquals(2, fromDesk.getModel().getValue("maxclearperiod"));
        assertEquals(Collections.singletonList(15021L), rows(fromDesk).stream().map(r -> r.getLong("roombasedata.id")).collect(Collectors.toList()));
        assertFalse(fromDesk.isEnabled("scheme") || fromDesk.isEnabled("version"));
    }

    @Test
    void eachRoomTakesTheTaxStateOfTheOneFittingRowOfThePrivateRule() {
        privateRule();
        scheme();
        FormView view = FormView.open(BOOK);
        // The first room fits the up-to-144 row and the second the larger-area row; the third has
        // no fitting row and stays empty.
        assertEquals(Arrays.asList("normal_house", "un_normal_house", ""), column(view, "taxstate"));
        assertEquals(Arrays.asList(null, null, null), column(view, "clearperiod"));
        DynamicObject first = rows(view).get(0);
        assertEquals(HOUSE, first.getLong("salestate.id"));
        assertEquals(0, new BigDecimal("80").compareTo(first.getBigDecimal("floorarea")));
        assertEquals(0, new BigDecimal("1000000").compareTo(first.getBigDecimal("goodsvalue")));
        assertEquals(0, new BigDecimal("500000").compareTo(first.getBigDecimal("returnedmoney")));
        assertEquals("0", first.getString("holdstate"));
        // The message reports the room with no state and asks for manual entry.
        assertEquals("confirm: 错误提示 [S-01]税务业态判断为空；\n请手工编辑税务业态。", view.lastMessage());
    }

    @Test
    void withoutPrivateRuleASharingPlansRuleServesAndSeveralFitsLeaveTheStateEmpty() {
        // A project-less public rule reaches the book only through the enabled sharing plan below,
        // which links it to the org and project.
        DynamicObject shared = rule("public", null, new Object[]{HOUSE, 0, 144, 0, "normal_house"},
                new Object[]{HOUSE, 0, 0, 15000, "un_house"}, new Object[]{SHOP, 0, 0, 0, "un_house"});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("tcept_proj_sharplan");
        plan.set("status", "C");
        plan.set("enable", "1");
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", shared);
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", ORG);
        plan.getDynamicObjectCollection("projectentity").addNew().set("project", PROJECT);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        scheme();
        FormView view = FormView.open(BOOK);
        // The two house rooms get no state, one with no fitting row and one with several; the shop
        // fits one row and gets un_house.
        assertEquals(Arrays.asList("", "", "un_house"), column(view, "taxstate"));
        assertEquals("confirm: 错误提示 [1-102]税务业态判断为空；\n[1-101]税务业态判断为多个值，系统赋值为空；\n请手工编辑税务业态。", view.lastMessage());
    }

    @Test
    void withoutBaseInfoNothingLoadsAndWithoutRuleNoStateIsJudged() {
        FormView view = FormView.open(BOOK);
        // No scheme is stored yet, so nothing loads and a tip asks for the basic information.
        assertEquals("tip: 请填写基本信息。", view.lastMessage());
        assertEquals(0, rows(view).size());
        view.invokeOperation("batchedit");
        assertEquals("error: 请先选择房地产项目和方案。", view.lastMessage());
        // The refused batch edit shows no popup.
        assertNull(view.getShownForm());

        scheme();
        view = FormView.open(BOOK);
        assertEquals(Arrays.asList("", "", ""), column(view, "taxstate"));
        // With a scheme but no rule, no room gets a state and the message names the missing
        // project rule.
        assertEquals("confirm: 错误提示 无可用的项目规则。\n请手工编辑税务业态。", view.lastMessage());
    }

    @Test
    void changingVersionReloadsProjectRebuildsStatesAndSchemeSchemeRebuildsPeriodsAndVersion() {
        DynamicObject own = scheme();
        DynamicObject other = scheme(1002L, 4002L, "S502", "03", 1000L, 15001L);
        FormView view = FormView.open(BOOK);
        // Version 0002 reads income version 15002, which yields one room with goods value
        // 1,100,000.
        view.setValue("version", "S500-0002");
        assertEquals(1, rows(view).size());
        assertEquals(0, new BigDecimal("1100000").compareTo(rows(view).get(0).getBigDecimal("goodsvalue")));

        view.setValue("org", 1002L);
        view.setValue("project", 4002L);
        // Under project 4002 the tax-state combo offers three states, without un_normal_house.
        assertEquals(Arrays.asList("normal_house", "un_house", "un_calc_state"), comboValues(view, "taxstate"));
        assertEquals(other.getPkValue(), ((DynamicObject) view.getModel().getValue("scheme")).getPkValue());
        assertEquals(Arrays.asList("01", "02", "03"), comboValues(view, "clearperiod"));
        assertEquals("S502-0001", view.getModel().getValue("version"));
        // Scheme S502 of org 1002 is picked with clear periods "01" to "03", and no rooms load.
        assertEquals(0, rows(view).size());

        view.setValue("scheme", own.getPkValue());
        // Back on S500, clear periods shrink to "01" and "02" and the version resets to the first.
        assertEquals(Arrays.asList("01", "02"), comboValues(view, "clearperiod"));
        assertEquals("S500-0001", view.getModel().getValue("version"));
    }

    @Test
    void aManualTaxStateChangeOnASavedBookIsRecordedOnceWhenSaved() {
        FormView view = savedBook();
        // Saving a new book writes no adjustment record.
        assertEquals(0, records().size());
        view.setValue("taxstate", "un_house", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        view.setValue("taxstate", "normal_house", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        List<DynamicObject> records = records();
        assertEquals(2, records.size());
        DynamicObject first = records.get(0);
        assertEquals(view.getModel().getDataEntity().getLong("id"), first.getLong("bizid"));
        // The record stores the room id as bizrowtype and the states by their combo captions, not
        // codes.
        assertEquals("15021", first.getString("bizrowtype"));
        assertEquals("税务业态", first.getString("bizfield"));
        assertEquals("普通住宅", first.getString("beforevalue"));
        assertEquals("其他类型房地产", first.getString("aftervalue"));
        assertEquals(USER, first.getLong("updateor"));
        assertEquals("非普通住宅", records.get(1).getString("beforevalue"));
    }

    @Test
    void batchEditSetsTheChosenFieldOnTheSelectedRowsOrOnAll() {
        scheme();
        FormView view = FormView.open(BOOK);
        // Rows 0 and 2 are selected; row 1 must stay unchanged.
        view.selectRows("entryentity", 0, 2);
        view.click("bar_batchedit");
        FormView popup = view.getShownForm();
        assertEquals(Arrays.asList("normal_house", "un_normal_house", "un_house", "un_calc_state"), comboValues(popup, "taxstate"));
        // The popup's clear-period options follow the scheme's "02".
        assertEquals(Arrays.asList("01", "02"), comboValues(popup, "clearperiod"));
        popup.click("btnok");
        // OK with no field chosen shows an error and keeps the popup open.
        assertEquals("error: 批量编辑的字段不能为空。", popup.lastMessage());
        assertFalse(popup.isClosed());
        popup.setValue("editfields", "clearperiod");
        // Choosing clearperiod as the field to edit hides the tax-state field.
        assertFalse(popup.isVisible("taxstate"));
        popup.setValue("clearperiod", "02");
        popup.click("btnok");
        assertTrue(popup.isClosed());
        // The popup returns a map keyed by the edited field.
        assertEquals("02", ((Map<?, ?>) popup.getReturnData()).get("clearperiod"));
        assertEquals(Arrays.asList("02", null, "02"), column(view, "clearperiod"));

        // An empty selection makes the batch edit apply to every row.
        view.selectRows("entryentity");
        view.invokeOperation("batchedit");
        view.getShownForm().setValue("editfields", "taxstate");
        view.getShownForm().setValue("taxstate", "un_house");
        view.getShownForm().click("btnok");
        assertEquals(Arrays.asList("un_house", "un_house", "un_house"), column(view, "taxstate"));
    }

    @Test
    void cancellingTheBatchEditPopupChangesNothing() {
        scheme();
        FormView view = FormView.open(BOOK);
        view.invokeOperation("batchedit");
        view.getShownForm().setValue("editfields", "taxstate");
        view.getShownForm().setValue("taxstate", "un_house");
        view.getShownForm().click("btnok");
        view.setValue("taxstate", "normal_house", 0);
        view.invokeOperation("batchedit");
        view.getShownForm().click("btncancel");
        // Cancel keeps the manual state on row 0 that was set after the first batch edit.
        assertEquals(Arrays.asList("normal_house", "un_house", "un_house"), column(view, "taxstate"));
    }

    @Test
    void saveRefusesMissingRoomsPeriodsAndStatesThenSumsAndFillsTheLedgerNode() {
        FormView empty = FormView.open(BOOK);
        // A book with no rooms can't be saved; the operation returns null.
        assertNull(empty.invokeOperation("save"));
        assertEquals("error: 明细数据不能为空，请前往“房间收入信息”中维护房间明细。", empty.lastMessage());

        privateRule();
        DynamicObject scheme = scheme();
        FormView view = FormView.open(BOOK);
        assertNull(view.invokeOperation("save"));
        // The error counts the rooms missing each field: 3 clear periods and 1 tax state.
        assertEquals("error: 有3个房间未录入【清算分期】。\t\n有1个房间未录入【税务业态】。\t\n", view.lastMessage());
        for (int i = 0; i < 3; i++) {
            view.setValue("clearperiod", "01", i);
        }
        view.setValue("taxstate", "un_house", 2);
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), BOOK);
        assertEquals(3, stored.getInt("sumsuite"));
        assertEquals(0, new BigDecimal("280").compareTo(stored.getBigDecimal("sumfloorarea")));
        // Goods value and tax-inclusive amount both sum to 4,800,000 over the three rooms.
        assertEquals(0, new BigDecimal("4800000").compareTo(stored.getBigDecimal("sumgoodsvalue")));
        assertEquals(0, new BigDecimal("4800000").compareTo(stored.getBigDecimal("sumintaxamount")));
        assertEquals(0, new BigDecimal("3500000").compareTo(stored.getBigDecimal("sumreturnedmoney")));
        // All rooms hold period "01", yet maxclearperiod is 2, the scheme's clear period.
        assertEquals(2, stored.getInt("maxclearperiod"));
        DynamicObject node = QueryServiceHelper.queryOne("tcept_desk_bill_record", "billid,createstatus", new QFilter[]{
                new QFilter("scheme", "=", scheme.getPkValue()), new QFilter("billmetanumber", "=", BOOK)});
        assertEquals(stored.getLong("id"), node.getLong("billid"));
        assertEquals("ybz", node.getString("createstatus"));
    }

    @Test
    void refetchReloadsTheRoomsSaysSoAndDropsPendingChanges() {
        FormView view = savedBook();
        view.setValue("taxstate", "un_house", 0);
        view.invokeOperation("recalc");
        // recalc reloads the rooms, so the pending state on row 0 gives way to the rule's
        // normal_house.
        assertEquals("success: 重置底稿成功。", view.lastMessage());
        assertEquals(Arrays.asList("normal_house", "un_normal_house", ""), column(view, "taxstate"));
        for (int i = 0; i < 3; i++) {
            view.setValue("clearperiod", "01", i);
        }
        view.setValue("taxstate", "un_house", 2);
        view.invokeOperation("save");
        List<String> rooms = records().stream().map(r -> r.getString("bizrowtype")).collect(Collectors.toList());
        // Only room 15023 gets a record; the row-0 change dropped by recalc leaves none.
        assertEquals(Collections.singletonList("15023"), rooms);
    }

    @Test
    void theRoomLinkShowsThatRoomsRecordsOfThisBook() {
        FormView view = savedBook();
        view.setValue("taxstate", "un_house", 0);
        view.invokeOperation("save");
        DynamicObject foreign = BusinessDataServiceHelper.newDynamicObject("tcept_adj_record");
        // A record of another book (bizid 1) for the same room must not show in this book's list.
        foreign.set("bizid", 1L);
        foreign.set("bizrowtype", "15021");
        SaveServiceHelper.save(new DynamicObject[]{foreign});

        // The link on room 15021 shows only this book's record of it, the change to un_house.
        view.clickHyperlink("entryentity", "roombasedata", 0);
        List<DynamicObject> shown = ((BillList) view.getShownForm().getControl("billlistap")).getRows();
        assertEquals(Collections.singletonList("其他类型房地产"), shown.stream().map(r -> r.getString("aftervalue")).collect(Collectors.toList()));
        view.clickHyperlink("entryentity", "roombasedata", 1);
        // Room 15022 has no record, so its list is empty.
        assertEquals(0, ((BillList) view.getShownForm().getControl("billlistap")).getRows().size());
    }

    @Test
    void theProjectPickerNeedsTheOrgAndTheSchemePickerOrgAndProject() {
        DynamicObject own = scheme();
        scheme(1002L, PROJECT, "S502", "03", 1000L, 15001L);
        FormView view = FormView.open(BOOK);
        BeforeF7SelectEvent project = view.openPicker("project", -1);
        assertEquals(Collections.singletonList(PROJECT), FormView.pickerChoices(project));
        // The project picker is also given a tree filter whose first value is "001".
        assertEquals("001", ((ListShowParameter) project.getFormShowParameter()).getTreeFilterParameter().getQFilters().get(0).getValue());
        // Only the scheme of this org and project is offered, not S502 of org 1002.
        assertEquals(Collections.singletonList(own.getLong("id")), FormView.pickerChoices(view.openPicker("scheme", -1)));

        view.setValue("project", null);
        assertTrue(view.openPicker("scheme", -1).isCancel());
        assertEquals("tip: 请先选择房地产项目。", view.lastMessage());
        view.setValue("org", null);
        assertTrue(view.openPicker("project", -1).isCancel());
        assertTrue(view.openPicker("scheme", -1).isCancel());
        // With no org both pickers are cancelled, and the last tip asks for the org.
        assertEquals("tip: 请先选择税务组织。", view.lastMessage());
    }

    @Test
    void theListsShowVersionNamesNewestFirstTrimTheirPanelsAndDeleteAdjustmentRecords() {
        DynamicObject scheme = scheme();
        DynamicObject[] books = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            books[i] = BusinessDataServiceHelper.newDynamicObject(BOOK);
            books[i].set("org", ORG);
            books[i].set("project", PROJECT);
            books[i].set("scheme", scheme);
            books[i].set("version", "S500-000" + (i + 1));
            books[i].set("billno", "IB-" + i);
            // Modify times of 1000 and 2000 ms put IB-1 first in a newest-first list.
            books[i].set("modifytime", new Date(1000L * (i + 1)));
        }
        SaveServiceHelper.save(books);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tcept_adj_record");
        record.set("biztable", BOOK);
        record.set("bizid", books[0].getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{record});

        FormView list = FormView.openList(BOOK);
        BillList bills = list.getControl("billlistap");
        // The list shows version names V2 and V1 in place of the codes.
        assertEquals(Arrays.asList("IB-1:V2", "IB-0:V1"), bills.getRows().stream()
                .map(r -> r.getString("billno") + ":" + r.getString("version")).collect(Collectors.toList()));
        List<Long> projects = list.filterChoices("project.id", true);
        // The project filter offers projects 4001 and 4002 but not 4003.
        assertTrue(projects.containsAll(Arrays.asList(PROJECT, 4002L)) && !projects.contains(4003L), projects.toString());
        assertEquals(Arrays.asList("org.id", "project.id", "billstatus"), names(list.getFilterPanel().getCommonFilterColumns()));
        assertEquals(Arrays.asList("billno", "version"), names(list.getFilterPanel().getSchemeFilterColumns()));
        assertEquals(Collections.singletonList("project.name"), names(list.getFilterPanel().getFastFilterColumns()));
        // None of the four draft lists offers billno as a fast filter.
        for (String draft : new String[]{"tcept_inco_adj_draft", "tcept_cost_adj_draft", "tcept_cost_split_draft", "tcept_qita_draft_bill"}) {
            assertFalse(names(FormView.openList(draft).getFilterPanel().getFastFilterColumns()).contains("billno"), draft);
        }
        assertFalse(FormView.openList("tcept_inco_adj_draft").filterChoices("houseproject.id", false).contains(4003L));

        // Row 1 is IB-0, the older book that owns the adjustment record.
        list.selectRows("billlistap", 1);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertFalse(QueryServiceHelper.exists(BOOK, books[0].getPkValue()));
        // Deleting the book also deletes its adjustment record.
        assertFalse(QueryServiceHelper.exists("tcept_adj_record", record.getPkValue()));
        assertEquals(1, bills.getRows().size());
    }

    private static List<String> names(List<FilterColumn> columns) {
        // Field names in the panel's column order.
        return columns.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }
}
