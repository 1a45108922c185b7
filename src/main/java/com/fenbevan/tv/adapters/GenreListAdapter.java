/*
 * Shows genres as list rows with the genre name and, where known, its count with thousands
 * grouping, using the counted menu item layout.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.api.domain.Genre;
import com.fenbevan.tv.R;
import com.fenbevan.tv.util.StringUtils;

import java.util.List;

public class GenreListAdapter extends CustomAdapter<Genre> {

	public GenreListAdapter(Context context, List<Genre> genres) {
		super(context, R.layout.menu_list_item_count, genres);
	}

	@Override
	protected void populateView(View convertView, Genre genre) {
		((TextView) convertView.findViewById(R.id.title)).setText(genre.getName());
		// A null count becomes an empty string rather than zero, which also clears the count on a
		// recycled row.
		String count = genre.getCount() != null ? StringUtils.formatThousands(genre.getCount().intValue()): "";
		((TextView) convertView.findViewById(R.id.titleCount)).setText(count);
	}
}
