/*
 * Catalog listing for a text search. getContent sends the stored query to the client's search,
 * sorting is switched off, the side menu gets a null adapter, and the breadcrumb shows the query
 * after a fixed prefix.
 */
package com.fenbevan.tv.state;

import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;

public class SearchState extends CatalogState {

    private String query;

    public SearchState() {
        this.sortable = false;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Should be set before the state is entered; a null query is sent to search as is and reads as
     * "null" in getPath.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        mClient.search(query, page, perPage, callback);
    }

    @Override
    protected void getMenuAdapter(ApiCallback<ArrayAdapter> callback) {
        callback.onSuccess(null);
    }

    @Override
    public String getPath() {
        return "Поиск: " + query;
    }
}
