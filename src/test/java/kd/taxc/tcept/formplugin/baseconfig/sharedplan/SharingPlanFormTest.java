/*
 * Drives the tcept_sharingplan form, which lists every stored tcept_proj_sharplan plan as a card
 * row in planentity and edits the selected card through header fields and the ruleentity,
 * orgentity and projectentity entries. Header edits are copied onto the card at once, and leaving
 * a card or the form with unsaved edits raises a confirm the test answers with answerConfirm. rule
 * creates rules through RuleConfigFormTest.newRule, plan fills a new card step by step, and
 * threePlans seeds three saved plans that share one audited rule. Tests cover loading, adding, the
 * order of save checks, deleting, search, unsaved-change prompts, changing the create org,
 * removing a share org and how each picker is narrowed.
 */
package kd.taxc.tcept.formplugin.baseconfig.sharedplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;
import kd.taxc.tcept.formplugin.baseconfig.RuleConfigFormTest;

class SharingPlanFormTest extends HostTest {
    private static final String FORM = "tcept_sharingplan";
    /**
     * Compared exactly, including the CR LF between its two sentences.
     */
    private static final String CHANGED = "confirm: 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。";

    /** A saved rule, audited when asked. */
    private static long rule(String number, String type, long org, long project, boolean audit) {
        // The id is read from the form's data entity after the save; an unaudited rule is not
        // offered by the rule picker, as R427 shows in thePickersAreNarrowed.
        FormView view = RuleConfigFormTest.newRule(number, type, org, project);
        view.invokeOperation("save");
        if (audit) {
            view.invokeOperation("audit");
        }
        return view.getModel().getDataEntity().getLong("id");
    }

    /** A new plan card with its rule, one share org and the projects, not yet saved. */
    private static FormView plan(FormView view, String name, long rule, long org, long... projects) {
        // labelcreate gives the card a number, the default create org and one empty rule row and
        // one empty org row, so rule and org are chosen on row 0; there is no default project row,
        // so each project is first added by projectadd and then chosen at index i.
        view.click("labelcreate");
        view.setValue("name", name);
        view.choose("rule", 0, rule);
        view.choose("org", 0, org);
        for (int i = 0; i < projects.length; i++) {
            view.invokeOperation("projectadd");
            view.choose("project", i, projects[i]);
        }
        return view;
    }

    /** Three saved plans named 华东甲, 华东乙, 华南丙, in number order. */
    private static void threePlans() {
        // One audited public rule serves all three plans; they differ in share org and project.
        long rule = rule("R420", "public", ORG, PROJECT, true);
        plan(FormView.open(FORM), "华东甲", rule, ORG, PROJECT).invokeOperation("save");
        plan(FormView.open(FORM), "华东乙", rule, 14001L, 14101L).invokeOperation("save");
        plan(FormView.open(FORM), "华南丙", rule, 14001L, 14102L).invokeOperation("save");
    }

    private static List<String> cards(FormView view, String field) {
        return view.getModel().getEntryEntity("planentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static int selected(FormView view) {
        // Index of the first selected card row in the planentity grid.
        return ((kd.bos.form.control.EntryGrid) view.getControl("planentity")).getSelectRows()[0];
    }

    private static long id(FormView view, String field) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(field);
        // 0 stands for an empty base data field.
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    void theFormLoadsEveryPlanAsACardAndShowsTheSelectedOne() {
        // Plans saved through other forms reach an open form only after refresh; until then it
        // shows flexnodata and hides planentity.
        FormView empty = FormView.open(FORM);
        assertTrue(empty.isVisible("flexnodata"));
        assertFalse(empty.isVisible("planentity"));
        threePlans();
        empty.click("refresh");
        assertEquals(3, empty.getModel().getEntryRowCount("planentity"));
        FormView view = FormView.open(FORM);
        assertEquals(Arrays.asList("华东甲", "华东乙", "华南丙"), cards(view, "carname"));
        assertFalse(view.isVisible("flexnodata"));
        // The first card is shown in the header on open; selecting card 1 loads its number and
        // project rows.
        assertEquals("华东甲", view.getModel().getValue("name"));
        assertEquals(PROJECT, view.getModel().getEntryEntity("projectentity").get(0).getLong("project.id"));
        view.selectRows("planentity", 1);
        assertEquals(cards(view, "carnumber").get(1), view.getModel().getValue("number"));
        assertEquals(14101L, view.getModel().getEntryEntity("projectentity").get(0).getLong("project.id"));
        assertEquals(ORG, id(view, "createorg"));
        // For a stored plan the create org is shown but cannot be edited.
        assertFalse(view.isEnabled("createorg"));
    }

    @Test
    void addingAPlanGivesItANumberTheDefaultOrgAndOneEmptyRuleAndOrgRow() {
        FormView view = FormView.open(FORM);
        view.click("labelcreate");
        String number = (String) view.getModel().getValue("number");
        // A new number is GXFA followed by six digits and differs from the number of the plan
        // saved just before.
        assertTrue(number.matches("GXFA\\d{6}"));
        assertEquals(Collections.singletonList(number), cards(view, "carnumber"));
        assertEquals(ORG, id(view, "createorg"));
        assertNull(view.getModel().getEntryEntity("ruleentity").get(0).get("rule"));
        assertNull(view.getModel().getEntryEntity("orgentity").get(0).get("org"));
        // ruleadd starts disabled while the default rule row is present; headerEdits shows it
        // enabled once the rule rows are cleared.
        assertFalse(view.isEnabled("ruleadd"));
        plan(view, "甲", rule("R421", "public", ORG, PROJECT, true), ORG, PROJECT);
        view.invokeOperation("save");
        view.click("labelcreate");
        assertFalse(number.equals(view.getModel().getValue("number")));
    }

    @Test
    void savingAPlanChecksItsRowsAndStoresAGoodPlanAuditedAndEnabled() {
        long rule = rule("R422", "public", ORG, PROJECT, true);
        rule("R423", "private", 14001L, 14103L, false);
        FormView view = FormView.open(FORM);
        // Each step adds one more change and save must still fail with the next message, so the
        // table fixes the order of the save checks; an empty step saves before any card exists,
        // and a numeric step chooses that project id on row 0. R423, a private rule on 14103,
        // makes that project fail, and 4002 fails the next check.
        String[][] steps = {
                {"", "请先新增数据。"},
                {"labelcreate", "共享规则范围的编码不能为空，请填写。"},
                {"rule", "“共享规则范围”中的“项目规则”只能有一条，请删行。"},
                {"ruledel", "规则配置有误，被共享的范围“组织”或“房地产项目”为空，请至少选择一个被共享的“组织”和“房地产项目”。"},
                {"projectadd", "共享组织范围的编码不能为空，请填写。"},
                {"org", "共享项目范围的编码不能为空，请填写。"},
                {"14103", "东一小区项目已经存在项目规则配置数据，请勿重复分配规则。"},
                {"4002", "存在被共享规则的“税务清算业态分类”方法和被共享的范围“税务清算业态分类”方法不一致，请重新选择被共享的范围。"}};
        for (String[] step : steps) {
            if ("labelcreate".equals(step[0])) {
                view.click("labelcreate");
            } else if ("rule".equals(step[0])) {
                view.choose("rule", 0, rule);
                view.invokeOperation("ruleadd");
                view.choose("rule", 1, rule);
            } else if ("ruledel".equals(step[0])) {
                view.selectRows("ruleentity", 1);
                view.invokeOperation("ruledel");
            } else if ("projectadd".equals(step[0])) {
                view.invokeOperation("projectadd");
            } else if ("org".equals(step[0])) {
                view.choose("org", 0, 14001L);
            } else if (!step[0].isEmpty()) {
                view.choose("project", 0, Long.parseLong(step[0]));
            }
            // A refused save returns null.
            assertNull(view.invokeOperation("save"));
            assertEquals("error: " + step[1], view.lastMessage());
        }
        // Project 14102 passes every check; the plan is stored with status C, enable "1", create
        // org ORG, the context user as creator, and the selected card takes the stored id and
        // number.
        view.choose("project", 0, 14102L);
        view.setValue("name", "东一共享");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("success: 保存成功"));
        DynamicObject stored = QueryServiceHelper.queryOne("tcept_proj_sharplan", "id,number,status,enable,createorg,creator",
                new QFilter("name", "=", "东一共享").toArray());
        assertEquals(Arrays.asList("C", "1", ORG, USER), Arrays.asList(stored.getString("status"), stored.getString("enable"),
                stored.getLong("createorg"), stored.getLong("creator")));
        assertEquals(stored.getString("number"), view.getModel().getValue("number"));
        assertEquals(stored.getLong("id"), view.getModel().getEntryEntity("planentity").get(selected(view)).getLong("id"));

        // A second plan sharing the same rule to 14102 is refused once the first plan covers that
        // project.
        FormView other = plan(FormView.open(FORM), "另一方案", rule, 14001L, 14102L);
        assertNull(other.invokeOperation("save"));
        assertEquals("error: 东一花园项目已经存在项目规则配置数据，请勿重复分配规则。", other.lastMessage());
    }

    @Test
    void deletingAPlanRemovesItAndSelectsTheNextCard() {
        threePlans();
        FormView view = FormView.open(FORM);
        // Deleting the middle card leaves the next card at index 1 and selects it.
        view.selectRows("planentity", 1);
        view.click("plandel");
        assertEquals(Arrays.asList("华东甲", "华南丙"), cards(view, "carname"));
        assertEquals(1, selected(view));
        assertEquals("华南丙", view.getModel().getValue("name"));
        assertFalse(QueryServiceHelper.exists("tcept_proj_sharplan", new QFilter("name", "=", "华东乙").toArray()));
    }

    @Test
    void searchingStepsThroughMatchingCardsAndListsSuggestions() {
        threePlans();
        FormView view = FormView.open(FORM);
        // From card 2 the first search for the term lands on card 0 and the next on card 1; a
        // third has no further match and gives the last-row tip. A card number finds its own card,
        // and searchList returns matching names or the number.
        view.selectRows("planentity", 2);
        view.search("searchap", "华东");
        assertEquals(0, selected(view));
        view.search("searchap", "华东");
        assertEquals("华东乙", view.getModel().getValue("name"));
        view.search("searchap", "华东");
        assertEquals("tip: 已搜索到最后一行。", view.lastMessage());
        String third = cards(view, "carnumber").get(2);
        view.search("searchap", third);
        assertEquals(2, selected(view));
        assertEquals(Arrays.asList("华东甲", "华东乙"), view.searchList("searchap", "华东"));
        assertEquals(Collections.singletonList(third), view.searchList("searchap", third));
    }

    @Test
    void switchingCardsOrClosingWithUnsavedEditsAsksFirst() {
        threePlans();
        FormView view = FormView.open(FORM);
        // The card name follows the header edit at once; answering No keeps card 0 with the edit,
        // Yes drops the edit, restores the card name and loads card 1.
        view.setValue("name", "改名");
        assertEquals("改名", cards(view, "carname").get(0));
        view.selectRows("planentity", 1);
        assertEquals(CHANGED, view.lastMessage());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(0, selected(view));
        assertEquals("改名", view.getModel().getValue("name"));
        view.selectRows("planentity", 1);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("华东甲", cards(view, "carname").get(0));
        assertEquals("华东乙", view.getModel().getValue("name"));

        view.setValue("name", "又改");
        // Closing asks the same question: No keeps the form open, Yes closes it without saving.
        view.click("bar_close");
        assertEquals(CHANGED, view.lastMessage());
        view.answerConfirm(MessageBoxResult.No);
        assertFalse(view.isClosed());
        view.click("bar_close");
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void closingAfterAddingOnlyAProjectAsksFirst() {
        threePlans();
        FormView view = FormView.open(FORM);
        // A project row added on its own also counts as an unsaved change.
        view.invokeOperation("projectadd");
        view.choose("project", 1, 4003L);
        view.click("bar_close");
        assertEquals(CHANGED, view.lastMessage());
        assertFalse(view.isClosed());
    }

    @Test
    void headerEditsGoToTheCardAndChangingTheCreateOrgAsksFirst() {
        // A card with share org 14001 and no projects; changing its create org asks first. Cancel
        // restores ORG on both the header and the card's carcreateorg and keeps the rule row,
        // while Yes sets 1002 and empties both rule and org rows.
        FormView view = plan(FormView.open(FORM), "甲", rule("R424", "public", ORG, PROJECT, true), 14001L);
        assertEquals("甲", cards(view, "carname").get(0));
        view.setValue("createorg", 1002L);
        assertEquals("confirm: 修改“创建组织”将清空共享规则及共享组织，您确定要修改吗？", view.lastMessage());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(ORG, id(view, "createorg"));
        assertEquals(ORG, view.getModel().getEntryEntity("planentity").get(0).getLong("carcreateorg.id"));
        assertEquals(1, view.getModel().getEntryRowCount("ruleentity"));
        view.setValue("createorg", 1002L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1002L, id(view, "createorg"));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(view.getModel().getEntryRowCount("ruleentity"),
                view.getModel().getEntryRowCount("orgentity")));
        assertTrue(view.isEnabled("ruleadd"));
    }

    @Test
    void removingAShareOrgAlsoRemovesItsProjects() {
        // Share org ORG with projects 4003, 14101 and 14102; adding org 14001 and then deleting it
        // also removes 14101 and 14102, leaving only 4003.
        FormView view = plan(FormView.open(FORM), "甲", rule("R425", "public", ORG, PROJECT, true), ORG, 4003L, 14101L, 14102L);
        view.invokeOperation("orgadd");
        view.choose("org", 1, 14001L);
        view.selectRows("orgentity", 1);
        view.invokeOperation("orgdel");
        assertEquals(Collections.singletonList(4003L), view.getModel().getEntryEntity("projectentity").stream()
                .map(r -> r.getLong("project.id")).collect(Collectors.toList()));
    }

    @Test
    void thePickersAreNarrowed() {
        FormView view = FormView.open(FORM);
        // With no create org the org picker is cancelled with a tip, and the project picker gives
        // its tip until a rule is chosen.
        assertTrue(view.openPicker("org", -1).isCancel());
        assertEquals("tip: 请先选择创建组织。", view.lastMessage());
        long rule = rule("R426", "public", ORG, PROJECT, true);
        rule("R427", "public", ORG, PROJECT, false);
        rule("R428", "private", ORG, 4003L, true);
        rule("R429", "public", 1002L, 4002L, true);
        rule("R430", "private", 14001L, 14101L, true);
        view.click("labelcreate");
        List<Long> createOrgs = FormView.pickerChoices(view.openPicker("createorg", -1));
        assertTrue(createOrgs.containsAll(Arrays.asList(ORG, 1002L, 14001L)) && !createOrgs.contains(1003L));
        assertEquals(Arrays.asList(ORG, 14001L), FormView.pickerChoices(view.openPicker("org", 0)));
        view.openPicker("project", -1);
        assertEquals("tip: 请先填写共享规则范围中的规则。", view.lastMessage());
        // Of rules R426 to R430 only R426 is offered; once it fills row 0, row 1 is offered
        // nothing, so a rule can't be chosen twice.
        BeforeF7SelectEvent rules = view.openPicker("rule", 0);
        assertEquals(Collections.singletonList(rule), FormView.pickerChoices(rules));
        assertEquals("共享规则范围", rules.getFormShowParameter().getCaption());
        view.choose("rule", 0, rule);
        view.invokeOperation("ruleadd");
        assertEquals(Collections.emptyList(), FormView.pickerChoices(view.openPicker("rule", 1)));
        view.choose("org", 0, 14001L);
        // With share org 14001 the project picker offers only 14102 and passes a fixed focusNodeId
        // custom parameter.
        BeforeF7SelectEvent projects = view.openPicker("project", -1);
        assertEquals(Collections.singletonList(14102L), FormView.pickerChoices(projects));
        assertEquals("1888314377338207232", projects.getFormShowParameter().getCustomParam("focusNodeId"));
    }
}
