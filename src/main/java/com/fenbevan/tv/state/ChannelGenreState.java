/*
 * Catalog state for archive or new-arrival media, filtered by an optional channel and genre.
 * getContent picks one of four API calls depending on whether a channel is set and on newOnly.
 * Choosing a sub-genre from the menu enters a new ChannelGenreState with the same channel and
 * flag. An empty genre list marks the state as a sibling, so later selections replace it instead
 * of nesting under it.
 */
package com.fenbevan.tv.state;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.Channel;
import com.fenbevan.api.domain.Genre;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.adapters.GenreListAdapter;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

public class ChannelGenreState extends CatalogState
{
	/**
	 * These injected fields hide the context and stateManager inherited from the base classes, and
	 * this class's methods use these ones.
	 */
	@Inject
	private Context context;
	
	@Inject
	private StateManager stateManager;
	
	private Channel channel;
	
	private Genre genre;
	
	private boolean newOnly = false;
	
	private boolean siblingState = false;

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Genre getGenre() {
		return genre;
	}

	public void setGenre(Genre genre) {
		this.genre = genre;
	}

	public boolean isNewOnly() {
		return newOnly;
	}

	public void setNewOnly(boolean newOnly) {
		this.newOnly = newOnly;
	}

	@Override
	public void doTransition(Object o) {
		Genre genre = (Genre)o; 
		// A genre without an id, such as the ".." entry added in getMenuAdapter, goes back to the
		// parent.
		if (genre.getId() == null){
			stateManager.enter(getParent());
			return;
		}
		
		ChannelGenreState nextState = RoboGuice.getInjector(context).getInstance(ChannelGenreState.class);
		nextState.setChannel(channel);
		nextState.setGenre(genre);
		nextState.setNewOnly(newOnly);
		nextState.setParent(siblingState ? getParent() : this);
		stateManager.enter(nextState);
	}

	@Override
	protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
		if(channel != null){
			if (newOnly) {
				mClient.getChannelNewArrivals(channel, genre, page, perPage, sortField, sortDir, letter, callback);
			} else {
				mClient.getChannelArchive(channel, genre, page, perPage, sortField, sortDir, letter, callback);
			}
		} else {
			if (newOnly) {
				mClient.getNewArrivals(genre, page, perPage, sortField, sortDir, letter, callback);
			} else {
				mClient.getArchive(genre, page, perPage, sortField, sortDir, letter, callback);
			}
		}
	}

	@Override
	protected void getMenuAdapter(final ApiCallback<ArrayAdapter> callback) {
		mClient.getGenreList(channel, genre, newOnly, new ApiCallback<List<Genre>> () {
			@Override
			public void onSuccess(List<Genre> genres) {
				// With no sub-genres the callback is not called, so the previous state's menu
				// stays shown and its next selection must become this state's sibling.
				if (genres.isEmpty()) {
					siblingState = true;
					return;
				}
				
				// The ".." entry is added only below a genre or channel list state, where there is
				// a level to return to.
				if(getParent() instanceof ChannelGenreState || getParent() instanceof ChannelListState ){
					Genre upper = new Genre();
					upper.setName("..");
					genres.add(0, upper);
				}
				
				GenreListAdapter adapter = new GenreListAdapter(context, genres);
				callback.onSuccess(adapter);
			}
			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}
		});
	}
	
	public String toString() {
		return channel + " " + genre; 
	}

	@Override
	public String getPath() {
		// A channel without a genre shows the channel name, and neither shows a fixed label chosen
		// by newOnly. Any set genre shows the genre name.
		if(channel != null && genre == null){
			return channel.getName();
		} else if (channel == null && genre == null) {
			return newOnly ? "Новинки по жанрам" : "Архив по жанрам";
		}
		return genre.getName();
	}
}
