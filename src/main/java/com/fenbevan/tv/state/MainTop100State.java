/*
 * Top 100 listing: it tags itself with the Top100 type for the breadcrumb and menu, and loads each
 * requested page from the client's top-100 call.
 */
package com.fenbevan.tv.state;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;

public class MainTop100State extends RatedContentState {
    public MainTop100State() {
        setItemType(MenuItem.ItemType.Top100);
    }

    @Override
    protected void getContent( int page, int perPage, ApiCallback<ItemPage<Media>> callback ) {
        mClient.getTop100( page, perPage, callback );
    }
}
