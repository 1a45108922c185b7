/*
 * Top 7 listing: it tags itself with the Top7 type for the breadcrumb and menu, and loads each
 * requested page from the client's top-7 call.
 */
package com.fenbevan.tv.state;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;

public class MainTop7State extends RatedContentState {

    public MainTop7State() {
        setItemType(MenuItem.ItemType.Top7);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getTop7( page, perPage, callback );
    }
}
