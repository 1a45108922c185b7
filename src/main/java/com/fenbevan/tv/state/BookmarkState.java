/*
 * Unsortable catalog state for bookmarks. Content is requested for the set folder, which is null
 * at the top level. Only the top-level state builds a folder menu, and choosing a folder enters a
 * new BookmarkState. Folder states are kept as siblings under the top-level state.
 */
package com.fenbevan.tv.state;

import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.BookmarkFolder;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.adapters.BookmarkFolderAdapter;

import java.util.List;

import roboguice.RoboGuice;

public class BookmarkState extends CatalogState
{
	private BookmarkFolder folder;
	
	public BookmarkState() {
		sortable = false;
	}
	
	@Override
	protected void getContent(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
		mClient.getBookmarks(folder, page, perPage, callback);
	}
	
	@Override
	protected void getMenuAdapter(final ApiCallback<ArrayAdapter> callback) {
		// Inside a folder the callback is never called, so the menu set by the top-level state
		// stays on screen.
		if(this.folder != null){
			return;
		}
		mClient.getBookmarkFolders(new ApiCallback<List<BookmarkFolder>>() {
			@Override
			public void onSuccess(List<BookmarkFolder> folders) {
				// Synthetic first entry that is given only a title.
				BookmarkFolder folder = new BookmarkFolder();
				folder.setTitle("Все");
				folders.add(0, folder);
				
				BookmarkFolderAdapter adapter = new BookmarkFolderAdapter(context, folders);
				callback.onSuccess(adapter);
			}
			@Override
			public void onFailure(Throwable t) {
				t.printStackTrace();
			}
		});
		
	}

	@Override
	public String getPath() {
		return folder != null ? folder.toString() : "Избранное";
	}
	
	public BookmarkFolder getFolder() {
		return folder;
	}

	public void setFolder(BookmarkFolder folder) {
		this.folder = folder;
	}

	@Override
	public void doTransition(Object o) {
		BookmarkFolder folder = (BookmarkFolder)o;
		
		// An entry without an id leads back: inside a folder it enters the parent, and at the top
		// level it does nothing.
		if(folder.getId() == null){
			if(getFolder() != null){
				stateManager.enter(getParent());
			}
			return;
		}
		
		BookmarkState nextState = RoboGuice.getInjector(context).getInstance(BookmarkState.class);
		nextState.setFolder(folder);
		// The parent is always the top-level state, so moving from one folder to another replaces
		// a sibling instead of nesting deeper.
		nextState.setParent( getFolder() != null ? getParent() : this );
		stateManager.enter(nextState);
	};
}
