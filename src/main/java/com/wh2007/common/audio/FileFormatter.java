package com.wh2007.common.audio;

import java.text.NumberFormat;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class FileFormatter {

    /**
     * 文件大小转换
     *
     * @param size     转换文件大小
     * @param withUnit 是否带单位
     * @return 转换结果
     */
    public static String formatFileSize(long size, boolean withUnit) {
        String[] units = {" B", " KB", " MB", " GB", " TB", " PB", " EB", " ZB", " YB"};
        // Example: 1536 gives digitGroups 1 and "1.50 KB"; 500 gives "500.00 B".
        int digitGroups = size < 1024 ? 0 : (int) (Math.log(size) / Math.log(1024));
        double display = size / Math.pow(1024, digitGroups);
        if (withUnit) {
            return String.format(Locale.ENGLISH, "%.2f%s", display, units[digitGroups]);
        } else {
            return String.format(Locale.ENGLISH, "%.2f", display);
        }
    }

    /**
     * 比率转换
     *
     * @param value   数值
     * @param mxValue 最大值
     * @return 转换结果
     */
    public static String formatPercent(long value, long mxValue) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        // Uses the default locale, unlike formatFileSize. Example: 1 of 3 gives "33.33".
        return numberFormat.format((value / (double) mxValue) * 100);
    }
}
