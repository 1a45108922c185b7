/*
 * Lists channels in the plain menu item layout; ArrayAdapter writes each channel's toString() into
 * the list_item text view.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenbevan.api.domain.Channel;
import com.fenbevan.tv.R;

import java.util.List;

public class ChannelListAdapter extends ArrayAdapter<Channel> {

	public ChannelListAdapter(Context context, List<Channel> channels) {
		super(context, R.layout.menu_list_item, R.id.list_item, channels);
	}
}
