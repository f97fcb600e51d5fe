/*
 * Stand-in for the host's treasury framework: date arithmetic on java.util.Date in the JVM's time
 * zone.
 */
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class DateUtils {

    /** The start of the date's day (true), or its end, 23:59:59.999 (false). */
    public static Date getDataFormat(Date date, boolean isStart) {
        LocalDateTime start = day(date).atStartOfDay();
        return toDate(isStart ? start : start.plusDays(1).minusNanos(1_000_000));
    }

    /** The start of today. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now().atStartOfDay());
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** The date n days earlier, same time of day. */
    public static Date getLastDay(Date date, int days) {
        return toDate(time(date).minusDays(days));
    }

    /** The first day of the date's month. */
    public static Date getMinMonthDate(Date date) {
        return toDate(day(date).withDayOfMonth(1).atStartOfDay());
    }

    /** The last day of the date's month. */
    public static Date getMaxMonthDate(Date date) {
        return toDate(day(date).with(TemporalAdjusters.lastDayOfMonth()).atStartOfDay());
    }

    /** The first day of the date's quarter. */
    public static Date getFirstSeasonDate(Date date) {
        return toDate(day(date).with(IsoFields.DAY_OF_QUARTER, 1).atStartOfDay());
    }

    /** The last day of the date's quarter. */
    public static Date getLastSeasonDate(Date date) {
        return toDate(day(date).with(IsoFields.DAY_OF_QUARTER, 1).plusMonths(3).minusDays(1).atStartOfDay());
    }

    /** The date n months earlier, same time of day. */
    public static Date getLastMonth(Date date, int months) {
        return toDate(time(date).minusMonths(months));
    }

    /** The date n years earlier, same time of day. */
    public static Date getLastYear(Date date, int years) {
        return toDate(time(date).minusYears(years));
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static LocalDateTime time(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static LocalDate day(Date date) {
        return time(date).toLocalDate();
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
