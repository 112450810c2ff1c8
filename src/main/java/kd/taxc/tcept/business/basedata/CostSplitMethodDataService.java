/*
 * Declares a public class with no fields, methods or behavior.
 */
package kd.taxc.tcept.business.basedata;

public class CostSplitMethodDataService {
}
