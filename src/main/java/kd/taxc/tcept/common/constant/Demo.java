/*
 * Declares an empty public class with no fields or methods.
 */
package kd.taxc.tcept.common.constant;

public class Demo {
}
