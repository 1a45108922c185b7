package com.fenbevan.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenbevan.tv.R;

public class UpdateFragment extends DialogFragment
{
	/**
	 * Called when the user agrees to install the downloaded update.
	 */
	public interface UpdateListener
	{
		public void onUpdate();
	}

	private UpdateListener mListener;

    public UpdateFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement UpdateListener; otherwise attaching throws with
            // the activity's name.
            mListener = (UpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UpdateListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // "Later" and Back only close the dialog; it is offered again on the next resume.
        builder
        	.setTitle(R.string.update_dialog_title)
        	.setMessage(R.string.update_dialog_text)
        	.setPositiveButton(R.string.update_dialog_install, new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dlg, int id)
            	{
            		mListener.onUpdate();
            	}
            })
            .setNegativeButton(R.string.update_dialog_later, null);

        return builder.create();
    }
}
