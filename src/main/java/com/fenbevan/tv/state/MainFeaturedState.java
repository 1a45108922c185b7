/*
 * Featured listing: it tags itself with the Featured type for the breadcrumb and menu, and loads
 * each requested page from the client's featured call.
 */
package com.fenbevan.tv.state;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;

public class MainFeaturedState extends RatedContentState {
    public MainFeaturedState() {
        setItemType(MenuItem.ItemType.Featured);
    }

    @Override
    protected void getContent( int page, int perPage, ApiCallback<ItemPage<Media>> callback ) {
        mClient.getFeatured( page, perPage, callback );
    }
}
