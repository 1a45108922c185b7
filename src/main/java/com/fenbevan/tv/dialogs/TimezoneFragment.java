/*
 * Lets the user pick a time zone from a list dialog and passes the chosen zone's name to the host
 * activity. The host activity becomes the listener in onAttach, so it must implement
 * TimezoneListener. The list rows come from TimezoneAdapter, and tapping a row reports it and
 * closes the dialog.
 */
package com.fenbevan.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.Constants;
import com.fenbevan.tv.adapters.TimezoneAdapter;

public class TimezoneFragment extends DialogFragment {
    public interface TimezoneListener
    {
        void onTimezoneChanged(String tzName);
    }

    private TimezoneListener mListener;

    public TimezoneFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (TimezoneListener) activity;
        } catch (ClassCastException e) {
            // Rethrowing with the activity's name turns a wiring mistake into a clear failure at
            // attach time instead of a later failure on the first tap.
            throw new ClassCastException(activity.toString()
                    + " must implement TimezoneListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set builder title
        builder.setTitle(String.format("Выберите один из %d часовых поясов", Constants.LIVE_TIMEZONES.size()));

        ListView lv = new ListView(getActivity());
        lv.setAdapter(new TimezoneAdapter(getActivity()));

        builder.setView(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Timezone items reach the listener; any other item still closes the dialog
                // without a callback.
                final Object selected = parent.getAdapter().getItem(position);
                if(selected instanceof Timezone) {
                    Timezone timezone = (Timezone) selected;
                    mListener.onTimezoneChanged(timezone.getTzName());
                }
                dismiss();
            }
        });

        // Return Dialog.
        return builder.create();
    }
}
