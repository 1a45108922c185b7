/*
 * Shows bookmark folders as list rows, each with the folder title and a count formatted with
 * thousands grouping; row recycling comes from CustomAdapter.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.api.domain.BookmarkFolder;
import com.fenbevan.tv.R;
import com.fenbevan.tv.util.StringUtils;

import java.util.List;

public class BookmarkFolderAdapter extends CustomAdapter<BookmarkFolder> {

	public BookmarkFolderAdapter(Context context, List<BookmarkFolder> items) {
		super(context, R.layout.menu_list_item_count, items);
	}

	/**
	 * A folder with a null id gets an empty count, so a recycled row never keeps the count of the
	 * folder shown before it.
	 */
	@Override
	protected void populateView(View convertView, BookmarkFolder item) {
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.titleCount)).setText(item.getId() != null ? StringUtils.formatThousands(item.getItemsCount()) : "");
	}
	
}
