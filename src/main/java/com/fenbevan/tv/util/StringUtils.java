/*
 * Formats whole numbers with a chosen thousands separator, a space by default.
 */
package com.fenbevan.tv.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {

    public static String formatThousands(long l) {
        return formatThousands(l, ' ');
    }

    public static String formatThousands(long l, char delim) {
        DecimalFormatSymbols sym = new DecimalFormatSymbols(new Locale("en_US"));
        sym.setGroupingSeparator(delim);
        // Digits are grouped in threes, so 1234567 becomes "1 234 567". A long has no fraction, so
        // the ".##" part never shows.
        DecimalFormat formatter = new DecimalFormat("###,###.##", sym);
        return formatter.format(l);
    }
}
