/*
 * Lists the time zones from Constants.LIVE_TIMEZONES in their stored order, one per row, each
 * shown by its toString().
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.Constants;

public class TimezoneAdapter extends ArrayAdapter<Timezone> {

    public TimezoneAdapter(Context context) {
        // The list starts empty, so the loop's adds are its only items.
        super(context, android.R.layout.simple_list_item_1);

        for (Timezone tz : Constants.LIVE_TIMEZONES) {
            add(tz);
        }
    }
}
