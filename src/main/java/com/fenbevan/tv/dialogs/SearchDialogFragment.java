package com.fenbevan.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class SearchDialogFragment extends DialogFragment
{	
	public interface SearchDialogListener
	{
		public void onSearch(String text);
	}
	
	SearchDialogListener mListener;

    public SearchDialogFragment() {
    }

    /**
     * Called when the fragment is attached to an activity.  This function simply confirms that
     * the activity has implemented the {@link SearchDialogListener} interface, then sets up
     * variables for accessing the activity.
     * 
     * @param activity - the activity the fragment was attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            mListener = (SearchDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SearchDialogListener");
        }
    }

    /**
     * Constructs and returns two-button search dialog.
     * 
     * @param savedInstanceState - the saved state of the application.
     * @return builder.create() - this is the alert dialog that should be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // The builder will allow us to easily construct and display our dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle("Поиск");
        
        // Plain text field with no placeholder; the search text is read from it only when the
        // positive button is pressed.
        final EditText input = new EditText(getActivity());
        // Single-line mode lets the keyboard show the search action instead of a newline key.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setSingleLine();
        builder.setView(input);
        builder.setPositiveButton("Искать", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dlg, int id) 
            {
                String text = input.getText().toString();
                // The field is cleared after reading, so the callback still gets the typed text
                // and the field starts empty if this dialog is shown again.
                input.setText("");
             	// Empty input is passed on as an empty string.
             	mListener.onSearch(text);
            }
        });
        
        // No-op listener: Cancel only closes the dialog.
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dlg, int id) 
            {
                
            }
        });
        
        // Return Dialog.
        return builder.create();
    }
}
