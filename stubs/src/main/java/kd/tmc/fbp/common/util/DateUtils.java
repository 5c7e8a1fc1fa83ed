// Stand-in for the shared treasury framework's DateUtils: date arithmetic, truncation, formatting and zone helpers.
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date getDataFormat(Date d, boolean startOfDay) {
        if (d == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        cal.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        cal.set(Calendar.SECOND, startOfDay ? 0 : 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getNextDay(Date d, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.DAY_OF_MONTH, n);
        return cal.getTime();
    }

    public static Date getLastDay(Date d, int n) {
        return getNextDay(d, -n);
    }

    public static Date truncateDate(Date d) {
        return getDataFormat(d, true);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return date2LocalDate(a).equals(date2LocalDate(b));
    }

    public static LocalDate date2LocalDate(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date getDateOfZoone(Date d, String zoneId) {
        if (d == null || zoneId == null || zoneId.trim().isEmpty()) {
            return d;
        }
        LocalDateTime ldt = LocalDateTime.ofInstant(d.toInstant(), ZoneId.of(zoneId));
        return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getFirstDateOfAnyMonth(Date d, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(d));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, offset);
        return cal.getTime();
    }

    public static Date getLastDateOfAnyMonth(Date d, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstDateOfAnyMonth(d, offset));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date d) {
        return getFirstDateOfAnyMonth(d, 0);
    }

    public static Date getLastMonth(Date d, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.MONTH, -n);
        return cal.getTime();
    }

    public static long getDiffHours(Date from, Date to) {
        return (to.getTime() - from.getTime()) / (60L * 60L * 1000L);
    }

    public static long getDiffMinute(Date from, Date to) {
        return (to.getTime() - from.getTime()) / (60L * 1000L);
    }
}
