// Stand-in: column types of an in-memory data set.
package kd.bos.algo;

public enum DataType {
    IntegerType, LongType, StringType, BigDecimalType, BooleanType, DateType
}
