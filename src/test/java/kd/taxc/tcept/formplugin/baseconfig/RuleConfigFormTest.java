/*
 * Drives the tcept_rule_config form through FormView: its defaults, how choosing an org or project
 * rebuilds the tax-state mapping rows, the range and date checks that roll a bad value back, rule
 * matching in RuleConfigService, the refusal of a second private rule on save, and the project
 * picker and list filters. newRule is public because SharingPlanFormTest creates its rules through
 * it. Every failed check is read from lastMessage as a prefixed string such as "error: ..." and a
 * refused operation returns null.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;
import kd.taxc.tcept.business.baseconfig.RuleConfigService;
import kd.taxc.tcept.common.dto.RulesDto;

public class RuleConfigFormTest extends HostTest {

    /** A new enabled rule of the given type for an org and project, not yet saved. */
    public static FormView newRule(String number, String type, long org, long project) {
        FormView view = FormView.open("tcept_rule_config");
        view.setValue("org", org);
        view.setValue("number", number);
        view.setValue("name", number);
        view.setValue("ruletype", type);
        // The project is set after the org because setting the org clears the project, and setting
        // the project is what builds the entryentitymap tax-state rows.
        view.setValue("project", project);
        return view;
    }

    /**
     * Reads one field from every row of the entry, in row order.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void aNewRuleDefaultsItsOrgAndItsFetchMethods() {
        // No values are set, so the org comes from the context org set in HostTest and the fetch
        // entry is seeded with three cost item rows and their fetch types.
        FormView view = FormView.open("tcept_rule_config");
        assertEquals(ORG, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(Arrays.asList("土地成本", "房地产开发成本", "房地产开发费用"), column(view, "entryentityfetch", "costitemname"));
        assertEquals(Arrays.asList("includingtax", "excludingtax", "excludingtax"), column(view, "entryentityfetch", "fetchtype"));
    }

    @Test
    void theProjectBuildsTheTaxStatesAndTheOrgClearsTheProject() {
        FormView view = newRule("R400", "private", ORG, PROJECT);
        List<String> states = Arrays.asList("normal_house", "un_normal_house", "un_house", "un_calc_state");
        assertEquals(states, column(view, "entryentitymap", "taxstate"));
        ComboEdit combo = view.getControl("taxstate");
        // The taxstate combo offers the same values as the mapping rows, in the same order.
        assertEquals(states, combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // Changing the org empties the project; choosing project 4002 then rebuilds the rows to
        // three states, so the rows depend on the project chosen.
        view.setValue("org", 1002L);
        assertNull(view.getModel().getValue("project"));
        view.setValue("project", 4002L);
        assertEquals(Arrays.asList("normal_house", "un_house", "un_calc_state"), column(view, "entryentitymap", "taxstate"));
    }

    @Test
    void aMinimumAboveItsMaximumOrAStartAfterItsEndIsRolledBack() {
        FormView view = newRule("R401", "private", ORG, PROJECT);
        // For each min/max pair on row 1 the maximum is set to 50 and then the minimum to 80; the
        // check rejects it and resets the minimum to zero.
        for (String[] pair : new String[][]{{"minarea", "maxarea"}, {"mintotalprice", "maxtotalprice"},
                {"minprice", "maxprice"}, {"minplotratio", "maxplotratio"}}) {
            view.setValue(pair[1], new BigDecimal("50"), 1);
            view.setValue(pair[0], new BigDecimal("80"), 1);
            assertEquals("error: 数值下限不能大于上限。", view.lastMessage());
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue(pair[0], 1)));
        }
        view.getMessages().clear();
        // A maximum of zero does not count as an upper bound: a minimum of 80 against it raises no
        // message.
        view.setValue("maxarea", BigDecimal.ZERO, 1);
        view.setValue("minarea", new BigDecimal("80"), 1);
        assertTrue(view.getMessages().isEmpty());
        // On row 0 the start is 2000 ms and the end 1000 ms; the earlier end is refused and set
        // back to null.
        view.setValue("signingstart", new Date(2000L), 0);
        view.setValue("signingend", new Date(1000L), 0);
        assertEquals("error: 日期起不能大于止。", view.lastMessage());
        assertNull(view.getModel().getValue("signingend", 0));
    }

    @Test
    void aPlotRatioOutsideARowsRangeDoesNotMatchIt() {
        FormView view = newRule("R407", "private", ORG, PROJECT);
        // Row 0 is limited to sale state 16301L, selfholdstate "0" and a maximum plot ratio of 2.
        view.setValue("salestate", new Object[]{16301L}, 0);
        view.setValue("selfholdstate", "0", 0);
        view.setValue("maxplotratio", new BigDecimal("2"), 0);
        RuleConfigService service = new RuleConfigService();
        List<RulesDto> rules = service.loadRuleConfig(view.getModel().getDataEntity());
        BigDecimal ten = BigDecimal.TEN;
        // Only the last argument differs: 1 lies within row 0's maximum of 2 and matches
        // normal_house, while 3 exceeds it and matches nothing.
        assertEquals(Arrays.asList("normal_house"), service.getSaleStateByRuleConfig(16301L, "0", null, rules, ten, ten, ten, BigDecimal.ONE));
        assertEquals(Arrays.asList(), service.getSaleStateByRuleConfig(16301L, "0", null, rules, ten, ten, ten, new BigDecimal("3")));
    }

    @Test
    void aSecondPrivateRuleForTheSameOrgAndProjectIsRefused() {
        // A second private rule for the same org and project is refused, a public one is still
        // allowed, and only one private rule ends up in the store.
        assertTrue(newRule("R402", "private", ORG, PROJECT).invokeOperation("save").isSuccess());
        FormView second = newRule("R403", "private", ORG, PROJECT);
        assertNull(second.invokeOperation("save"));
        assertEquals("error: 当前房地产项目已经存在“自用规则”，不得重复新增。", second.lastMessage());
        assertTrue(newRule("R404", "public", ORG, PROJECT).invokeOperation("save").isSuccess());
        assertEquals(1, QueryServiceHelper.query("tcept_rule_config", "id", new QFilter("ruletype", "=", "private").toArray()).size());
    }

    @Test
    void aNewRuleWithoutAProjectTakesARowBeforeTheDuplicateCheck() {
        FormView view = FormView.open("tcept_rule_config");
        view.setValue("name", "R410");
        // The form has no project, and newentry still adds one mapping row.
        view.invokeOperation("newentry");
        assertEquals(1, view.getModel().getEntryRowCount("entryentitymap"));
    }

    @Test
    void theProjectPickerOffersTheOrgsAuditedEnabledProjectsOfGroup001() {
        FormView view = FormView.open("tcept_rule_config");
        // With org 14001 the project picker offers 14102 and 14103, and its first tree filter
        // carries the value "001".
        view.setValue("org", 14001L);
        BeforeF7SelectEvent event = view.openPicker("project", -1);
        assertEquals(Arrays.asList(14102L, 14103L), FormView.pickerChoices(event));
        assertEquals("001", ((ListShowParameter) event.getFormShowParameter()).getTreeFilterParameter().getQFilters().get(0).getValue());
    }

    @Test
    void theListTrimsItsQuickFiltersByHowItWasOpenedAndSortsByLastChange() throws InterruptedException {
        newRule("R405", "public", ORG, PROJECT).invokeOperation("save");
        // The pause gives the two saves different change times so the list, sorted by last change,
        // shows R406 above R405.
        Thread.sleep(5);
        newRule("R406", "public", ORG, PROJECT).invokeOperation("save");
        FormView list = FormView.openList("tcept_rule_config");
        assertEquals(Arrays.asList("org.name", "project.name"), names(list.getFilterPanel().getFastFilterColumns()));
        assertEquals(Arrays.asList("R406", "R405"), ((BillList) list.getControl("billlistap")).getRows().stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        FormView plan = FormView.open("tcept_sharingplan");
        plan.click("labelcreate");
        // Opened as the rule picker of a sharing plan card, the same list offers name and number
        // as quick filters instead of org.name and project.name.
        FormView picker = FormView.open(plan.openPicker("rule", 0).getFormShowParameter());
        assertEquals(Arrays.asList("name", "number"), names(picker.getFilterPanel().getFastFilterColumns()));
    }

    private static List<String> names(List<FilterColumn> columns) {
        return columns.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }
}
