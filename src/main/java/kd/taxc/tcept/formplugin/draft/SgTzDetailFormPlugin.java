/*
 * Runs the adjustment-detail popup: it shows the adjustment history of one business field and
 * captures a new adjustment. When it opens, the records come either from a JSON string in the show
 * parameters ("cache" mode) or from a query by business table, ids, field and convert key. The
 * latest record fills the editable card and the amount totals, and every record becomes a history
 * row. Changing the card's adjustment amount recomputes the adjusted total. On OK, the explanation
 * check runs, and then the result is either handed to the parent as a DTO (cache mode) or saved
 * before returning "true".
 */
package kd.taxc.tcept.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.draft.ManualAdjustDetailService;
import kd.taxc.tcept.common.dto.AdjustRecordDto;

/**
 *调整明细弹窗
 */
public class SgTzDetailFormPlugin extends AbstractFormPlugin {
    /**
     * Key of the card entry that holds the single editable adjustment row; validation and the OK
     * handler read row 0 of it.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String BIZID = "bizid";
    private static final String SUBBIZID = "subbizid";
    private static final String BIZTABLE = "biztable";
    private static final String BIZFIELD = "bizfield";
    private static final String CONVERTKEY = "convertkey";
    private static final String ADJUST_MODEL = "adjust_model";
    private static final String ADJUST_CACHE = "adjust_cache";
    @Override
    public void registerListener(EventObject e){
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object bizid = customParams.get(BIZID);
        Object subbizid = customParams.get(SUBBIZID);
        String biztable = (String)customParams.get(BIZTABLE);
        String bizfield = (String)customParams.get(BIZFIELD);
        String convertkey =(String)customParams.get(CONVERTKEY);
        String adjust_model =(String)customParams.get(ADJUST_MODEL);
        List<DynamicObject> dynamicObjectCollection = new ArrayList<>();
        // In "cache" mode, nothing is read from the database. The history arrives as serialized
        // AdjustRecordDto JSON under "adjust_cache".
        if("cache".equals(adjust_model)){
            /** 根据参数在缓存中取出调整明细 */
            String adjust_cache = (String)customParams.get(ADJUST_CACHE);
            List<AdjustRecordDto> list = SerializationUtils.fromJsonStringToList(adjust_cache, AdjustRecordDto.class);
            // Sorting by update time descending puts the newest record at index 0, which is the
            // one used to prefill the card below.
            list.sort(Comparator.comparing(AdjustRecordDto::getUpdatetime).reversed());
            dynamicObjectCollection =list.stream().map(dto->{
                // Each DTO is copied into a fresh dynamic object of the manual-adjust detail
                // entity, so both modes yield the same row shape for the code below.
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(ManualAdjustDetailService.ENTITY_KEY);
                return AdjustRecordDto.transformToDynObj(dto,newDynamicObject);
            }).collect(Collectors.toList());

        }else{
            /** 根据参数查询表数据 */
            dynamicObjectCollection = ManualAdjustDetailService.queryDataByBiz(biztable, bizid, subbizid, bizfield, convertkey);

        }

        IDataModel model = this.getModel();
        int rowindex =0;
        if(dynamicObjectCollection.size()>0){
            model.beginInit();
            // Only the first record prefills the card and totals. In cache mode that is the newest
            // record; in query mode it is whatever order the query returns.
            DynamicObject dynamicObject = dynamicObjectCollection.get(0);
            String remark =dynamicObject.getString("remark");
            String originalvalue=dynamicObject.getString("originalvalue");
            String adjustvalue = dynamicObject.getString("adjustvalue");
            String totalvalue  = dynamicObject.getString("totalvalue");

            model.setValue("cardadjustexplain", remark,0);
            model.setValue("adjustamount", ManualAdjustDetailService.convertBigDecimal(adjustvalue),0);
            // Called without a row index, so it sets a header field, unlike the two card fields
            // above, which target row 0.
            model.setValue("sumamount", ManualAdjustDetailService.convertBigDecimal(originalvalue));
            model.setValue("adjustsumamount", ManualAdjustDetailService.convertBigDecimal(totalvalue));

            // Creates all history rows first, so the loop can address them by a running index from
            // 0 to size-1.
            model.batchCreateNewEntryRow("entryentity", dynamicObjectCollection.size());
            for (DynamicObject row : dynamicObjectCollection) {

                // Every loaded history row is shown with adjust type "2" and a "--" title. Its
                // creator and time come from the record's updateor and updatetime.
                model.setValue("adjusttype","2",rowindex);
                model.setValue("title","--",rowindex);
                model.setValue("preadjust",ManualAdjustDetailService.convertBigDecimal(row.getString("beforevalue")) ,rowindex);
                model.setValue("postadjust",ManualAdjustDetailService.convertBigDecimal(row.getString("aftervalue")),rowindex);
                model.setValue("adjustexplain", row.get("remark"),rowindex);
                model.setValue("creator",row.get("updateor"),rowindex);
                model.setValue("createtime",row.getDate("updatetime"),rowindex);
                rowindex++;
            }
            // Closes the beginInit block opened above, so these assignments count as form
            // initialization.
            model.endInit();
        }else{
            /** 查询不到数据初始化金额 */
            String originalvalue = (String)customParams.get("originalvalue");
            model.setValue("sumamount", ManualAdjustDetailService.convertBigDecimal(originalvalue));
            model.setValue("adjustsumamount", ManualAdjustDetailService.convertBigDecimal(originalvalue));
        }
        // Refreshes both entries so the values set during creation appear on screen.
        this.getView().updateView(ENTRYENTITY_CARD);
        this.getView().updateView("entryentity");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(key.equals("btnok")){
            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            // If validation fails, the popup stays open with the error shown and nothing is saved
            // or returned.
            if(check(entryentitycard)==true){
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                BigDecimal sumamount = (BigDecimal) getModel().getValue("sumamount");
                BigDecimal adjustsumamount = (BigDecimal)getModel().getValue("adjustsumamount");
                String adjust_model =(String)customParams.get(ADJUST_MODEL);
                if("cache".equals(adjust_model)){
                    /** 缓存模式：将调整数据组装为DTO返回父页面 */
                    AdjustRecordDto adjustRecordDto = ManualAdjustDetailService.setDataInDto(new AdjustRecordDto(), customParams, entryentitycard, sumamount, adjustsumamount);
                    // In cache mode, a null DTO means nothing is returned to the parent, but the
                    // popup still closes below.
                    if(adjustRecordDto!=null){
                        this.getView().returnDataToParent(adjustRecordDto);
                    }
                }else{
                    // Outside cache mode, the adjustment is saved through the service, and the
                    // parent only gets the string "true" as a signal to reload.
                    ManualAdjustDetailService.saveForm(customParams, entryentitycard, sumamount, adjustsumamount);
                    this.getView().returnDataToParent("true");
                }
                this.getView().close();
            }
        }
    }
    //校验调整说明是否为空
    private boolean check(DynamicObjectCollection entryentitycard){
        boolean success =true;
        // Validates only the card's first row, which is the single editable adjustment row.
        DynamicObject row = entryentitycard.get(0);
        String tzsm = row.getString("cardadjustexplain");
        BigDecimal adjustamount = row.getBigDecimal("adjustamount");
        String fc ="black";
        // An explanation is required only when the adjustment amount differs from zero. For
        // example, amount 0 with a blank explanation passes, while amount 5 with a blank
        // explanation fails.
        if(adjustamount.compareTo(BigDecimal.ZERO)!=0&&StringUtil.isEmpty(tzsm)){
            success = false;
            fc="red";
        }
        HashMap<String, Object> propertiesMap = new HashMap<>(8);
        HashMap<String, Object> properties = new HashMap<>(8);
        // The explanation field's font colour is reset on every check: red on failure, black
        // otherwise, so an earlier red mark clears once fixed.
        propertiesMap.put("fc",fc);
        properties.put("cardadjustexplain",propertiesMap);
        CardEntry cardEntry = this.getView().getControl("entryentitycard");
        cardEntry.setCustomProperties("entryentitycard",0,properties);
        if(!success){
            this.getView().showErrorNotification(ResManager.loadKDString("调整说明为必填项，请录入值。", "SgTzDetailFormPlugin_0", "taxc-tcept"));
        }

        return success;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is examined; its row index targets the adjusted
        // total.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if("adjustamount".equals(name)){
            BigDecimal newValue = (BigDecimal)changeData.getNewValue();
            BigDecimal sumamount = (BigDecimal) getModel().getValue("sumamount");
            // The adjusted total is the original total plus the new adjustment amount. For
            // example, sumamount 100 and adjustamount 20 give adjustsumamount 120.
            getModel().setValue("adjustsumamount", sumamount.add(newValue),rowIndex);
        }
    }
}
