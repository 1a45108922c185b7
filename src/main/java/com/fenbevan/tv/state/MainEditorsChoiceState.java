/*
 * Editors' choice listing: it tags itself with the EditorsChoice type for the breadcrumb and menu,
 * marks menu row 0 as checked on Honeycomb and newer, then loads the requested page from the
 * client's editors-choice call.
 */
package com.fenbevan.tv.state;

import android.os.Build;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;
import com.fenbevan.tv.DorrilioActivity;

public class MainEditorsChoiceState extends RatedContentState {
    public MainEditorsChoiceState() {
        setItemType(MenuItem.ItemType.EditorsChoice);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            ((DorrilioActivity) context).getMenuListView().setItemChecked( 0, true );
        }

        mClient.getEditorsChoice( page, perPage, callback );
    }
}
