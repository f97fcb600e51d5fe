/*
 * Stand-in for the host's treasury framework: a data set made from rows held in memory.
 */
package kd.tmc.fbp.common.helper;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;

public class AmountTransHelper {

    /** A data set of the rows, with the given field names and types. */
    public static DataSet createRow(String algoKey, String[] fields, DataType[] types, Collection<Object[]> rows) {
        return DataSet.of(fields, types, rows);
    }
}
