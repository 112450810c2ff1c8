/*
 * Checks that auditing a scheme builds its ledger: one tcept_project_desk row and one
 * tcept_desk_bill_record node per bill type, and that saving, deleting and moving bills through
 * their statuses update those nodes. Each test audits its own scheme under a distinct number and
 * filters every query by that scheme's pk, so tests don't see each other's rows. The nodes and
 * node helpers read the rows back from the store after each operation, so assertions check what
 * was persisted, not the in-memory bill objects.
 */
package kd.taxc.tcept.business.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcept.HostTest;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;

class DeskLedgerTest extends HostTest {

    /**
     * Orders the nodes by controlseq ascending, so list order is the ledger's control sequence;
     * rows carry only the selected fields.
     */
    private static DynamicObjectCollection nodes(DynamicObject scheme) {
        return QueryServiceHelper.query("tcept_desk_bill_record",
                "billmetanumber,controlseq,createstatus,calcstatus,billid,cbillno,billstate,billmodifier,version",
                new QFilter("scheme", "=", scheme.getPkValue()).toArray(), "controlseq asc");
    }

    /**
     * findFirst().get() throws NoSuchElementException when the scheme has no node for that bill
     * type, so a missing node fails the test rather than yielding null.
     */
    private static DynamicObject node(DynamicObject scheme, String bill) {
        return nodes(scheme).stream().filter(n -> bill.equals(n.getString("billmetanumber"))).findFirst().get();
    }

    @Test
    void auditingASchemeCreatesOneDeskAndOneNodePerBillTypeOnce() {
        DynamicObject scheme = auditedScheme("S100", "S100-0001");
        // Reloaded so the second audit runs on a fresh copy already in status C; it must still
        // succeed and must not build a second desk, which the count of 1 below checks.
        DynamicObject more = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "tcept_scheme");
        assertEquals("C", more.getString("status"));
        assertTrue(operate("audit", "tcept_scheme", more).isSuccess());

        DynamicObjectCollection desks = QueryServiceHelper.query("tcept_project_desk", "billno,billstatus,org,project",
                new QFilter("scheme", "=", scheme.getPkValue()).toArray());
        assertEquals(1, desks.size());
        // With one version on the scheme, the desk's billno is that version code and its
        // billstatus starts at A.
        assertEquals("S100-0001", desks.get(0).getString("billno"));
        assertEquals("A", desks.get(0).getString("billstatus"));
        assertEquals(ORG, desks.get(0).getLong("org"));
        List<String> order = nodes(scheme).stream().map(n -> n.getString("billmetanumber")).collect(Collectors.toList());
        // Seven bill types in controlseq order; any change to the ledger's node sequence must be
        // mirrored here and in the count checked by SchemeFormTest.
        assertEquals(java.util.Arrays.asList("tcept_income_book", "tcept_inco_adj_draft", "tcept_cost_adj_draft",
                "tcept_cost_split_draft", "tcept_qita_draft_bill", "tcept_pre_land_measure", "tcept_liquida_calc"), order);
        // Every node starts at createstatus wbz, the same value a deleted bill's node returns to
        // below.
        assertTrue(nodes(scheme).stream().allMatch(n -> "wbz".equals(n.getString("createstatus"))));
    }

    @Test
    void savingABillFillsItsNodeAndFlagsLaterNodesThatHaveABill() {
        DynamicObject scheme = auditedScheme("S101", "S101-0001");
        // The cost adjustment draft is saved before the income book so that, when the income book
        // (the first node) is saved, a later node already holds a bill and is flagged xjs, while
        // the later inco_adj_draft node with no bill stays wbz.
        DynamicObject cost = newBill("tcept_cost_adj_draft", scheme, "S101-0001");
        assertTrue(operate("save", "tcept_cost_adj_draft", cost).isSuccess());
        DynamicObject book = newBill("tcept_income_book", scheme, "S101-0001");
        assertTrue(operate("save", "tcept_income_book", book).isSuccess());

        // The node copies the bill's id and generated billno, billstate A, createstatus ybz,
        // calcstatus wxjs, and the context user set in HostTest as billmodifier.
        DynamicObject bookNode = node(scheme, "tcept_income_book");
        assertEquals(book.getLong("id"), bookNode.getLong("billid"));
        assertEquals(book.getString("billno"), bookNode.getString("cbillno"));
        assertFalse(bookNode.getString("cbillno").isEmpty());
        assertEquals("A", bookNode.getString("billstate"));
        assertEquals("ybz", bookNode.getString("createstatus"));
        assertEquals("wxjs", bookNode.getString("calcstatus"));
        assertEquals(USER, bookNode.getLong("billmodifier"));
        assertEquals("xjs", node(scheme, "tcept_cost_adj_draft").getString("calcstatus"));
        assertEquals("wbz", node(scheme, "tcept_inco_adj_draft").getString("createstatus"));
    }

    @Test
    void aBillOfAVersionWithoutNodeChangesNoNode() {
        DynamicObject scheme = auditedScheme("S102", "S102-0001");
        // S102-0009 is not a version of the scheme, so no node matches the bill and every node
        // keeps billid 0.
        DynamicObject book = newBill("tcept_income_book", scheme, "S102-0009");
        assertTrue(operate("save", "tcept_income_book", book).isSuccess());
        assertTrue(nodes(scheme).stream().allMatch(n -> n.getLong("billid") == 0L));
    }

    @Test
    void deletingABillClearsItsNodeAndItsManualAdjustments() {
        DynamicObject scheme = auditedScheme("S103", "S103-0001");
        DynamicObject split = newBill("tcept_cost_split_draft", scheme, "S103-0001");
        operate("save", "tcept_cost_split_draft", split);
        // An adjustment record points at the split bill through its entry table name in biztable
        // and the bill id in bizid; deleting the bill must remove this record too.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tcept_adj_record");
        record.set("biztable", "tcept_cost_split_draft_entryentity2");
        record.set("bizid", split.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{record});
        assertEquals("ybz", node(scheme, "tcept_cost_split_draft").getString("createstatus"));

        assertTrue(operate("delete", "tcept_cost_split_draft", split).isSuccess());
        DynamicObject cleared = node(scheme, "tcept_cost_split_draft");
        assertEquals("wbz", cleared.getString("createstatus"));
        assertEquals(0L, cleared.getLong("billid"));
        assertFalse(QueryServiceHelper.exists("tcept_adj_record", record.getPkValue()));
        assertFalse(QueryServiceHelper.exists("tcept_cost_split_draft", split.getPkValue()));
    }

    @Test
    void deskServiceMovesTheBillStatusAndDeletesThroughTheOperation() {
        DynamicObject scheme = auditedScheme("S104", "S104-0001");
        DynamicObject book = newBill("tcept_income_book", scheme, "S104-0001");
        operate("save", "tcept_income_book", book);
        IDeskMeasureService service = new DeskService().getBillService("tcept_income_book");
        Long pk = book.getLong("id");
        // Each pair is an operation and the billstatus expected afterwards, starting from the
        // saved bill in A: submit B, unsubmit A, submit B, audit C, unaudit A.
        String[][] steps = {{"submit", "B"}, {"unsubmit", "A"}, {"submit", "B"}, {"audit", "C"}, {"unaudit", "A"}};
        for (String[] step : steps) {
            // Any step name other than submit, unsubmit or audit falls through to unaudit.
            Map<String, Object> result = step[0].equals("submit") ? service.submit(pk) : step[0].equals("unsubmit")
                    ? service.unsubmit(pk) : step[0].equals("audit") ? service.audit(pk) : service.unaudit(pk);
            assertEquals(Boolean.TRUE, result.get("success"), step[0]);
            assertEquals("000000", result.get("code"));
            assertEquals(step[1], BusinessDataServiceHelper.loadSingle(pk, "tcept_income_book").getString("billstatus"));
        }

        // delete resets the node to wbz just as the delete operation does, and a later submit on
        // the removed pk reports success FALSE instead of throwing.
        assertEquals(Boolean.TRUE, service.delete(pk).get("success"));
        assertFalse(QueryServiceHelper.exists("tcept_income_book", pk));
        assertEquals("wbz", node(scheme, "tcept_income_book").getString("createstatus"));
        assertEquals(Boolean.FALSE, service.submit(pk).get("success"));
    }
}
