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
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenbevan.tv.R;

/**
 * Dialog that lets the user choose a sort field, a sort direction and a letter filter, and reports
 * their codes to the hosting activity.
 */
public class FilterFragment extends DialogFragment
{
    /**
     * Pairs the label shown in the spinner with the code passed to the listener. toString returns
     * the label because ArrayAdapter displays each item's toString.
     */
    public class SortField {
        private String title;
        private String code;
        public SortField(String t, String c) {
            title = t;
            code = c;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String toString() {
            return title;
        }
    }

    /**
     * The same label/code pairing, for the sort direction.
     */
    public class SortDir {
        private String dir;
        private String code;
        public SortDir(String d, String c) {
            dir = d;
            code = c;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String toString() {
            return dir;
        }
    }

    /**
     * Receives the sort code, direction code and letter code when OK is pressed.
     */
    public interface FilterListener {
        public void onFilter(String sort, String sortDir, String letter);
    }
    private FilterListener mFilterListener;

    public FilterFragment() {
    }

    /**
     * Called when the fragment is attached to an activity.  This function simply confirms that
     * the activity has implemented the {@link FilterListener} interface, then sets up
     * variables for accessing the activity.
     *
     * @param activity - the activity the fragment was attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails when the fragment attaches, naming the activity, rather than on the first OK
        // press.
        try {
            mFilterListener = (FilterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterListener");
        }
    }

    /**
     * Constructs and returns two-button dialog for choosing the catalog sorting and letter filter.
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

        // Inflate the view.
        final View view = inflater.inflate(R.layout.filterdialog, null);


        // The letter spinner gets no adapter here; its items come from the layout and are read
        // back as Strings.
        final Spinner sorts = (Spinner) view.findViewById(R.id.CatalogSorts);
        final Spinner sortDirs = (Spinner) view.findViewById(R.id.CatalogSortDirs);
        final Spinner catalogLetters = (Spinner) view.findViewById(R.id.CatalogLetters);

        // The spinner starts on its first entry, so the default sort is "on_air".
        ArrayAdapter<SortField> sortAdapter = new ArrayAdapter<SortField>(getActivity(),
                android.R.layout.simple_spinner_item, new SortField[]
                {
                        new SortField("Дата выхода", "on_air"),
                        new SortField("Название", "simple_name"),
                        new SortField("Рейтинг", "precalc_rating"),
                        new SortField("Оценка", "sort_by_star"),
                });

        // The first entry is selected on open, so the direction starts as "desc".
        ArrayAdapter<SortDir> sortDirAdapter = new ArrayAdapter<SortDir>(getActivity(),
                android.R.layout.simple_spinner_item, new SortDir[]
                {
                        new SortDir("По убыванию", "desc"),
                        new SortDir("По возрастанию", "asc"),
                });

        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortDirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sorts.setAdapter(sortAdapter);
        sortDirs.setAdapter(sortDirAdapter);

        // Set builder title, attach view and create PositiveButton
        builder.setTitle("Сортировки");
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int id)
            {
                SortField sortField = (SortField) sorts.getSelectedItem();
                SortDir sortDir = (SortDir) sortDirs.getSelectedItem();
                String letter = (String) catalogLetters.getSelectedItem();
                String letterCode;
                // Three special labels map to codes: "Все" gives an empty code, "A-Z" gives "EN"
                // and "0-9" gives "NUM". Any other entry is passed through unchanged as the letter
                // itself.
                if(letter.equals("Все")) {
                    letterCode = "";
                } else if(letter.equals("A-Z")) {
                    letterCode = "EN";
                } else if(letter.equals("0-9")) {
                    letterCode = "NUM";
                } else {
                    letterCode = letter;
                }
                mFilterListener.onFilter(sortField.getCode(), sortDir.getCode(), letterCode);
            }
        });

        // With a null listener the button only closes the dialog; onFilter is not called.
        builder.setNegativeButton("Отмена", null);

        // Return Dialog.
        return builder.create();
    }
}
