/*
 * Money helpers: two-decimal formatting, multiplication and addition done through BigDecimal, and
 * timestamp formatting.
 */
package com.ph.gzdc.dcph.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 金额计算与格式化
 */
public class MathUtil {

    /**
     * 保留两位小数，如 12.5 -> "12.50"
     */
    public static String changeDouble(double d) {
        // Locale.US forces a dot as the decimal separator, whatever the device locale.
        DecimalFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        // HALF_UP rounds ties away from zero, so 0.125 gives "0.13".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(d);
    }

    /**
     * 单价×数量
     */
    public static double mul(double price, int num) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so mul(0.1, 3) gives 0.3
        // rather than 0.30000000000000004.
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(num)).doubleValue();
    }

    /**
     * 两数相加
     */
    public static double sum(double a, double b) {
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 毫秒时间转为日期文字
     */
    public static String getDate(long ms) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }
}
