/*
 * Shared flow for paged catalog screens. onEnter sets up the sort button and breadcrumb, loads the
 * current page through the subclass's getContent and fills the side menu through getMenuAdapter.
 * Results reach the hosting activity in callbacks that update the grid, pagination label and page
 * buttons. nextPage, prevPage and sort all reload through loadContent, and the stored page changes
 * only when a response arrives.
 */
package com.fenbevan.tv.state;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.DorrilioActivity;
import com.fenbevan.tv.adapters.MediaListAdapter;
import com.google.inject.Inject;

import roboguice.util.Ln;

/**
 * Paged media list with a side menu; the context must be an DorrilioActivity.
 */
public abstract class CatalogState extends AbstractState
{
	@Inject
	protected Context context;

	@Inject
	protected EtvRestClient mClient;
    
	private String path = "";
	/**
	 * One-based page number, replaced by the page reported in each successful response.
	 */
	private int page = 1;
	private int perPage = 20;
	
	protected boolean sortable = true;
	
	protected String sortField = "on_air";
	protected String sortDir = "desc";
	protected String letter = "";
	
	@Override
	public void onEnter(boolean isContinuation) {
		Ln.i("Entered state %s, %s",  getClass().getSimpleName(), isContinuation);
    	
    	final DorrilioActivity activity = (DorrilioActivity)context;
		
		if(!sortable){
			activity.getSortButton().setVisibility(View.GONE);
		}else{
			// Each entry resets sorting to the defaults, so a sort chosen earlier is lost after
			// returning to this state.
			sortField = "on_air";
	    	sortDir = "desc";
	    	letter = "";
	    	
			activity.getSortButton().setVisibility(View.VISIBLE);
		}
		
		// A continuation reuses the breadcrumb entry already pushed. onExit pops one entry, so
		// pushes and pops must stay paired.
		if(!isContinuation){
			activity.getBreadCrumb().push(getPath());
		}
		
		// Uses the stored page, so re-entering the state shows the page it was last on; only sort
		// resets it to 1.
		loadContent(page, perPage);
		getMenuAdapter(new ApiCallback<ArrayAdapter>() {
			@Override
			public void onSuccess(ArrayAdapter adapter) {
				activity.showMenu();
				activity.getMenuListView().setAdapter(adapter);
			}
			@Override
			public void onFailure(Throwable t) {
				super.onFailure(t);
			}
		});
	}
	
	@Override
	public void onExit() {
    	Ln.i("Exited state %s", getClass().getSimpleName());
    	DorrilioActivity activity = (DorrilioActivity)context;
    	activity.getBreadCrumb().pop();
    }
	
	public String getPath(){
		return path;
	}
	
	public void setPath(String path){
		this.path = path;
	}
	
	private void loadContent(int page, int perPage){
		final DorrilioActivity activity = (DorrilioActivity)context;
		
		getContent(page, perPage, new ApiCallback<ItemPage<Media>>() {
			@Override
			public void onSuccess(ItemPage<Media> data) {
				CatalogState.this.page = data.getPage();
				activity.showVod();
				MediaListAdapter adapter = new MediaListAdapter(activity, data.getItems(), activity.getImageLoader());
				activity.getMediaGridView().setAdapter(adapter);
				activity.setPaginationInfo(data.getPage(), data.getPages());
				activity.getNextPageBtn().setEnabled(data.hasNext());
				activity.getPrevPageBtn().setEnabled(data.hasPrev());
				activity.setHasPreviousPage(data.hasPrev());
				activity.setHasNextPage(data.hasNext());
			}
			@Override
			public void onFailure(Throwable t) {
				// The grid and buttons are left as they were; the error is only printed.
				t.printStackTrace();
			}
		});
	}
	
	@Override
    public void nextPage(){
    	// The page moves once the page has arrived; no bounds check here, the buttons are enabled
    	// from hasNext/hasPrev.
    	loadContent(page + 1, perPage);
    }
	
	@Override
    public void prevPage(){
    	// With page 3 this requests page 2, and this.page stays 3 until the response reports 2.
    	loadContent(page - 1, perPage);
    }

	@Override
	public void sort(String sortField, String sortDir, String letter) {
		this.sortField = sortField;
		this.sortDir = sortDir;
		this.letter = letter;
		
		// Sorting restarts from the first page, since earlier page numbers referred to the old
		// order.
		this.page = 1;
		
		loadContent(this.page, perPage);
	}
	
	protected abstract void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback);
	protected abstract void getMenuAdapter(ApiCallback<ArrayAdapter> callback);
}
