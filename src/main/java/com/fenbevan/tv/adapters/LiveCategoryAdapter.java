/*
 * Lists live categories in the platform's one-line layout, with each category's toString() as the
 * row text.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenbevan.api.domain.LiveCategory;

import java.util.List;

public class LiveCategoryAdapter extends ArrayAdapter<LiveCategory> {

    public LiveCategoryAdapter(Context context, List<LiveCategory> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
