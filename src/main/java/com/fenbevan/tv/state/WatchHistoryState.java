package com.fenbevan.tv.state;

import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;

/**
 * Catalog listing of the user's watch history: pages come from the client's history call, sorting
 * is off, the side menu gets a null adapter, and the breadcrumb shows a fixed label.
 */
public class WatchHistoryState extends CatalogState {
    public WatchHistoryState() {
        this.sortable = false;
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.getWatchHistory( page, perPage, callback );
    }

    @Override
    protected void getMenuAdapter(ApiCallback<ArrayAdapter> callback) {
        callback.onSuccess(null);
    }

    @Override
    public String getPath() {
        return "История просмотров";
    }

}
