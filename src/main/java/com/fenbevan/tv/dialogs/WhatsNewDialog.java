package com.fenbevan.tv.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenbevan.tv.R;

/**
 * The release notes, shown once per version by DorrilioActivity. Same dialog as
 * EtvActivity.onCreateDialog(DIALOG_WHATS_NEW).
 */
public class WhatsNewDialog extends DialogFragment
{
    public WhatsNewDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A DialogFragment applies its own cancelable flag to the dialog, so it is set here.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.whats_new_in_release)
            .setTitle(R.string.whats_new_title)
            .setIcon(R.drawable.ic_launcher)
            .setPositiveButton("OK", null);

        return builder.create();
    }
}
