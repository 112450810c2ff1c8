/*
 * Maintains a grid of base numbers and split rates. On creation it copies a saved draft's
 * entryentity1 rows into entryentity unless reset is "1", and shows basenum2/splitrate2 unless
 * swqsytfl is "0". After binding, the clearterm1 combo gets the items for the clear period. When a
 * basenum field changes, each changed row's basenum0 becomes the total of basenum1..basenum4, and
 * each splitrate becomes that column's share of the total. Every property change then sets
 * "manualinfochange" in the parent page cache, which makes CostSplitTableFormPlugin recompute
 * instead of loading its draft.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;

public class CostSplitTaxRateFormPlugin extends AbstractCostSplitRateForm implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        //已有单据且未重置时从草稿加载数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object mainbillpk = customParams.get("mainbillpk");
        String originalbilid = (String) customParams.get("originalbilid");
        String reset = (String) customParams.get("reset");
        Object billpk = null;
        // mainbillpk is used unless it is null or the string "null"; otherwise originalbilid is
        // used. With reset "1" the draft is skipped and the grid keeps its new-data rows.
        if (mainbillpk != null && !"null".equals(mainbillpk)) {
            billpk = mainbillpk;
        } else if (originalbilid != null) {
            billpk = originalbilid;
        }
        if (billpk != null && !"1".equals(reset)) {
            DynamicObject draftDataByPk = CostSplitDraftService.getDraftDataByPk(billpk.toString());
            DynamicObjectCollection taxRateRows = draftDataByPk.getDynamicObjectCollection("entryentity1");
            CostSplitDraftService.paddingDataDbToForm(this.getModel().getEntryEntity("entryentity")
                    , taxRateRows, "id", "", CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_taxt_rat"), (m, n) -> {
                    });
            getView().updateView("entryentity");
        }
        String swqsytfl = this.getSwqsytfl();
        // Same rule the table plugin applies to its fptzz columns: hidden only when swqsytfl is
        // "0".
        getView().setVisible(!"0".equals(swqsytfl), "basenum2", "splitrate2");
    }

    @Override
    public void afterBindData(EventObject e) {
        //选择分摊期间 下拉框
        updateClearPeriodCombo();
    }

    /**
     * 更新下拉框
     */
    private void updateClearPeriodCombo() {
        int clearperiod = Integer.parseInt(this.getClearPeriod());
        List<ComboItem> clearterms = SchemaDataService.getItemsByClearPeriod(clearperiod);
        // An empty item list keeps the combo's configured items.
        if (EmptyCheckUtils.isNotEmpty(clearterms)) {
            //清缴期间
            ComboEdit cleartermCombo = this.getView().getControl("clearterm1");
            cleartermCombo.setComboItems(clearterms);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.startsWith("basenum")) {
            // Each changed row in the set is recalculated, as a batch fill changes several rows.
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                BigDecimal basenumHj = BigDecimal.ZERO;
                // For bases 2, 3, 0, 5 the total basenum0 becomes 10.
                int max = this.getMax();
                for (int i = max; i > 0; i--) {
                    BigDecimal basenum = (BigDecimal) getModel().getValue("basenum" + i, rowIndex);
                    basenumHj = basenumHj.add(basenum);
                }
                getModel().setValue("basenum0", basenumHj, rowIndex);
                BigDecimal splitrateHj = BigDecimal.ZERO;
                int first = 1;
                // first stops at max even if every base is zero, but a zero total then sends every
                // column down the zero branch.
                while (first < max && BigDecimal.ZERO.compareTo((BigDecimal) getModel().getValue("basenum" + first, rowIndex)) == 0) {
                    first++;
                }
                // Counting down from column 4 reaches first last, so splitrateHj already holds
                // every other rate. For 2, 3, 0, 5 the rates are 0.5, 0, 0.3, and 1 − 0.8 = 0.2
                // for column 1. Division keeps four decimals with half-up rounding.
                for (int i = max; i > 0; i--) {
                    if (basenumHj.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal basenum = (BigDecimal) getModel().getValue("basenum" + i, rowIndex);
                        BigDecimal splitrate = basenum.divide(basenumHj, 4, 4);
                        // The first column with a non-zero base number takes 1 minus the other rates,
                        // so the rates always total exactly 1. For base numbers 1, 1, 1, 0 this gives
                        // rates 0.3334, 0.3333, 0.3333, 0; for 0, 1, 1, 1 it gives 0, 0.3334, 0.3333,
                        // 0.3333.
                        if (i == first) {
                            getModel().setValue("splitrate" + i, BigDecimal.ONE.subtract(splitrateHj), rowIndex);
                        } else {
                            getModel().setValue("splitrate" + i, splitrate, rowIndex);
                            splitrateHj = splitrateHj.add(splitrate);
                        }
                    } else {
                        getModel().setValue("splitrate" + i, BigDecimal.ZERO, rowIndex);
                    }
                }
            }
        }
        // Runs for any property, not only basenum; without a parent view nothing is flagged.
        if (null != this.getView().getParentView()) {
            this.getView().getParentView().getPageCache().put("manualinfochange", "1");
            this.getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * Number of basenum/splitrate columns after column 0, which holds the total.
     */
    public int getMax() {
        return 4;
    }
}
