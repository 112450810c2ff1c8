/*
 * Drives the tcept_scheme form: the app home page, the default org, automatic numbering of version
 * rows, the refusal to delete versions the ledger uses, the same-clearing-of-cost check, the
 * pickers, copying, list order and ledger creation on audit. newScheme sets the project but leaves
 * the org to the form's default, and each test reads the version rows through versions.
 */
package kd.taxc.tcept.formplugin.baseconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Example;
import kd.bos.stub.FormView;
import kd.taxc.tcept.HostTest;

class SchemeFormTest extends HostTest {

    private static FormView newScheme(String number) {
        FormView view = FormView.open("tcept_scheme");
        view.setValue("number", number);
        view.setValue("name", number);
        view.setValue("project", PROJECT);
        return view;
    }

    private static DynamicObjectCollection versions(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void theAppHomeOpensWithItsPlugInAndTheExamplePrintsIt() {
        // Example.show renders the form as text beginning with its caption, form number and the
        // simple names of its plug-ins.
        FormView home = FormView.open("tcept_apphome");
        assertEquals("TceptAppHomePlugin", home.getPlugins().get(0).getClass().getSimpleName());
        assertTrue(Example.show(home).startsWith("== 土地增值税测算 (tcept_apphome)\nplug-ins: TceptAppHomePlugin"));
    }

    @Test
    void aNewSchemeDefaultsItsOrgToAPermittedTaxpayer() {
        // Even with the context org at 1003 the form defaults to ORG; after a refresh flagged by
        // the isChangingMainOrg context variable the org is left empty. The finally block restores
        // ORG so later tests keep the context HostTest set.
        assertEquals(ORG, ((DynamicObject) FormView.open("tcept_scheme").getModel().getValue("org")).getLong("id"));
        RequestContext.get().setOrgId(1003L);
        try {
            FormView view = FormView.open("tcept_scheme");
            assertEquals(ORG, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
            view.getModel().putContextVariable("isChangingMainOrg", "true");
            view.invokeOperation("refresh");
            assertNull(view.getModel().getValue("org"));
        } finally {
            RequestContext.get().setOrgId(ORG);
        }
    }

    @Test
    void savingANewSchemeWithoutVersionsAddsTheFirstAndNewRowsAreNumbered() {
        FormView view = newScheme("S300");
        // Saving with no version rows adds "<number>-0001" named V1, and each newentry appends the
        // next four-digit sequence, so the third row is S300-0003 named V3; only the first version
        // is in the store, since the later rows were never saved.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("S300-0001", versions(view).get(0).getString("versioncode"));
        assertEquals("V1", versions(view).get(0).getString("versionname"));
        view.invokeOperation("newentry");
        view.invokeOperation("newentry");
        assertEquals(Arrays.asList("S300-0001", "S300-0002", "S300-0003"),
                versions(view).stream().map(r -> r.getString("versioncode")).collect(Collectors.toList()));
        assertEquals("V3", versions(view).get(2).getString("versionname"));
        DynamicObject stored = QueryServiceHelper.queryOne("tcept_scheme", "entryentity.versioncode code",
                new QFilter("number", "=", "S300").toArray());
        assertEquals("S300-0001", stored.getString("code"));
    }

    @Test
    void versionsUsedByTheLedgerCannotBeDeleted() {
        FormView view = newScheme("S301");
        // S301-0001 is saved, S301-0002 is added and saved, audit builds the ledger, then an
        // unsaved S301-0003 is added.
        view.invokeOperation("save");
        view.invokeOperation("newentry");
        view.invokeOperation("save");
        view.invokeOperation("audit");
        view.invokeOperation("newentry");
        view.selectRows("entryentity", 0, 2);
        // Deleting rows 0 and 2 together gives a tip naming S301-0001 and removes neither row;
        // deleting row 2 alone succeeds.
        view.invokeOperation("deleteentry");
        assertEquals("tip: 版本号:【S301-0001】已经被引用，不允许删除。", view.lastMessage());
        assertEquals(3, versions(view).size());
        view.selectRows("entryentity", 2);
        view.invokeOperation("deleteentry");
        assertEquals(2, versions(view).size());
    }

    @Test
    void sameClearingOfOldCostIsRefusedWhenThePeriodsDiffer() {
        FormView view = newScheme("S302");
        // Clearing period 03 differs from the project's cost period, so choosing sameclearofcost 1
        // gives the error and resets the field to null; auditedScheme in HostTest uses 02, which
        // passes.
        view.setValue("clearperiod", "03");
        view.setValue("sameclearofcost", "1");
        assertEquals("error: 本方案的“清算分期”和“房地产项目-成本分期”不一致，不可选择“是”。", view.lastMessage());
        assertNull(view.getModel().getValue("sameclearofcost"));

        // Between beginInit and endInit the value is set without the field check, so the save
        // check alone must refuse it; nothing is stored until the period is 02.
        view.getModel().beginInit();
        view.getModel().setValue("sameclearofcost", "1");
        view.getModel().endInit();
        assertNull(view.invokeOperation("save"));
        assertTrue(!QueryServiceHelper.exists("tcept_scheme", new QFilter("number", "=", "S302").toArray()));
        view.setValue("clearperiod", "02");
        view.setValue("sameclearofcost", "1");
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void theProjectPickerOffersTheOrgsAuditedEnabledProjectsOfGroup001() {
        FormView view = FormView.open("tcept_scheme");
        BeforeF7SelectEvent project = view.openPicker("project", -1);
        assertEquals(Collections.singletonList(PROJECT), FormView.pickerChoices(project));
        assertEquals("001", ((ListShowParameter) project.getFormShowParameter()).getTreeFilterParameter().getQFilters().get(0).getValue());
        view.invokeOperation("newentry");
        // The income and cost source version pickers on row 0 each carry their caption and a fixed
        // id as the first tree filter value.
        for (String[] picker : new String[][]{{"incomever", "收入数据源版本"}, {"costver", "成本数据源版本"}}) {
            BeforeF7SelectEvent event = view.openPicker(picker[0], 0);
            assertEquals(picker[1], event.getFormShowParameter().getCaption());
            List<QFilter> tree = ((ListShowParameter) event.getFormShowParameter()).getTreeFilterParameter().getQFilters();
            assertEquals(1910236729319735296L, tree.get(0).getValue());
        }
    }

    @Test
    void copyingAnAuditedSchemeClearsItsVersionsAndStartsInStatusA() {
        FormView view = newScheme("S303");
        view.invokeOperation("save");
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        // bar_copy opens a new form: it keeps the number S303, restarts in status A and has no
        // version rows.
        view.click("bar_copy");
        FormView copy = view.getShownForm();
        assertEquals("S303 A", copy.getModel().getValue("number") + " " + copy.getModel().getValue("status"));
        assertEquals(0, versions(copy).size());
    }

    @Test
    void theSchemeListSortsByNumberHighestFirstAndShowsSavedSchemesInStatusA() {
        newScheme("S305").invokeOperation("save");
        newScheme("S304").invokeOperation("save");
        BillList list = FormView.openList("tcept_scheme").getControl("billlistap");
        // S305 is saved before S304 yet listed first, so the list orders by number descending; the
        // prefix filter keeps only this test's schemes.
        assertEquals(Arrays.asList("S305 A", "S304 A"), list.getRows().stream().map(r -> r.getString("number") + " " + r.getString("status"))
                .filter(n -> n.startsWith("S30")).collect(Collectors.toList()));
    }

    @Test
    void auditingFromTheFormCreatesTheLedger() {
        FormView view = newScheme("S306");
        view.invokeOperation("save");
        // Audit succeeds straight after save without a submit, and builds seven nodes for version
        // S306-0001, the same seven bill types DeskLedgerTest lists.
        assertTrue(view.invokeOperation("audit").isSuccess());
        assertEquals(7, QueryServiceHelper.query("tcept_desk_bill_record", "id",
                new QFilter("version", "=", "S306-0001").toArray()).size());
    }
}
