/*
 * Saves bills through the operation service and checks what save validation refuses and what it
 * lets through. Each test builds a scheme with auditedScheme and bills on it with newBill, both
 * inherited from HostTest, then runs save and reads the success flag and the first error message.
 * The tests cover three cases. The first is a second bill for one version number, in each of three
 * entities. The second is reclassification rows, whose two amount columns must each total zero.
 * The third is a deemed sales cost row, saved alone and then in a batch of two.
 */
package kd.taxc.tcept.opplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcept.HostTest;

class DraftSaveValidatorTest extends HostTest {

    /**
     * Reads only the first message, so it throws on a result that has no errors; call it only
     * after a failed save.
     */
    private static String firstError(OperationResult result) {
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void aSecondBillForTheSameVersionIsRefusedNamingVersionAndProject() {
        DynamicObject scheme = auditedScheme("S200", "S200-0001");
        // One scheme serves all three entities, and the first bill of each later entity must still
        // save, so the duplicate check applies within one entity only.
        for (String entity : new String[]{"tcept_cost_adj_draft", "tcept_inco_adj_draft", "tcept_liquida_calc"}) {
            DynamicObject first = newBill(entity, scheme, "S200-0001");
            assertTrue(operate("save", entity, first).isSuccess(), entity);
            // Saving the same bill again must pass, so the check cannot count a bill against
            // itself.
            assertTrue(operate("save", entity, first).isSuccess(), entity + " re-save");
            OperationResult second = operate("save", entity, newBill(entity, scheme, "S200-0001"));
            assertFalse(second.isSuccess(), entity);
            assertEquals("保存失败：“V1”在“滨江花园”中已存在数据，请检查。", firstError(second));
        }
    }

    @Test
    void reclassificationRowsMustSumToZero() {
        DynamicObject scheme = auditedScheme("S201", "S201-0001");
        DynamicObject bill = newBill("tcept_cost_adj_draft", scheme, "S201-0001");
        DynamicObject plus = bill.getDynamicObjectCollection("entryentity1").addNew();
        plus.set("costadtype1", "cfl");
        plus.set("sgtzzhsje1", new BigDecimal("100"));
        // With the plus row at 100, this row makes the tax-inclusive total 100 + (-60) = 40, which
        // the message must report as 合计值=40.
        DynamicObject minus = bill.getDynamicObjectCollection("entryentity1").addNew();
        minus.set("costadtype1", "cfl");
        minus.set("sgtzzhsje1", new BigDecimal("-60"));
        OperationResult result = operate("save", "tcept_cost_adj_draft", bill);
        assertFalse(result.isSuccess());
        assertTrue(firstError(result).contains("合计值=40"), firstError(result));

        // The tax-inclusive total is now 100 - 100 = 0. The tax-exclusive column is unset on the
        // plus row, so it totals 5, and the error moves to that column.
        minus.set("sgtzzhsje1", new BigDecimal("-100"));
        minus.set("sgtzzbhsje1", new BigDecimal("5"));
        assertTrue(firstError(operate("save", "tcept_cost_adj_draft", bill)).contains("不含税金额】合计值=5"));
        minus.set("sgtzzbhsje1", BigDecimal.ZERO);
        // With both totals at zero, the same bill object, refused twice before, now saves.
        assertTrue(operate("save", "tcept_cost_adj_draft", bill).isSuccess());
    }

    @Test
    void aDeemedSalesCostNeedsItsNonTaxAmountAndCostItemTypeInEveryBillOfABatch() {
        DynamicObject scheme = auditedScheme("S202", "S202-0001");
        DynamicObject bill = newBill("tcept_inco_adj_draft", scheme, "S202-0001");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity1").addNew();
        row.set("stxscosttotal", new BigDecimal("50"));
        // The row has a total and a non-tax amount but nothing else, and the validator still
        // refuses it.
        row.set("stxscostnotax", new BigDecimal("45"));
        OperationResult result = operate("save", "tcept_inco_adj_draft", bill);
        assertFalse(result.isSuccess());
        assertTrue(firstError(result).startsWith("视同销售成本总额不为空时"));
        // A refused save writes nothing, so no bill on this scheme may exist afterwards.
        assertFalse(kd.bos.servicehelper.QueryServiceHelper.exists("tcept_inco_adj_draft",
                new kd.bos.orm.query.QFilter("scheme", "=", scheme.getPkValue()).toArray()));

        DynamicObject other = newBill("tcept_inco_adj_draft", auditedScheme("S203", "S203-0001"), "S203-0001");
        // This bill sets only the total, 70.
        other.getDynamicObjectCollection("entryentity1").addNew().set("stxscosttotal", new BigDecimal("70"));
        result = OperationServiceHelper.executeOperate("save", "tcept_inco_adj_draft", new DynamicObject[]{bill, other}, OperateOption.create());
        // Both bills of the batch are checked, and the result must carry exactly two messages.
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
    }
}
