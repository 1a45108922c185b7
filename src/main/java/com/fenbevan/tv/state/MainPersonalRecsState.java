/*
 * Personal recommendations listing: it tags itself with the PersonalRecs type for the breadcrumb
 * and menu, and loads each page from the client's call.
 */
package com.fenbevan.tv.state;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;

public class MainPersonalRecsState extends RatedContentState {
    public MainPersonalRecsState() {
        setItemType(MenuItem.ItemType.PersonalRecs);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getPersonalRecs( page, perPage, callback );
    }
}
