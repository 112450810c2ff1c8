/*
 * Carries rule properties as a bean: a list of salestateIds, a map from string keys to Guava Range
 * values, and the strings taxState and kszc, each with a plain getter and setter.
 */
package kd.taxc.tcept.common.dto;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;

/**
 * @Description json规则属性
 */
public class RulesDto {
   private List<Long> salestateIds;
   /**
    * Range is used raw, so the type of its bounds is not checked at compile time and callers must
    * cast the endpoints themselves.
    */
   private Map<String, Range> map;
   private String taxState;
    
   private String kszc;

public List<Long> getSalestateIds() {
	return salestateIds;
}
public void setSalestateIds(List<Long> salestateIds) {
	this.salestateIds = salestateIds;
}
public Map<String, Range> getMap() {
	return map;
}
public void setMap(Map<String, Range> map) {
	this.map = map;
}

public String getTaxState() {
	return taxState;
}

public void setTaxState(String taxState) {
	this.taxState = taxState;
}

public String getKszc() {
	return kszc;
}

public void setKszc(String kszc) {
	this.kszc = kszc;
}
   
   

   
}
