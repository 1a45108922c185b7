/*
 * Preference whose summary is the user_name value from the default shared preferences, read again
 * on each call; each constructor stores the context through init() for that read.
 */
package com.fenbevan.tv.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class UserInfoPreference extends Preference
{
	private Context context;

	public UserInfoPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public UserInfoPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public UserInfoPreference(Context context) 
	{
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		this.context = context;
	}
	
	@Override
	public CharSequence getSummary() 
	{
		String summary = "";
	
		// Kept only if reading the preferences throws; a missing user_name yields an empty summary
		// instead.
		String username = "-";
		
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			username = prefs.getString("user_name", "");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		summary += "" + String.format("%s", username);
	
    	return summary;
    }
}
