/*
 * Settings entry that performs a full reset after a confirmation dialog. The positive button
 * clears every key in the preference's shared preferences, deletes matching APK files from the
 * app's internal files directory and then closes the activity, which must be the context.
 */
package com.fenbevan.tv.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

import com.fenbevan.tv.R;

import java.io.File;
import java.io.FilenameFilter;

public class ResetPreference extends Preference {

	public ResetPreference(Context context) {
		super(context);
	}

	public ResetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResetPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * After confirmation, wipes every preference and downloaded fenbevan_*.apk, then leaves the app.
	 */
	protected void onClick() {
	    new AlertDialog.Builder(getContext())
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle(R.string.reset_warning_title)
	    .setMessage(R.string.reset_warning_text)
	    .setPositiveButton(R.string.reset_warning_yes, new DialogInterface.OnClickListener() {
	    
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            SharedPreferences.Editor editor = getEditor();
	            
	            editor.clear();
	            // commit() writes synchronously, so the cleared preferences are on disk before the
	            // activity is finished below.
	            editor.commit();
	            
	            // Only files directly in getFilesDir() are listed. For example, fenbevan_2.apk
	            // matches, while old_fenbevan_2.apk and fenbevan_2.apk.tmp do not.
	            File[] apks = getContext().getFilesDir().listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						// String.matches must cover the whole name, so only files starting with
						// "fenbevan_" and ending in ".apk" match.
						return filename.matches("fenbevan_.*\\.apk");
					}
				});
	            for(File apkFile: apks) {
	            	apkFile.delete();
	            }
	            Activity activity = (Activity)getContext();
	    		// Sends the whole task to the background before finishing, so the user leaves the
	    		// app instead of landing on an earlier screen of it.
	    		activity.moveTaskToBack(true);
	    		activity.finish();
	        }
	    
	    })
	    .setNegativeButton(R.string.reset_warning_no, null)
	    .show();		
	}
}
