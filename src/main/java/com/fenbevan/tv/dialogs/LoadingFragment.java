/*
 * Shows a plain, spinner-style progress dialog with a loading message; it takes no input and
 * reports nothing back.
 */
package com.fenbevan.tv.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LoadingFragment extends DialogFragment
{
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setMessage("Загрузка...");
		
		return pd;
    }
}
