/*
 * Stand-in for the host platform: the data types of a data set's fields.
 */
package kd.bos.algo;

import java.sql.Types;

import kd.bos.algo.datatype.BigDecimalType;

public class DataType {

    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType IntegerType = new DataType("INTEGER");
    public static final DataType BooleanType = new DataType("BOOLEAN");
    public static final DataType DateType = new DataType("DATE");
    public static final DataType TimestampType = new DataType("TIMESTAMP");
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType UnknownType = new DataType("VARCHAR");

    private final String sqlType;

    protected DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    /** The H2 column type of this data type. */
    public String getSqlType() {
        return sqlType;
    }

    static DataType of(int jdbcType) {
        switch (jdbcType) {
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimalType;
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case Types.VARCHAR:
            case Types.CHAR:
                return StringType;
            default:
                return UnknownType;
        }
    }
}
