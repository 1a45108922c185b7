package com.fenbevan.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.fenbevan.tv.R;

public class FivestarFragment extends DialogFragment
{
	/**
	 * Receives the doubled rating computed when OK is pressed.
	 */
	public interface FivestarListener
	{
		public void onFivestar(int rating);
	}
	
	private FivestarListener mListener;

    public FivestarFragment() {
    }

    /**
     * Called when the fragment is attached to an activity.  This function simply confirms that
     * the activity has implemented the {@link FivestarListener} interface, then sets up
     * variables for accessing the activity.
     * 
     * @param activity - the activity the fragment was attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement FivestarListener; otherwise attaching throws with
            // the activity's name.
            mListener = (FivestarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FivestarListener");
        }
    }

    /**
     * Constructs and returns two-button dialog for rating with stars.
     * 
     * @param savedInstanceState - the saved state of the application.
     * @return builder.create() - this is the alert dialog that should be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Obtain layout inflator to create view for Dialog.
        LayoutInflater inflater = 
        		(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        
        // Inflate the view.
        View view = inflater.inflate(R.layout.fivestardialog, null);
        final RatingBar bar = (RatingBar) view.findViewById(R.id.DialogRatingBar);
        // Starts at zero stars, so pressing OK without touching the bar reports 0.
        bar.setRating(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back, outside taps and Cancel all close the dialog without calling the listener.
        builder
        	.setTitle(R.string.fivestar_dialog_title)
        	.setCancelable(true)
        	.setView(view)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
            	public void onClick(DialogInterface dlg, int id)
            	{
            		// Star rating is reported on a doubled scale
            		int rating = (int) (bar.getRating() * 2);
            		// The int cast drops any fraction. For example, 3.5 stars gives 7 and 5 stars
            		// gives 10.
            		mListener.onFivestar(rating);
            	}
            })
            .setNegativeButton("Отмена", null);

        // Return Dialog.
        return builder.create();
    }
}
