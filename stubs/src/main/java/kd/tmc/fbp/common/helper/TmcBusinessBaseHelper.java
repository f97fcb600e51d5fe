/*
 * Stand-in for the host's treasury framework: exchange rates of a rate table as a data set.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** One row per currency: tarcurrency (its id) and rate (its rate into the target currency, 1 for the target). */
    public static DataSet getExChangeDataSetByTable(Long tableId, List<Long> currencyIds, Long targetCurrencyId, Date date) {
        List<Object[]> rows = new ArrayList<>();
        for (Long currency : currencyIds) {
            rows.add(new Object[]{currency, targetCurrencyId.equals(currency) ? BigDecimal.ONE
                    : BaseDataServiceHelper.getExchangeRate(tableId, currency, targetCurrencyId, date)});
        }
        return DataSet.of(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}, rows);
    }
}
