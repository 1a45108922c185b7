/*
 * Static helpers for the TV app: URL query parsing, screen size and dp-to-pixel conversion,
 * Unix-second timestamps and a long toast. Timestamps divide a millisecond instant by 1000, which
 * drops the remaining milliseconds. The Date overloads of getUnixTimestamp go through
 * forceTimeZone, which keeps the date's wall-clock fields and places them in the named zone
 * instead of the device zone.
 */
package com.fenbevan.tv.video;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.EtvApplication;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class Utils {
    /**
     * Decodes each name=value pair of the query as UTF-8. A repeated name keeps only its last
     * value, names stay in order of first appearance, a name without '=' gets an empty value and
     * a URL without a query gives no pairs.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
                query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                continue;
            }
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Below API 13 getSize is not called, so the point stays at (0, 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }

        return size;
    }

    public static int convertDpToPixel(Context context, float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static long getCurrentUnixTimestamp() {
        DateTime dt = new DateTime();
        return dt.getMillis()/1000;
    }
    /**
     * The zone name goes to DateTimeZone.forID, which throws on an unknown ID.
     */
    public static long getUnixTimestamp(Date date,String tzName) {
        final DateTimeZone tz = DateTimeZone.forID(tzName);
        DateTime dt = Utils.forceTimeZone(date, tz);
        return dt.getMillis()/1000;
    }
    public static long getUnixTimestamp(Date date, Timezone tz) {
        return getUnixTimestamp(date, tz.getTzName());
    }

    private static DateTime forceTimeZone(Date date, DateTimeZone tz ) {
        // Reads the date's wall-clock fields in the device's default zone, so 14:00 on the device
        // becomes 14:00 in tz below, a different instant whenever the two zones differ.
        DateTime startTimeLocal = (new DateTime(date)).toLocalDateTime().toDateTime();
        // A wall time inside a daylight-saving gap does not exist in tz, and toDateTime would
        // throw for it, so it is moved one hour forward first.
        if(tz.isLocalDateTimeGap(startTimeLocal.toLocalDateTime())) {
            startTimeLocal = startTimeLocal.toLocalDateTime().plusHours(1).toDateTime(tz);
        } else {
            startTimeLocal = startTimeLocal.toLocalDateTime().toDateTime(tz);
        }
        return startTimeLocal;
    }

    public static void showToast(int messageId) {
        // Uses the application context, so the toast needs no activity.
        Context context = EtvApplication.getAppContext();
        CharSequence toastText = context.getString(messageId);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, toastText, duration);
        toast.show();
    }

}
