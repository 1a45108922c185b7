/*
 * Volley's NetworkImageView with a fixed placeholder: every constructor chains down to the
 * three-argument one, which sets the loading_thumb drawable as the default image shown until the
 * network image loads.
 */
package com.fenbevan.tv.image;

import android.content.Context;
import android.util.AttributeSet;

import com.fenbevan.tv.R;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView 
{
	public NetworkImageView(Context context) {
		this(context, null);
	}
	
	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setDefaultImageResId(R.drawable.loading_thumb);
	}
}
