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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenbevan.tv.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class RuSearchFragment extends DialogFragment
{
	/**
	 * Shares SearchDialogFragment's listener interface, so the host activity handles both search
	 * dialogs through one onSearch.
	 */
	SearchDialogFragment.SearchDialogListener mListener;
	/**
	 * Every key found by setupButtons, kept so that shift can relabel them.
	 */
	private List<View> mButtons = new ArrayList<View>();

    public RuSearchFragment() {
    }

    /**
     * Called when the fragment is attached to an activity.  This function simply confirms that
     * the activity has implemented the {@link SearchDialogFragment.SearchDialogListener} interface,
     * then sets up variables for accessing the activity.
     * 
     * @param activity - the activity the fragment was attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            mListener = (SearchDialogFragment.SearchDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SearchDialogListener");
        }
    }

    /**
     * Constructs and returns two-button search dialog with an on-screen keyboard.
     * 
     * @param savedInstanceState - the saved state of the application.
     * @return builder.create() - this is the alert dialog that should be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // The builder will allow us to easily construct and display our dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Obtain layout inflator to create view for Dialog.
        LayoutInflater inflater = 
        		(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              
        builder.setTitle("Поиск");

        ViewGroup kbd = (ViewGroup) inflater.inflate(R.layout.rukeyboard, null);

        final TextView tv = (TextView) kbd.findViewById(R.id.search);
        final View letters = kbd.findViewById(R.id.rukbd);
        final View numbers = kbd.findViewById(R.id.numkbd);

        setupButtons(kbd, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.backspace:
                        final CharSequence txt = tv.getText();
                        // Backspace on empty text does nothing.
                        if(txt.length() == 0) {
                            return;
                        }
                        tv.setText(txt.subSequence(0, txt.length() - 1));
                        break;
                    case R.id.shift:
                        // Shift swaps the case of every key label except shift and the toggle key.
                        // Each remaining key is cast to Button. Pressing shift again swaps the
                        // labels back.
                        for(View button : mButtons) {
                            if(button.getId() != R.id.shift && button.getId() != R.id.togglebtn) {
                                final Button btn = (Button) button;
                                final String val = btn.getText().toString();
                                btn.setText(WordUtils.swapCase(val));
                            }
                        }
                        break;
                    case R.id.togglebtn:
                        // Switch between the letter and the number keyboard
                        if(letters.getVisibility() == View.VISIBLE) {
                            letters.setVisibility(View.GONE);
                            numbers.setVisibility(View.VISIBLE);
                            // Moves focus to the toggle key of the keyboard just shown, so focus
                            // is not left on a hidden view. Each keyboard has its own key with
                            // this id, so the lookup is scoped to that keyboard.
                            numbers.findViewById(R.id.togglebtn).requestFocus();
                        } else {
                            letters.setVisibility(View.VISIBLE);
                            numbers.setVisibility(View.GONE);
                            letters.findViewById(R.id.togglebtn).requestFocus();
                        }
                        break;
                    default:
                        // Appends the key's current label, so letters come out in whatever case
                        // shift last set.
                        Button b = (Button) v;
                        tv.append(b.getText());
                        break;
                }
            }
        });

        // Attach view and create PositiveButton
        builder.setView(kbd);
        builder.setPositiveButton("Искать", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dlg, int id) 
            {
                // The text is passed on as typed, including an empty string.
                String text = tv.getText().toString();
             	mListener.onSearch(text);
            }
        });
        
        builder.setNegativeButton("Отмена", null);
        
        // Return Dialog.
        return builder.create();
    }

    /**
     * Walks the layout tree recursively. Every Button and ImageButton gets the same listener and
     * is recorded in mButtons.
     */
    private void setupButtons(ViewGroup vg, View.OnClickListener l) {
        for(int i = 0, j = vg.getChildCount(); i <= j; i++) {
            final View v = vg.getChildAt(i);
            if((v instanceof Button) || (v instanceof ImageButton)) {
                v.setOnClickListener(l);
                mButtons.add(v);
            } else if(v instanceof ViewGroup) {
                setupButtons((ViewGroup) v, l);
            }
        }
    }
}
