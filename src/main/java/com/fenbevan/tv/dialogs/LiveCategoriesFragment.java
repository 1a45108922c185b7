package com.fenbevan.tv.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbevan.api.domain.LiveCategory;
import com.fenbevan.tv.adapters.LiveCategoryAdapter;

import java.util.List;

public class LiveCategoriesFragment extends DialogFragment {
    /**
     * Called with the category row the user tapped.
     */
    public interface LiveCategoryListener
    {
        public void onCategoryChange(LiveCategory liveCategory);
    }

    private LiveCategoryListener mListener;
    /**
     * Held only in this field; nothing in the saved state restores it.
     */
    private List<LiveCategory> mCategories;

    public LiveCategoriesFragment() {
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog hands this list straight
     * to the adapter.
     */
    public void setCategories(List<LiveCategory> categories) {
        mCategories = categories;
    }

    /**
     * Called when the fragment is attached to an activity.  This function simply confirms that
     * the activity has implemented the {@link LiveCategoryListener} interface, then sets up
     * variables for accessing the activity.
     *
     * @param activity - the activity the fragment was attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement LiveCategoryListener; otherwise attaching throws
            // with the activity's name.
            mListener = (LiveCategoryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LiveCategoryListener");
        }
    }

    /**
     * Constructs and returns a dialog listing the live channel categories.
     *
     * @param savedInstanceState - the saved state of the application.
     * @return builder.create() - this is the alert dialog that should be displayed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set builder title
        builder.setTitle("Категории каналов");

        ListView lv = new ListView(getActivity());
        lv.setAdapter(new LiveCategoryAdapter(getActivity(), mCategories));

        builder.setView(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Object selected = parent.getAdapter().getItem(position);
                // Rows that are not a LiveCategory are ignored, but any click still dismisses the
                // dialog.
                if(selected instanceof LiveCategory) {
                    LiveCategory category = (LiveCategory) selected;
                    mListener.onCategoryChange(category);
                }
                dismiss();
            }
        });

        // Return Dialog.
        return builder.create();
    }
}
