/*
 * Holds one adjustment record: which table, row, entry and field was changed, the values before
 * and after, who changed it and when. transformFromDynObj and transformToDynObj copy the record
 * from and to a DynamicObject, property by property, under the same names. This lets callers read
 * and save records through the platform's entity objects.
 */
package kd.taxc.tcept.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 调整记录
 */
public class AdjustRecordDto {
	
	/**
	 * Filled only through setId, by transformFromDynObj or directly; the 15-argument constructor
	 * leaves it null.
	 */
	private Long id;
    /**
     * 业务调整表
     */
    private String biztable;
    /**
     * 业务主键
     */
    private Long bizid;
    /**
     * 业务分录
     */
    private Long subbizid;
    /**
     * 业务字段
     */
    private String bizfield;
    /**
     * 业务行类型
     */
    private String bizrowtype;
    /**
     * 调整前值
     */
    private String beforevalue;
    /**
     * 调整后值
     */
    private String aftervalue;
    /**
     * 操作人
     */
    private Long updateor;
    /**
     * 操作时间
     */
    private Date updatetime;
    /**
     * 打开表单字段key 列key
     */
    private String convertkey;
    /**
     * 调整状态
     */
    private String bizstatus;
    /**
     * 备注
     */
    private String remark;
    
    /**
     * originalvalue, adjustvalue and totalvalue are plain strings that both transform methods copy
     * as they are; this class does no arithmetic on them.
     */
    private String originalvalue;
    
    private String adjustvalue;
    
    private String totalvalue;
    
    /**
     * Used by transformFromDynObj, which then fills the fields through setters; all fields start
     * null.
     */
    public AdjustRecordDto() {
        
    }
    
    /**
     * Sets every field except id, which stays null until setId is called.
     */
    public AdjustRecordDto(String biztable,Long bizid,Long subbizid,String bizfield,String bizrowtype,String beforevalue,
    		String aftervalue,Long updateor,Date updatetime,String convertkey,String bizstatus,String remark,
    		String originalvalue,String adjustvalue,String totalvalue) {
    	this.biztable=biztable;
    	this.bizid=bizid;
    	this.subbizid=subbizid;
    	this.bizfield=bizfield;
    	this.bizrowtype=bizrowtype;
    	this.beforevalue=beforevalue;
    	this.aftervalue=aftervalue;
        this.updateor=updateor;
        this.updatetime=updatetime;
        this.convertkey=convertkey;
        this.bizstatus=bizstatus;
        this.remark=remark;
        this.originalvalue=originalvalue;
        this.adjustvalue=adjustvalue;
        this.totalvalue=totalvalue;
    }
    
    /**
     * Builds a new DTO from the named properties of dynObj. bizstatus is not read, so it stays
     * null on the result. dynObj must be non-null because it is dereferenced at once.
     */
    public static AdjustRecordDto transformFromDynObj(DynamicObject dynObj) {
    	AdjustRecordDto adjustRecordDto = new AdjustRecordDto();
    	adjustRecordDto.setBiztable(dynObj.getString("biztable"));
        adjustRecordDto.setBizid(dynObj.getLong("bizid"));
        adjustRecordDto.setSubbizid(dynObj.getLong("subbizid"));
        adjustRecordDto.setBizfield(dynObj.getString("bizfield"));
        adjustRecordDto.setConvertkey(dynObj.getString("convertkey"));
        adjustRecordDto.setBizrowtype(dynObj.getString("bizrowtype"));
        adjustRecordDto.setBeforevalue(dynObj.getString("beforevalue"));
        adjustRecordDto.setAftervalue(dynObj.getString("aftervalue"));
        adjustRecordDto.setUpdateor(dynObj.getLong("updateor"));
        adjustRecordDto.setUpdatetime(dynObj.getDate("updatetime"));
        adjustRecordDto.setRemark(dynObj.getString("remark"));
        adjustRecordDto.setOriginalvalue(dynObj.getString("originalvalue"));
        adjustRecordDto.setAdjustvalue(dynObj.getString("adjustvalue"));
        adjustRecordDto.setTotalvalue(dynObj.getString("totalvalue"));
        adjustRecordDto.setId(dynObj.getLong("id"));
        return adjustRecordDto;
    }
    
    /**
     * Writes the DTO's fields, including id, onto the caller's dynObj and returns that same object
     * rather than a copy. bizstatus is not written.
     */
    public static DynamicObject transformToDynObj(AdjustRecordDto dto, DynamicObject dynObj) {
    	dynObj.set("id", dto.getId());
    	dynObj.set("biztable", dto.getBiztable());
    	dynObj.set("bizid", dto.getBizid());
    	dynObj.set("subbizid", dto.getSubbizid());
    	dynObj.set("bizfield", dto.getBizfield());
    	dynObj.set("convertkey", dto.getConvertkey());
    	dynObj.set("bizrowtype", dto.getBizrowtype());
    	dynObj.set("beforevalue", dto.getBeforevalue());
    	dynObj.set("aftervalue", dto.getAftervalue());
    	dynObj.set("updateor", dto.getUpdateor());
    	dynObj.set("updatetime", dto.getUpdatetime());
    	dynObj.set("remark", dto.getRemark());
    	dynObj.set("originalvalue", dto.getOriginalvalue());
    	dynObj.set("adjustvalue", dto.getAdjustvalue());
    	dynObj.set("totalvalue", dto.getTotalvalue());
        return dynObj;
    }
   public String getBiztable() {
	   return biztable;
   }
   public void setBiztable(String biztable) {
	   this.biztable=biztable;
   }
   
   public Long getBizid() {
	   return bizid;
   }
   public void setBizid(Long bizid) {
	   this.bizid=bizid;
   }
   public Long getSubbizid() {
	   return subbizid;
   }
   public void setSubbizid(Long subbizid) {
	   this.subbizid=subbizid;
   }
   
   public String getBizfield() {
	   return bizfield;
   }
   public void setBizfield(String bizfield) {
	   this.bizfield=bizfield;
   }
   public String getBizrowtype() {
	   return bizrowtype;
   }
   public void setBizrowtype(String bizrowtype) {
	   this.bizrowtype=bizrowtype;
   }
   public String getBeforevalue() {
	   return beforevalue;
   }
   public void setBeforevalue(String beforevalue) {
	   this.beforevalue=beforevalue;
   }
   public String getAftervalue() {
	   return aftervalue;
   }
   public void setAftervalue(String aftervalue) {
	   this.aftervalue=aftervalue;
   }
   public Long getUpdateor() {
	   return updateor;
   }
   public void setUpdateor(Long updateor) {
	   this.updateor=updateor;
   }
   public Date getUpdatetime() {
	   return updatetime;
   }
   public void setUpdatetime(Date updatetime) {
	   this.updatetime=updatetime;
   }
   public String getConvertkey() {
	   return convertkey;
   }
   public void setConvertkey(String convertkey) {
	   this.convertkey=convertkey;
   }
   /**
    * Neither transform method touches bizstatus, so it is set only through the 15-argument
    * constructor or setBizstatus.
    */
   public String getBizstatus() {
	   return bizstatus;
   }
   public void setBizstatus(String bizstatus) {
	   this.bizstatus=bizstatus;
   }
   public String getRemark() {
	   return remark;
   }
   public void setRemark(String remark) {
	   this.remark=remark;
   }
   public String getOriginalvalue() {
	   return originalvalue;
   }
   public void setOriginalvalue(String originalvalue) {
	   this.originalvalue=originalvalue;
   }
   public String getAdjustvalue() {
	   return adjustvalue;
   }
   public void setAdjustvalue(String adjustvalue) {
	   this.adjustvalue=adjustvalue;
   }
   public String getTotalvalue() {
	   return totalvalue;
   }
   public void setTotalvalue(String totalvalue) {
	   this.totalvalue=totalvalue;
   }
/**
 * The id accessors sit apart from the others but behave the same way; transformToDynObj writes id
 * before every other property.
 */
public Long getId() {
	return id;
}

public void setId(Long id) {
	this.id = id;
}


}
