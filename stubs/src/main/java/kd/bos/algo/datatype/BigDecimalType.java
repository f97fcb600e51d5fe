/*
 * Stand-in for the host platform: the decimal data type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    public BigDecimalType() {
        super("DECIMAL(38,10)");
    }
}
