/*
 * Stand-in for the host platform: exchange rates from the bd_exrate records.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rate of the newest record of that table and currency pair effective on or before the date, or null. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", sourceCurrencyId)
                .and("cur", "=", targetCurrencyId).and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query(null, "bd_exrate", "excval", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
