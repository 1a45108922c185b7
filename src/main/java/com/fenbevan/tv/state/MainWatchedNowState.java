/*
 * Watched-now listing: it tags itself with the WatchedNow type for the breadcrumb and menu, and
 * loads each page from the client's watched-now call.
 */
package com.fenbevan.tv.state;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;

public class MainWatchedNowState extends RatedContentState {
    public MainWatchedNowState() {
        setItemType(MenuItem.ItemType.WatchedNow);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getWatchedNow( page, perPage, callback );
    }

}
