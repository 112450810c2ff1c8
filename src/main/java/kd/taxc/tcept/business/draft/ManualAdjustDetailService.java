/*
 * Stores and reads manual adjustment records in the tcept_adj_record entity, keyed by business
 * table and business id, and optionally by sub id, field and conversion key. Records are either
 * saved right away by saveForm, or prepared as DTOs by setDataInDto and later written in one batch
 * by saveDtoToPersistent. Both paths compare the new adjustment amount with the latest earlier
 * record and write nothing when it is unchanged. The earlier record's total becomes the new
 * before-value, or the original value is used when no earlier record exists. The bizstatus value
 * separates temporary rows ("0") from persistent ones ("1"); saveTempToPersistent promotes
 * temporary rows and deleteTemp removes them.
 */
package kd.taxc.tcept.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcept.common.dto.AdjustRecordDto;

/**
 * All methods are static and keep no state apart from the shared constants; each call reads from
 * or writes to the database directly.
 */
public class ManualAdjustDetailService {
    private static final Log LOGGER = LogFactory.getLog(ManualAdjustDetailService.class);
    /**
     * Entity name used by every query, load, delete and new-object call in this class.
     */
    public static String ENTITY_KEY = "tcept_adj_record";
    public static String BIZSTATUS = "bizstatus";
    /**
     * Status values stored in the bizstatus field: "0" marks a temporary row and "1" marks a
     * persistent one.
     */
    public static String BIZSTATUS_TEMP = "0";
    public static String BIZSTATUS_PERS = "1";

    /**
     * key是bizid，value为是否存在
     * @param biztable  业务表
     * @param bizids    业务id数组
     * @return
     */
    public static Map<Object,Boolean> existAdjustDetail(String biztable, Object[] bizids) {
        // Each bizid gets its own exists query, filtered on biztable as well. A duplicate id just
        // overwrites the same key, and an empty array gives an empty map.
        Map<Object,Boolean> result=new HashMap<>(64);
        for(Object bizid:bizids){
            QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
            QFilter qFilter2 = new QFilter("bizid", QCP.equals, bizid);
            Boolean exists = QueryServiceHelper.exists(ENTITY_KEY, new QFilter[]{qFilter1, qFilter2});
            result.put(bizid,exists);
        }
        return result;
    }

    /**
     * 查询调整记录数据集合
     * @param biztable
     * @param bizid
     * @return
     */
    public static DynamicObjectCollection queryDataByBiz(String biztable, Object bizid) {
        QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
        QFilter qFilter2 = new QFilter("bizid", QCP.equals, bizid);
        // Rows come back sorted newest first by updatetime; id is included because copy needs it
        // to load the full records.
        return QueryServiceHelper.query(ENTITY_KEY,
                "id,biztable,bizid,subbizid,bizfield,convertkey,bizrowtype,beforevalue,aftervalue,updateor,updatetime,remark,originalvalue,adjustvalue,totalvalue",
                new QFilter[]{qFilter1, qFilter2}, "updatetime desc");
    }

    /**
     * 查询调整记录数据集合
     * @param biztable
     * @param bizid
     * @return
     */
    public static DynamicObjectCollection queryDataByBiz(String biztable, Object bizid, Object subbizid, String bizfield,String convertkey) {
        QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
        QFilter qFilter2 = new QFilter("bizid", QCP.equals, bizid);
        // A null subbizid adds no filter, so rows with any sub id match; the same holds for a null
        // convertkey below.
        if (subbizid != null) {
            qFilter2.and(new QFilter("subbizid", QCP.equals, subbizid));
        }
        QFilter qFilter3 = new QFilter("bizfield", QCP.equals, bizfield);
        if (convertkey != null) {
            qFilter3.and(new QFilter("convertkey", QCP.equals, convertkey));
        }
        // The newest-first order lets saveForm treat element 0 as the current adjustment for this
        // field.
        return QueryServiceHelper.query(ENTITY_KEY, "biztable,bizid,bizfield,convertkey,bizrowtype,beforevalue,aftervalue,updateor,updatetime,remark,originalvalue,adjustvalue,totalvalue",
                new QFilter[]{qFilter1, qFilter2, qFilter3}, "updatetime desc");
    }

    /**
     * 删除临时数据
     *
     * @param biztable
     * @param bizid
     */
    public static int deleteTemp(Object bizid,String biztable) {
        QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
        QFilter qFilter2 = new QFilter("bizid", QCP.equals, bizid);
        // Only rows still marked temporary are removed; persistent rows for the same business id
        // stay.
        QFilter qFilter3 = new QFilter(BIZSTATUS, QCP.equals, BIZSTATUS_TEMP);

        return DeleteServiceHelper.delete(ENTITY_KEY, new QFilter[]{qFilter1, qFilter2, qFilter3});
    }

    /**
     * 更改临时数据为持久数据
     * @param bizid
     * @param biztable
     */
    public static void saveTempToPersistent(Object bizid,String biztable) {
        QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
        QFilter qFilter2 = new QFilter("bizid", QCP.equals, bizid);
        QFilter qFilter3 = new QFilter(BIZSTATUS, QCP.equals, BIZSTATUS_TEMP);
        // Only id and status are loaded, which is enough to change the status and save back. Each
        // matching temporary row becomes persistent, and with no match an empty array is passed to
        // save.
        DynamicObject[] query = BusinessDataServiceHelper.load(ENTITY_KEY, "id,"+ BIZSTATUS,
                new QFilter[]{qFilter1, qFilter2, qFilter3});
        for (DynamicObject dynamicObject : query) {
            dynamicObject.set(BIZSTATUS, BIZSTATUS_PERS);
        }
        SaveServiceHelper.save(query);
    }

    /**
     * 存持久化
     * @param adjustRecordDtos
     * @param bizid
     * @param biztable
     */
    public static void saveDtoToPersistent(List<AdjustRecordDto> adjustRecordDtos,Object bizid,String biztable) {
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        for(AdjustRecordDto adjustRecordDto:adjustRecordDtos){
            // Each DTO is copied onto a fresh entity object and then set to persistent, whatever
            // status the DTO carried.
            DynamicObject dynamicObject = AdjustRecordDto.transformToDynObj(adjustRecordDto,
                BusinessDataServiceHelper.newDynamicObject(ENTITY_KEY));
            dynamicObject.set(BIZSTATUS, BIZSTATUS_PERS);
            dynamicObjects.add(dynamicObject);
        }
        // Every existing row for this table and business id is deleted before the new set is
        // saved, both temporary and persistent rows. The DTO list therefore replaces the whole
        // history for that id, and an empty list just clears it.
        deleteDataByBiz(biztable, bizid);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
    }

    /**
     * 保存数据，参数：调整参数、调整明细数据、原始值、合计值
     * 首先判断调整记录是否有数据，存在时，判断与调整金额是否相同，相同时不保存，否则新增保存
     * 若不存在，则直接保存
     * @param customParams
     * @param entryentitycard
     * @param originalvalue
     */
    public static void saveForm(Map<String, Object> customParams, DynamicObjectCollection entryentitycard,BigDecimal originalvalue,BigDecimal totalvalue) {
        // Only the first card row is read; an empty collection or a missing bizid saves nothing.
        if (entryentitycard.size()>0){
            DynamicObject card = entryentitycard.get(0);
            Object bizid = customParams.get("bizid");
            if(bizid==null){return;}
            Object subbizid = customParams.get("subbizid");
            String biztable = (String) customParams.get("biztable");
            String bizfield = (String) customParams.get("bizfield");
            String convertkey = (String) customParams.get("convertkey");
            String bizstatus = (String) customParams.get(ManualAdjustDetailService.BIZSTATUS);
            BigDecimal adjustamount = card.getBigDecimal("adjustamount");
            // The latest earlier record for the same field is used for the no-change check and as
            // the source of the before-value.
            DynamicObjectCollection dynamicObjectCollection = ManualAdjustDetailService.queryDataByBiz(biztable, bizid, subbizid, bizfield,convertkey);

            // Example: the latest record has totalvalue 150 and adjustvalue 20, and the new amount
            // is 30. A row is written with beforevalue 150, adjustvalue 30 and aftervalue equal to
            // the totalvalue passed in. With no earlier record, beforevalue is originalvalue.
            String beforeTotalValue="0";
            if (dynamicObjectCollection.size() > 0) {
                // The check uses compareTo, so 10.0 and 10.00 count as equal and nothing is
                // written. A missing or unparsable stored value reads as zero, so a new amount of
                // 0 is then skipped too.
                BigDecimal dbValue = convertBigDecimal(dynamicObjectCollection.get(0).getString("adjustvalue"));
                if(dbValue.compareTo(adjustamount)==0){
                    return;
                }
                //调整前金额
                beforeTotalValue = dynamicObjectCollection.get(0).getString("totalvalue");
            }else {
                //原始值就是调整前
                beforeTotalValue=originalvalue.toPlainString();
            }


            //插入调整记录
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(ManualAdjustDetailService.ENTITY_KEY);
            // Rows written here carry row type "2" and the status taken from customParams; a
            // caller passing "0" creates a temporary row that is later promoted or deleted.
            adjustObj.set("bizrowtype","2");
            adjustObj.set("bizid",bizid);
            adjustObj.set("subbizid",subbizid);
            adjustObj.set("biztable",biztable);
            adjustObj.set("bizfield",bizfield);
            adjustObj.set(ManualAdjustDetailService.BIZSTATUS,bizstatus);
            adjustObj.set("convertkey",convertkey);
            adjustObj.set("updateor", RequestContext.get().getCurrUserId());
            adjustObj.set("updatetime",new Date());
            adjustObj.set("remark",card.getString("cardadjustexplain"));
            //取调整金额
            adjustObj.set("adjustvalue",adjustamount.toPlainString());
            //取原始金额
            adjustObj.set("originalvalue",originalvalue.toPlainString());
            // totalvalue and aftervalue both get the total the caller supplies; it is not computed
            // here.
            adjustObj.set("totalvalue", totalvalue.toPlainString());
            //取调整前金额
            adjustObj.set("beforevalue",beforeTotalValue);
            //取调整后金额
            adjustObj.set("aftervalue",totalvalue.toPlainString());
            // A new row is always inserted and earlier rows stay, which keeps the history that the
            // newest-first query reads.
            SaveServiceHelper.save(new DynamicObject[]{adjustObj});
        }
    }

    /**
     * 将调整数据放入dto，参数：调整参数、调整明细数据、原始值、合计值
     * 首先从缓存判断调整记录是否有数据，存在时，判断与调整金额是否相同，相同时返回null，否则设置dto
     * 若不存在，则直接设置dto
     * @param adjustRecordDto
     * @param customParams
     * @param entryentitycard
     * @param originalvalue
     */
    public static AdjustRecordDto setDataInDto(AdjustRecordDto adjustRecordDto,Map<String, Object> customParams, DynamicObjectCollection entryentitycard,BigDecimal originalvalue,BigDecimal totalvalue) {
        // Makes the same decision as saveForm, but checks the JSON list held in customParams under
        // adjust_cache instead of the database, and returns the filled DTO instead of saving it. A
        // null result means nothing to record. An empty card collection returns the passed DTO
        // untouched.
        if (entryentitycard.size()>0){
            DynamicObject card = entryentitycard.get(0);
            Object bizid = customParams.get("bizid");
            if(bizid==null){return null;}
            Object subbizid = customParams.get("subbizid");
            String biztable = (String) customParams.get("biztable");
            String bizfield = (String) customParams.get("bizfield");
            String convertkey = (String) customParams.get("convertkey");
            String bizstatus = (String) customParams.get(ManualAdjustDetailService.BIZSTATUS);
            BigDecimal adjustamount = card.getBigDecimal("adjustamount");
            //从缓存取
            String adjust_cache = (String)customParams.get("adjust_cache");
            List<AdjustRecordDto> list = SerializationUtils.fromJsonStringToList(adjust_cache, AdjustRecordDto.class);
            // Comparing String.valueOf forms lets a Long sub id 5 match a stored 5, and lets a
            // null subbizid match entries whose subbizid is also null, since both become "null".
            // Only sub id, conversion key and field are compared, not bizid or biztable.
            List<AdjustRecordDto> collect = list.stream().filter(a -> Objects.equals(String.valueOf(subbizid), String.valueOf(a.getSubbizid())))
                .filter(a -> Objects.equals(convertkey, a.getConvertkey()))
                .filter(a -> Objects.equals(bizfield, a.getBizfield()))
                .collect(Collectors.toList());

            String beforeTotalValue="0";
            // Unlike saveForm, a zero adjustment amount returns null here before any comparison.
            if(BigDecimal.ZERO.compareTo(adjustamount)==0){
                //数值为0时不设置
                return null;
            }

            // The first matching cache entry counts as the previous one, so the order of the
            // cached list decides the result; nothing here sorts it by update time.
            if (collect.size() > 0) {
                BigDecimal dbValue = convertBigDecimal(collect.get(0).getAdjustvalue());
                if(dbValue.compareTo(adjustamount)==0){
                    //没有变化时不用保存
                    return null;
                }
                //调整前金额
                beforeTotalValue = collect.get(0).getTotalvalue();
            }else {
                //原始值就是调整前
                beforeTotalValue=originalvalue.toPlainString();
            }


            adjustRecordDto.setBiztable(biztable);
            // bizid and a given subbizid must parse as long. Otherwise an exception is thrown after
            // the checks above have passed. A missing subbizid stays null, as the cache filter
            // above allows.
            adjustRecordDto.setBizid(Long.parseLong(bizid.toString()));
            adjustRecordDto.setSubbizid(subbizid == null ? null : Long.parseLong(subbizid.toString()));
            adjustRecordDto.setBizfield(bizfield);
            adjustRecordDto.setConvertkey(convertkey);
            adjustRecordDto.setBizstatus(bizstatus);
            adjustRecordDto.setBizrowtype("2");
            adjustRecordDto.setBeforevalue(beforeTotalValue);
            adjustRecordDto.setAftervalue(totalvalue.toPlainString());
            adjustRecordDto.setUpdateor(RequestContext.get().getCurrUserId());
            adjustRecordDto.setUpdatetime(new Date());
            adjustRecordDto.setRemark(card.getString("cardadjustexplain"));
            adjustRecordDto.setOriginalvalue(originalvalue.toPlainString());
            adjustRecordDto.setAdjustvalue(adjustamount.toPlainString());
            adjustRecordDto.setTotalvalue(totalvalue.toPlainString());
        }
        return adjustRecordDto;
    }

    /**
     * 空安全转BigDecimal
     * @param originalvalue
     * @return
     */
    public static BigDecimal convertBigDecimal(String originalvalue) {
        // Example: "12.50" gives 12.50, while null or text such as "abc" gives zero. The parse
        // error is logged, not thrown, so callers cannot tell an unparsable value from a real
        // zero.
        if(originalvalue==null){return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(originalvalue);
        } catch (NumberFormatException e) {
            LOGGER.error(e);
            return BigDecimal.ZERO;
        }
    }
    /**
     * 删除数据
     *
     * @param biztable
     * @param bizid
     */
    public static int deleteDataByBiz(String biztable, Object bizid) {
        QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
        QFilter qFilter2 = new QFilter("bizid", QCP.equals, bizid);

        // Removes every row for the business id, whatever its status; the count returned is the
        // one the delete helper reports.
        return DeleteServiceHelper.delete(ENTITY_KEY, new QFilter[]{qFilter1, qFilter2});
    }
    /**
     * 按业务id批量删除数据
     *
     * @param bizids
     */
    public static int deleteDataByBizids(String biztable,List<Object> bizids) {
        QFilter qFilter1 = new QFilter("biztable", QCP.equals, biztable);
        // QCP.in matches any business id in the list, all within the one table.
        QFilter qFilter2 = new QFilter("bizid", QCP.in, bizids);

        return DeleteServiceHelper.delete(ENTITY_KEY, new QFilter[]{qFilter1, qFilter2});
    }

    /**
     * 复制调整记录到新的业务id（未保存）
     * @param biztable
     * @param bizid
     * @param newbizid
     * @return
     */
    public static  ArrayList<DynamicObject> copy(String biztable, Object bizid, Object newbizid) {
        ArrayList<DynamicObject> arrayList = new ArrayList<>();
        DynamicObjectCollection dynamicObjectCollection = queryDataByBiz(biztable, bizid);
        // Ids are gathered into a set and the full entity objects are loaded, because the query
        // returns only the selected fields; with no records the result is an empty list.
        Set<Object> ids = dynamicObjectCollection.stream().map(a -> a.get("id")).collect(Collectors.toSet());
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(ENTITY_KEY));

        for (DynamicObject dynamicObject : load) {
            // Each loaded record is cloned and only bizid is changed, so sub id, field, values and
            // status carry over. The clones are returned unsaved, and the caller must save them.
            DynamicObject newObj = (DynamicObject)(new CloneUtils(false, true)).clone(dynamicObject);
            newObj.set("bizid", newbizid);
            arrayList.add(newObj);
        }
        return arrayList;
    }
}
