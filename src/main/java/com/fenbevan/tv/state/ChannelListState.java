/*
 * Top-level catalog state that lists channels in the side menu while the grid shows archive or
 * new-arrival media with a null genre, chosen by newOnly. Selecting a channel enters a child
 * ChannelGenreState for that channel with the same newOnly flag.
 */
package com.fenbevan.tv.state;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.Channel;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.adapters.ChannelListAdapter;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class ChannelListState extends CatalogState
{
	@Inject
	private StateManager stateManager;
	
	/**
	 * Injected as an Activity and hiding the inherited Context field; the menu adapter and the
	 * injector lookup use this one.
	 */
	@Inject
	private Activity context;
	
	private boolean newOnly = false;
	
	public void setNewOnly(boolean newOnly) {
		this.newOnly = newOnly;
	}
	
	public boolean isNewOnly() {
		return this.newOnly;
	}
	
	@Override
	public void onReturnFromChildState() {
		Ln.i("Returned from child");
	}

	@Override
	public void doTransition(Object o) {
		Channel channel = (Channel)o;

		ChannelGenreState nextState = RoboGuice.getInjector(context).getInstance(ChannelGenreState.class);
		nextState.setNewOnly(newOnly);
		nextState.setChannel(channel);
		nextState.setParent(this);
		stateManager.enter(nextState);
		
		Ln.i("ArchiveRoot state transition to " + o + " " + o.getClass().toString());
	}

	@Override
	protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
		if(newOnly){
			mClient.getNewArrivals(null, page, perPage, sortField, sortDir, letter, callback);
		} else {
			mClient.getArchive(null, page, perPage, sortField, sortDir, letter, callback);
		}
	}

	@Override
	protected void getMenuAdapter(final ApiCallback<ArrayAdapter> callback) {
		mClient.getChannelList(new ApiCallback<List<Channel>>() {
			@Override
			public void onSuccess(List<Channel> channels) {
				ChannelListAdapter adapter = new ChannelListAdapter(context, channels);
				callback.onSuccess(adapter);
			}
			@Override
			public void onFailure(Throwable t) {
				// On failure no adapter is delivered, so the menu is left as it was and the error
				// is only printed.
				t.printStackTrace();
			}
		});
	}

	@Override
	public String getPath() {
		// Also the breadcrumb text that CatalogState.onEnter pushes for this state.
		return newOnly ? "Новинки по каналам" : "Архив по каналам";
	}
}
