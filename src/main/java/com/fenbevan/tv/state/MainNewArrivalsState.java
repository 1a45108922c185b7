/*
 * New-arrivals listing: it tags itself with the NewArrivals type for the breadcrumb and menu, and
 * loads each requested page from the client's last-arrivals call.
 */
package com.fenbevan.tv.state;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;

public class MainNewArrivalsState extends RatedContentState {

    public MainNewArrivalsState() {
        setItemType(MenuItem.ItemType.NewArrivals);
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getLastArrivals( page, perPage, callback );
    }
}
