/*
 * Base for list adapters that use one layout per row and leave filling it to subclasses. getView
 * reuses the recycled view when there is one, inflates the resource otherwise, and then passes the
 * row and its item to populateView.
 */
package com.fenbevan.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class CustomAdapter<T> extends ArrayAdapter<T>{
    private LayoutInflater mInflater;
    private int mResource;
	
	public CustomAdapter(Context context, int resource, List<T> objects) {
		// The superclass gets resource 0 because getView here inflates mResource itself.
		super(context, 0, objects);
        this.mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Inflated without attaching, so the ListView adds the row itself while parent still
            // supplies its layout params.
            view = mInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }

        final T item = getItem(position);
        populateView(view, item);
       
        return view;
    }
    
    /**
     * Implementations must set every view in the row, because a recycled row still holds the
     * previous item's values.
     */
    protected abstract void populateView(View view, T item);
}
