/*
 * Form plugin for the period split rate entry, where each row holds numbered bases basenum1..N,
 * their total in basenum0 and split rates splitrate1..N. On creation it fills the entry from a
 * stored draft when a bill key is passed and reset is not "1", then shows only the period columns
 * up to the parent's clear period. Editing a base recomputes that row's total and rates so the
 * rates add up to 1, and every property change flags the parent page that manual data changed.
 * Each added row gets a new long id from DBUtils.getLongId for t_tcept_cbftdg_fqj.
 */
package kd.taxc.tcept.formplugin.draft.costsplit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcept.business.basedata.SchemaDataService;
import kd.taxc.tcept.business.draft.CostSplitDraftService;
import kd.taxc.tcept.common.constant.CostSplitFieldMappingEnum;

/**
 * @Description 分期拆分率表单插件
 */
public class CostSplitPeriodRateFormPlugin extends AbstractCostSplitRateForm implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String scheme = (String)customParams.get("scheme");
        Object mainbillpk = customParams.get("mainbillpk");
        String originalbilid = (String)customParams.get("originalbilid");
        String reset = (String)customParams.get("reset");
        String version = (String)customParams.get("version");
        Object billpk = null;
        // An existing bill key wins; the copy source originalbilid is used only when mainbillpk is
        // absent or the text "null".
        if (mainbillpk != null && !"null".equals(mainbillpk)){
            billpk = mainbillpk;
        }else {
            if (originalbilid != null){
                billpk = originalbilid;
            }
        }
        // reset "1" skips loading, so the entry starts blank even when a key is passed.
        if (billpk != null && !"1".equals(reset)) {
            DynamicObjectCollection dynamicObjectCollection = CostSplitDraftService.getDraftDataPeriodRateEntryByPk(billpk.toString());
            // 拷贝行数据填充
            CostSplitDraftService.paddingDataDbToForm(this.getModel().getEntryEntity("entryentity"),
                    dynamicObjectCollection,
                    "rowid",
                    "period",
                    CostSplitFieldMappingEnum.getAllConvertColumnByForm("tcept_cost_split_peri_rat"),
                    (fieldKey,fieldValue) -> {
                    });
            this.getView().updateView("entryentity");
        }

        // Hides every period column on the form, then shows periods 1 to the clear period; with 30
        // columns and a clear period of 3, only basenum1-3 and splitrate1-3 stay visible.
        int maxPeriod = getMaxPeriod();
        for (int i = 1; i <= maxPeriod; i++) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "basenum" + i,"splitrate" + i });
        }
        // Without a scheme, all period columns stay hidden.
        if (scheme != null && !"null".equals(scheme)){
            int clearperiod = Integer.parseInt(this.getClearPeriod());
            for (int i = 1; i <= clearperiod; i++) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "basenum" + i,"splitrate" + i });
            }
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            // Each added row, including a batch insert, gets its own id.
            this.getModel().setValue("rowid", DBUtils.getLongId("t_tcept_cbftdg_fqj"),rowDataEntity.getRowIndex());
        }
    }

    @Override
    public String getAnyPeriodKey() {
        // Makes getMaxPeriod count basenum columns.
        return "basenum";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.startsWith("basenum")){
            // Each changed row in the set is recalculated, as a batch fill changes several rows.
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                BigDecimal basenumHj = BigDecimal.ZERO;
                // The period count comes from the scheme's clear period, not from the columns on
                // the form.
                int max = this.getMax();
                for (int i = max; i > 0; i--) {
                    BigDecimal basenum = (BigDecimal)this.getModel().getValue("basenum" + i, rowIndex);
                    basenumHj = basenumHj.add(basenum);
                }
                this.getModel().setValue("basenum0", basenumHj,rowIndex);
                BigDecimal splitrateHj = BigDecimal.ZERO;
                // 第1个基数不为0的期间取剩余比例，保证各期拆分率合计为1
                int first = 1;
                // first is the lowest period with a non-zero base; the scan stops at max, so when
                // all earlier bases are zero, period max takes the remainder. Example: bases 0, 2,
                // 2 give first = 2.
                while (first < max && BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue("basenum" + first, rowIndex)) == 0) {
                    first++;
                }
                for (int i = max; i > 0; i--) {
                    // A zero total sets every rate to zero instead of dividing.
                    if (basenumHj.compareTo(BigDecimal.ZERO) != 0){
                        BigDecimal basenum = (BigDecimal)this.getModel().getValue("basenum" + i, rowIndex);
                        // Each rate is rounded to 4 decimals with HALF_UP. Periods run from last to
                        // first so that the first period with a base, computed last among those with
                        // a rate, takes the remainder. For example, with bases 1, 1, 1: periods 3 and
                        // 2 get 0.3333 each, and period 1 gets 0.3334.
                        BigDecimal splitrate = basenum.divide(basenumHj, 4, 4);
                        if (i == first){
                            // Continuing bases 0, 2, 2: period 3 gets 0.5000, period 2 gets 1 -
                            // 0.5000 = 0.5000, and period 1, looped last, gets 0.0000.
                            this.getModel().setValue("splitrate" + i, BigDecimal.ONE.subtract(splitrateHj),rowIndex);
                        }else {
                            this.getModel().setValue("splitrate" + i, splitrate, rowIndex);
                            splitrateHj = splitrateHj.add(splitrate);
                        }
                    }else {
                        this.getModel().setValue("splitrate" + i, BigDecimal.ZERO, rowIndex);
                    }
                }
            }
        }
        // Runs for every property change, not only bases: it sets manualinfochange in the parent's
        // page cache and calls sendFormAction on the parent view.
        if (null != this.getView().getParentView()) {
            this.getView().getParentView().getPageCache().put("manualinfochange", "1");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    public int getMax() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String scheme = (String)customParams.get("scheme");
        // The scheme parameter must hold a number here, as parseLong has no fallback;
        // SchemaDataService returns that scheme's clear period.
        return SchemaDataService.querySchemeClearperiod(Long.valueOf(Long.parseLong(scheme)));
    }
}
