/*
 * Drives the measure desk form through the stub runtime. The desk has two tabs: a scheme tab,
 * where a tree of org, scheme and version lists the version's seven bill nodes, and a project tab,
 * where a tree of org and project lists one desk row per scheme version. Schemes are made through
 * helpers or the scheme form, and drafts through the host's newBill and operate. The tests then
 * click, select, search and answer prompts. They assert tree children, focused nodes, list
 * columns, opened forms, messages and the stored bill statuses after create, delete, recalc, copy
 * and the submit/audit moves.
 */
package kd.taxc.tcept.formplugin.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

/**
 * Relies on the inherited auditedScheme, newBill and operate helpers.
 */
class SchemeDeskTest extends HostTest {
    private static final String DESK = "tcept_measure_desk";
    /**
     * The desk's node order: the scheme tab's list shows one row per entry, in this order, so a
     * row index picks a bill type (0 income book, 5 measure, 6 liquida_calc).
     */
    private static final List<String> BILLS = Arrays.asList("tcept_income_book", "tcept_inco_adj_draft",
            "tcept_cost_adj_draft", "tcept_cost_split_draft", "tcept_qita_draft_bill", "tcept_pre_land_measure",
            "tcept_liquida_calc");

    /**
     * Reads the rows currently loaded in the named list control, so the result changes with each
     * click or refresh.
     */
    private static List<DynamicObject> rows(FormView desk, String list) {
        return ((BillList) desk.getControl(list)).getRows();
    }

    private static List<String> column(FormView desk, String list, String field) {
        return rows(desk, list).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Finds the node at any depth and lists its children as "id text". A node with null children
     * gives an empty list, not an error.
     */
    private static List<String> children(FormView desk, String tree, String nodeId) {
        TreeNode node = ((TreeView) desk.getControl(tree)).getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        return node.getChildren() == null ? Arrays.asList() : node.getChildren().stream()
                .map(n -> n.getId() + " " + n.getText()).collect(Collectors.toList());
    }

    private static String focus(FormView desk, String tree) {
        return ((TreeView) desk.getControl(tree)).getFocusNode().getId();
    }

    /** A scheme made on its form (org, project, enabled), saved and, if asked, audited. */
    private static void formScheme(String number, long org, long project, boolean audit) {
        FormView form = FormView.open("tcept_scheme");
        form.setValue("org", org);
        form.setValue("project", project);
        form.setValue("number", number);
        form.setValue("name", number);
        form.invokeOperation("save");
        if (audit) {
            form.invokeOperation("audit");
        }
    }

    /** An audited scheme with one version whose first {@code count} nodes have a saved draft each. */
    private static DynamicObject schemeWithDrafts(String number, int count) {
        // Drafts are saved for the first count entries of BILLS in order, all under the version
        // "-0001". count 7 fills every node and 6 leaves liquida_calc empty.
        DynamicObject scheme = auditedScheme(number, number + "-0001");
        BILLS.subList(0, count).forEach(b -> operate("save", b, newBill(b, scheme, number + "-0001")));
        return scheme;
    }

    /**
     * Finds one bill per type by version alone. Callers use version codes unique to their test, so
     * queryOne finds that version's draft.
     */
    private static List<String> billStatuses(String version) {
        return BILLS.stream().map(b -> QueryServiceHelper.queryOne(b, "billstatus",
                new QFilter("version", "=", version).toArray()).getString("billstatus")).collect(Collectors.toList());
    }

    /**
     * Every project-tab action switches tabs first, because the pro_ controls answer only there.
     * Passing no rows tests the empty selection.
     */
    private static void onProjectTab(FormView desk, String operation, int... rows) {
        desk.selectTab("tabap", "projectdesk");
        desk.selectRows("pro_billlistap", rows);
        desk.click(operation);
    }

    @Test
    void theTreesShowAuditedSchemesAndTheFirstVersionsNodesAreListed() {
        DynamicObject scheme = auditedScheme("S1100", "S1100-0001", "S1100-0002");
        formScheme("S1101", 1002L, 4002L, false);
        FormView desk = FormView.open(DESK);

        // The unaudited S1101 doesn't appear, so org 1002 is missing. The audited scheme lists its
        // versions as V1 and V2. A project node has no children in the project tree.
        assertEquals(Arrays.asList("1001 华东地产"), children(desk, "treeviewap", "root"));
        assertEquals(Arrays.asList(scheme.getPkValue() + " S1100"), children(desk, "treeviewap", "4001"));
        assertEquals(Arrays.asList("S1100-0001 V1", "S1100-0002 V2"), children(desk, "treeviewap", scheme.getPkValue().toString()));
        assertEquals(Arrays.asList("4001 滨江花园"), children(desk, "pro_treeviewap", "1001"));
        assertEquals(Arrays.asList(), children(desk, "pro_treeviewap", "4001"));
        assertEquals("S1100-0001", focus(desk, "treeviewap"));
        // On open, the first version is focused and its seven nodes are listed in BILLS order.
        assertEquals(BILLS, column(desk, "billlistap", "billmetanumber"));
        assertTrue(column(desk, "billlistap", "version").stream().allMatch("S1100-0001"::equals));
        assertEquals("4001", focus(desk, "pro_treeviewap"));
        assertEquals(Arrays.asList("S1100-0001", "S1100-0002"), column(desk, "pro_billlistap", "billno"));

        // The scheme refresh shows the newly audited org. The project tree keeps one root child
        // until its own pro_refresh is clicked.
        formScheme("S1102", 1002L, 4002L, true);
        desk.click("refresh");
        assertEquals(Arrays.asList("1001 华东地产", "1002 华南地产"), children(desk, "treeviewap", "root"));
        assertEquals(1, children(desk, "pro_treeviewap", "root").size());
        desk.click("pro_refresh");
        assertEquals(2, children(desk, "pro_treeviewap", "root").size());
    }

    @Test
    void searchingStepsThroughCodeAndNameMatchesAndAnEmptySearchTips() {
        auditedScheme("S1103", "S1103-0001", "S1103-0002");
        FormView desk = FormView.open(DESK);
        // Repeating the same text moves to the next match, so the second search lands on -0002.
        // "V2" matches a node's text rather than its code.
        desk.search("entitysearchap", "S1103-000");
        assertEquals("S1103-0001", focus(desk, "treeviewap"));
        desk.search("entitysearchap", "S1103-000");
        assertEquals("S1103-0002", focus(desk, "treeviewap"));
        desk.search("entitysearchap", "V2");
        assertEquals("S1103-0002", focus(desk, "treeviewap"));
        desk.search("pro_entitysearchap", "华东");
        assertEquals("1001", focus(desk, "pro_treeviewap"));
        // An empty search gives the tip and doesn't move the focus.
        desk.search("pro_entitysearchap", "");
        assertEquals("tip: 请输入编码或名称后按回车键", desk.lastMessage());
    }

    @Test
    void clickingAVersionListsItsNodesAndAnOrgOrProjectItsDesks() {
        FormView desk = FormView.open(DESK);
        DynamicObject scheme = auditedScheme("S1104", "S1104-0001", "S1104-0002");
        formScheme("S1105", 1002L, 4002L, true);
        desk.selectTab("tabap", "projectdesk");
        // The project tab lists the desks of the focused project (4001). Clicking org 1002 lists
        // that org's desk instead.
        assertEquals(Arrays.asList("S1104-0001", "S1104-0002"), column(desk, "pro_billlistap", "billno"));
        desk.clickTreeNode("pro_treeviewap", "1002");
        assertEquals(Arrays.asList("S1105-0001"), column(desk, "pro_billlistap", "billno"));

        desk.selectTab("tabap", "schemedesk");
        desk.clickTreeNode("treeviewap", "S1104-0002");
        assertEquals(7, rows(desk, "billlistap").size());
        assertTrue(column(desk, "billlistap", "version").stream().allMatch("S1104-0002"::equals));
        // Clicking a scheme node rather than a version clears the list.
        desk.clickTreeNode("treeviewap", scheme.getPkValue().toString());
        assertEquals(0, rows(desk, "billlistap").size());
        desk.clickTreeNode("treeviewap", "S1104-0001");
        assertEquals(BILLS, column(desk, "billlistap", "billmetanumber"));
    }

    @Test
    void twoSchemesWithTheSameVersionCodeListTheirOwnNodes() {
        auditedScheme("S1118", "S1118-0001");
        formScheme("S1118", 1002L, 4002L, true);
        FormView desk = FormView.open(DESK);
        String other = QueryServiceHelper.queryOne("tcept_scheme", "id", new QFilter("org", "=", 1002L).toArray()).getString("id");
        // Both schemes get version code S1118-0001. Clicking the version node under org 1002's
        // scheme must list only that scheme's nodes, which every row's org.id confirms.
        desk.clickTreeNode("treeviewap", children(desk, "treeviewap", other).get(0).split(" ")[0]);
        assertEquals(7, rows(desk, "billlistap").size());
        assertTrue(rows(desk, "billlistap").stream().allMatch(r -> r.getLong("org.id") == 1002L));
    }

    @Test
    void createOpensTheNodesBillFormOnceAndSavingItFillsTheNode() {
        DynamicObject scheme = auditedScheme("S1106", "S1106-0001");
        FormView desk = FormView.open(DESK);
        // sche_add needs one selected row. Row 0 is the empty income book node.
        desk.click("sche_add");
        assertEquals("tip: 请选择一条数据为空的单据。", desk.lastMessage());
        desk.selectRows("billlistap", 0);
        desk.click("sche_add");

        // The bill opens in ADDNEW status with the node's org, project, scheme and version as
        // string parameters plus fromDesk, and without mainbillpk. Those are the parameters the
        // measure form reads when opened from the desk.
        assertEquals(1, desk.getShownForms().size());
        FormView bill = desk.getShownForm();
        FormShowParameter shown = bill.getFormShowParameter();
        assertEquals("tcept_income_book", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals("1001", shown.getCustomParam("org"));
        assertEquals("4001", shown.getCustomParam("project"));
        assertEquals(scheme.getPkValue().toString(), shown.getCustomParam("scheme"));
        assertEquals("S1106-0001", shown.getCustomParam("version"));
        assertEquals(Boolean.TRUE, shown.getCustomParam("fromDesk"));
        assertNull(shown.getCustomParam("mainbillpk"));

        DynamicObject saved = newBill("tcept_income_book", scheme, (String) shown.getCustomParam("version"));
        operate("save", "tcept_income_book", saved);
        // Saving doesn't change the list loaded in the desk. Closing the bill form reloads it and
        // shows the new bill number in cbillno.
        assertEquals("", rows(desk, "billlistap").get(0).getString("cbillno"));
        bill.close();
        assertEquals(saved.getString("billno"), rows(desk, "billlistap").get(0).getString("cbillno"));
        desk.selectRows("billlistap", 0);
        // Adding on a filled node is refused, and no second form opens.
        desk.click("sche_add");
        assertEquals("error: 请选择“单据编号”为空的行次新增。", desk.lastMessage());
        assertEquals(1, desk.getShownForms().size());
    }

    @Test
    void aBillNumberLinkOpensTheDraftForEditOrViewAndClosingRefreshes() {
        schemeWithDrafts("S1107", 7);
        FormView desk = FormView.open(DESK);
        // A bill number link opens the saved draft in EDIT with its pk, which is also passed as
        // mainbillpk.
        desk.clickHyperlink("billlistap", "cbillno", 0);
        assertEquals(1, desk.getShownForms().size());
        FormView bill = desk.getShownForm();
        Object pk = rows(desk, "billlistap").get(0).get("billid");
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
        assertEquals(pk, ((BillShowParameter) bill.getFormShowParameter()).getPkId());
        assertEquals(pk, bill.getFormShowParameter().getCustomParam("mainbillpk"));
        assertEquals(pk, bill.getModel().getDataEntity().getPkValue());

        // The list read while the form is open shows calcstatus "wxjs" on row 1. After closing,
        // the reloaded list shows "xjs".
        operate("save", "tcept_income_book", BusinessDataServiceHelper.loadSingle(pk, "tcept_income_book"));
        assertEquals("wxjs", rows(desk, "billlistap").get(1).getString("calcstatus"));
        bill.close();
        assertEquals("xjs", rows(desk, "billlistap").get(1).getString("calcstatus"));

        // Once the desk is submitted, the same link opens the draft in VIEW.
        onProjectTab(desk, "pro_submit", 0);
        desk.selectTab("tabap", "schemedesk");
        desk.clickHyperlink("billlistap", "cbillno", 2);
        assertEquals("tcept_cost_adj_draft", desk.getShownForm().getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, desk.getShownForm().getFormShowParameter().getStatus());
    }

    @Test
    void deleteAsksThenDeletesTheSelectedDraftsAndClearsTheirNodes() {
        DynamicObject scheme = schemeWithDrafts("S1108", 2);
        FormView desk = FormView.open(DESK);
        desk.selectRows("billlistap", 0, 1);
        // Asks for confirmation first, quoting the number of selected rows (2). Cancel deletes
        // nothing.
        desk.click("sche_delete");
        assertEquals("confirm: 删除选中的2条记录后将无法恢复，确定要删除该记录吗？", desk.lastMessage());
        desk.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(QueryServiceHelper.exists("tcept_income_book", new QFilter("scheme", "=", scheme.getPkValue()).toArray()));

        desk.click("sche_delete");
        // Yes deletes both drafts and resets their nodes to createstatus "wbz" with billid 0.
        desk.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 操作成功。", desk.lastMessage());
        for (String bill : BILLS.subList(0, 2)) {
            assertFalse(QueryServiceHelper.exists(bill, new QFilter("scheme", "=", scheme.getPkValue()).toArray()));
        }
        assertEquals(Arrays.asList("wbz", "wbz"), column(desk, "billlistap", "createstatus").subList(0, 2));
        assertEquals(0L, rows(desk, "billlistap").get(0).getLong("billid"));
    }

    @Test
    void deleteRefusesNoSelectionAnEmptyFirstNodeAndSubmittedDrafts() {
        schemeWithDrafts("S1109", 7);
        auditedScheme("S1110", "S1110-0001");
        FormView desk = FormView.open(DESK);
        // No selection, a submitted draft and an empty node are each refused with a tip. The empty
        // node gets the same tip as no selection, and no confirmation is ever asked.
        desk.click("sche_delete");
        assertEquals("tip: 请重新选择一条单据。", desk.lastMessage());
        onProjectTab(desk, "pro_submit", 0);
        desk.selectTab("tabap", "schemedesk");
        desk.selectRows("billlistap", 0);
        desk.click("sche_delete");
        assertEquals("tip: 只能删除“暂存”的单据。", desk.lastMessage());
        desk.clickTreeNode("treeviewap", "S1110-0001");
        desk.selectRows("billlistap", 0);
        desk.click("sche_delete");
        assertEquals("tip: 请重新选择一条单据。", desk.lastMessage());
        assertFalse(desk.getMessages().stream().anyMatch(m -> m.startsWith("confirm")));
    }

    @Test
    void reFetchRunsOnOneDraftAndTellsWhenItsTypeCannot() {
        schemeWithDrafts("S1111", 7);
        FormView desk = FormView.open(DESK);
        // Two selected rows are refused. Row 5, the measure, refetches, after which row 6's
        // calcstatus reads "xjs". Row 0, the income book, cannot be refetched and gets the tip.
        desk.selectRows("billlistap", 5, 6);
        desk.click("recalcs");
        assertEquals("tip: 请选择一条单据。", desk.lastMessage());
        desk.selectRows("billlistap", 5);
        desk.click("recalcs");
        assertEquals("success: 重新取数成功。", desk.lastMessage());
        assertEquals("xjs", rows(desk, "billlistap").get(6).getString("calcstatus"));
        desk.selectRows("billlistap", 0);
        desk.click("recalcs");
        assertEquals("tip: 该底稿无法重新取数，请进入单据详细页面修改数据。", desk.lastMessage());
    }

    @Test
    void copyMakesANewVersionWithItsDeskNodesAndCopiedDrafts() {
        DynamicObject scheme = schemeWithDrafts("S1112", 7);
        FormView desk = FormView.open(DESK);
        // Copying the single desk appends version S1112-0002 to the scheme. It gives the new
        // version a desk row, "ybz" nodes in BILLS order, and copies of all seven drafts in status
        // A with that version.
        onProjectTab(desk, "pro_copy", 0);
        assertEquals("success: 操作成功。", desk.lastMessage());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "tcept_scheme");
        assertEquals("S1112-0002", stored.getDynamicObjectCollection("entryentity").get(1).getString("versioncode"));
        assertEquals(Arrays.asList("S1112-0001", "S1112-0002"), column(desk, "pro_billlistap", "billno"));
        assertEquals(Arrays.asList("A", "A", "A", "A", "A", "A", "A"), billStatuses("S1112-0002"));
        desk.selectTab("tabap", "schemedesk");
        desk.clickTreeNode("treeviewap", "S1112-0002");
        assertEquals(BILLS, column(desk, "billlistap", "billmetanumber"));
        assertTrue(column(desk, "billlistap", "createstatus").stream().allMatch("ybz"::equals));
        for (DynamicObject node : rows(desk, "billlistap")) {
            DynamicObject bill = QueryServiceHelper.queryOne(node.getString("billmetanumber"), "id,version",
                    new QFilter("id", "=", node.getLong("billid")).toArray());
            assertEquals("S1112-0002", bill.getString("version"));
        }
    }

    @Test
    void copyRefusesMoreThanOneDeskAndADeskWithANodeToRecalculate() {
        DynamicObject scheme = schemeWithDrafts("S1113", 7);
        auditedScheme("S1114", "S1114-0001", "S1114-0002");
        FormView desk = FormView.open(DESK);
        // Selecting two desk rows is refused. Saving another income book marks a node for
        // recalculation, so copying row 0 is then refused too. The three desk rows show nothing
        // was copied.
        onProjectTab(desk, "pro_copy", 1, 2);
        assertEquals("tip: 只能复制一条方案数据。", desk.lastMessage());
        operate("save", "tcept_income_book", newBill("tcept_income_book", scheme, "S1113-0001"));
        onProjectTab(desk, "pro_copy", 0);
        assertEquals("tip: 只能复制单据的“计算状态”为无需计算的方案。", desk.lastMessage());
        assertEquals(3, rows(desk, "pro_billlistap").size());
    }

    @Test
    void submitUnsubmitAuditAndUnauditMoveEveryDraftAndTheDesk() {
        schemeWithDrafts("S1115", 7);
        FormView desk = FormView.open(DESK);
        // Each step is an operation, the status expected after it on the desk row and on all seven
        // drafts, and its tip, where null means success. Refused steps keep the status. The run
        // goes A → B → A → B → C → A.
        String[][] steps = {{"pro_unsubmit", "A", "tip: 只有已提交的数据才能撤销。"}, {"pro_submit", "B", null},
                {"pro_unaudit", "B", "tip: 只有已审核的数据才能反审核。"}, {"pro_unsubmit", "A", null},
                {"pro_audit", "A", "tip: 只有已提交的数据才能审核。"}, {"pro_submit", "B", null},
                {"pro_audit", "C", null}, {"pro_submit", "C", "tip: 只有暂存的数据才能提交。"}, {"pro_unaudit", "A", null}};
        for (String[] step : steps) {
            onProjectTab(desk, step[0], 0);
            assertEquals(step[2] == null ? "success: 操作成功。" : step[2], desk.lastMessage(), step[0]);
            assertEquals(step[1], rows(desk, "pro_billlistap").get(0).getString("billstatus"), step[0]);
            assertTrue(billStatuses("S1115-0001").stream().allMatch(step[1]::equals), step[0]);
        }
        // The nodes' billstate ends as A to match the drafts.
        desk.selectTab("tabap", "schemedesk");
        assertTrue(column(desk, "billlistap", "billstate").stream().allMatch("A"::equals));
    }

    @Test
    void statusMovesNeedEveryNodeDraftedAndGoAllOrNothing() {
        schemeWithDrafts("S1116", 6);
        FormView desk = FormView.open(DESK);
        // Submit needs a selection and every node drafted. Only six are drafted at first.
        onProjectTab(desk, "pro_submit");
        assertEquals("tip: 请至少勾选一条数据。", desk.lastMessage());
        onProjectTab(desk, "pro_submit", 0);
        assertEquals("tip: 存在未编制的底稿，请检查。", desk.lastMessage());

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rows(desk, "pro_billlistap").get(0).getLong("scheme"), "tcept_scheme");
        // The seventh draft is saved and then deleted directly. The submit that follows fails with
        // an error, and neither the desk row nor any of the six drafts leaves status A, so a
        // failure moves nothing.
        DynamicObject last = newBill("tcept_liquida_calc", scheme, "S1116-0001");
        operate("save", "tcept_liquida_calc", last);
        DeleteServiceHelper.delete("tcept_liquida_calc", new QFilter("id", "=", last.getPkValue()).toArray());
        onProjectTab(desk, "pro_submit", 0);
        assertTrue(desk.lastMessage().startsWith("error: "));
        assertEquals("A", rows(desk, "pro_billlistap").get(0).getString("billstatus"));
        for (String bill : BILLS.subList(0, 6)) {
            assertEquals("A", QueryServiceHelper.queryOne(bill, "billstatus",
                    new QFilter("version", "=", "S1116-0001").toArray()).getString("billstatus"), bill);
        }
    }

    @Test
    void aDeskNumberLinkOpensItsSchemeReadOnly() {
        DynamicObject scheme = auditedScheme("S1117", "S1117-0001");
        FormView desk = FormView.open(DESK);
        desk.selectTab("tabap", "projectdesk");
        // The billno link opens the desk's scheme form in VIEW on that scheme.
        desk.clickHyperlink("pro_billlistap", "billno", 0);
        FormView shown = desk.getShownForm();
        assertEquals("tcept_scheme", shown.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, shown.getFormShowParameter().getStatus());
        assertEquals(scheme.getPkValue(), shown.getModel().getDataEntity().getPkValue());
        assertEquals("S1117", shown.getModel().getValue("number"));
    }
}
