/*
 * Formats a date as a second-precision timestamp string in the default time zone.
 */
package kd.mpscmm.msrcs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 格式化为 yyyy-MM-dd HH:mm:ss，null 为 null。
     */
    public static String getDateTimeFormat(Date date) {
        if (date == null) {
            return null;
        }
        // The formatter is created per call rather than shared, because SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
