/*
 * Runs the live-TV channel screen. On entry it pushes a breadcrumb unless returning, reads the
 * saved timezone and category from the default shared preferences, and starts two separate
 * requests: one loads the channels for that timezone and category into the live list, the other
 * loads the category list into the side menu. The two replies can arrive in either order, so the
 * channel reply switches the screen to the live view and the menu reply only swaps the menu
 * adapter. Choosing a category is passed to the activity, and choosing a channel enters a new
 * injected instance of this state. prefs is set in onEnter and cleared in onExit, so setupUi
 * expects onEnter to have run.
 */
package com.fenbevan.tv.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.domain.LiveCategory;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.Constants;
import com.fenbevan.tv.DorrilioActivity;
import com.fenbevan.tv.adapters.LiveCategoryAdapter;
import com.fenbevan.tv.adapters.LiveChannelListAdapter;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class LiveChannelListState extends AbstractState {

	@Inject protected EtvRestClient mClient;
	@Inject protected Context context;

	/**
	 * Channel this instance was entered for; null on the root live screen, which changes both the
	 * breadcrumb label and the parent picked in doTransition.
	 */
	private LiveChannel channel;

	private SharedPreferences prefs;

	private String tzName;

	private LiveCategory category;

	private List<LiveCategory> mLiveCategories;

	public LiveChannelListState() {
	}

	public LiveChannelListState(LiveChannel channel) {
		this.channel = channel;
	}

	@Override
	public void onEnter( boolean isReturning ) {
		Ln.i( "Entered state %s, %s", this.getClass().getSimpleName(), isReturning );

		final DorrilioActivity activity = (DorrilioActivity)context;
		if ( ! isReturning ) {
			activity.getBreadCrumb().push(getPath());
		}

		// Has to be assigned before setupUi, which reads the timezone and category from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

		setupUi();

		getMenuAdapter( new ApiCallback<ArrayAdapter>() {
			@Override
			public void onSuccess( ArrayAdapter menuAdapter ) {
				Log.d( "xxx2", menuAdapter.toString() );
				// No showMenu() here: it would hide the live list if the channels arrived first.
				activity.getMenuListView().setAdapter(menuAdapter);
			}

			@Override
			public void onFailure( Throwable e ) {
				super.onFailure( e );
			}
		}	 );

	}

	private void getMenuAdapter( final ApiCallback<ArrayAdapter> callback ) {
        mClient.getLiveCategoryList( new ApiCallback<List<LiveCategory>>() {
            public void onSuccess( List<LiveCategory> result ) {
                // With an empty list the callback is never called, so the menu keeps whatever
                // adapter it already had.
                if ( result.isEmpty() ) {
                    return;
                }

                // Prepends an entry with a null id for all channels, which matches the default
                // category in setupUi; three categories from the server give an adapter with four
                // rows.
                result.add(0, new LiveCategory(null, "Все каналы"));

                // fill category list
                LiveCategoryAdapter categoryAdapter = new LiveCategoryAdapter( context, result );
                callback.onSuccess(categoryAdapter);
            }

            public void onFailure(Throwable e) {
                callback.onFailure(e);
            }
        } );
	}

	private void setupUi() {
		final DorrilioActivity activity = (DorrilioActivity) context;

		tzName = prefs.getString( "live_tz_name", "Europe/Moscow" );

		String catName = prefs.getString("live_category_name", "Все каналы");
		long catId = prefs.getLong("live_category_id", 0L);

		// A stored id of 0, which is also the default when nothing is saved, becomes a null id and
		// so requests every category.
		category = new LiveCategory(catId!=0?catId:null, catName);

		// Starts from the first timezone's city, so an unknown saved zone still shows a label; if
		// several entries share the zone name, the last match wins.
		String tzCityName = Constants.LIVE_TIMEZONES.get(0).getCityName();

		// search for city name by timezone
		for(Timezone tz: Constants.LIVE_TIMEZONES) {
			if (tz.getTzName().equals( tzName )) {
				tzCityName = tz.getCityName();
			}
		}

		activity.getTimezoneBtn().setText( tzCityName );

		mClient.getLiveChannelListV2( tzName, category.id, new ApiCallback<List<LiveChannel>>() {
			public void onSuccess(List<LiveChannel> channels) {

				// favorites first
				Collections.sort(channels, new Comparator<LiveChannel>() {
					@Override
					public int compare(LiveChannel lhs, LiveChannel rhs) {
						if (lhs.isFavorite() && !rhs.isFavorite()) {
							return -1;
						} else if (!lhs.isFavorite() && rhs.isFavorite()) {
							return 1;
						} else {
							return 0;
						}
					}
				});

				// Stored in whole seconds.
				activity.setLastTsScheduleLoaded(System.currentTimeMillis() / 1000);
				activity.showLive();
				LiveChannelListAdapter adapter = new LiveChannelListAdapter(
						context,
						channels,
						activity.getImageLoader()
				);

				activity.getLiveChannelListView().setAdapter(adapter);
				activity.getLiveChannelListView().requestFocus();
				activity.focusOnLastChannel();
			}

			// A failure is only printed; the live list and its focus stay as they were.
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		} );

	}

	@Override
	public void onExit() {
		Ln.i( "Exited state %s", this.getClass().getSimpleName() );
		prefs=null;
		((DorrilioActivity)context).getBreadCrumb().pop();
	}

	public String getPath() {
		return ( channel==null ? "Прямой эфир" : channel.getName() );
	}

	@Override
	public void doTransition( Object data ) {
		DorrilioActivity activity = (DorrilioActivity)context;
		// A category pick is handed to the activity and does not change state.
		if ( data instanceof LiveCategory ) {
			activity.onCategoryChange((LiveCategory)data);
			return;
		}

		// Any other data must be a LiveChannel, or the cast throws ClassCastException.
		LiveChannel channel = (LiveChannel)data;
		LiveChannelListState state = RoboGuice.getInjector( context ).getInstance( LiveChannelListState.class );
		state.setChannel( channel );
		// A pick from a channel screen makes a sibling under the same parent, so the chain stays
		// root then one channel instead of growing with each pick.
		if ( this.channel!=null ) {
			state.setParent( getParent() );
		} else {
			state.setParent( this );
		}

		stateManager.enter( state );

		Ln.i( "ArchiveRoot state transition to " + data + " " + data.getClass().toString() );

	}

	// Setters / Getters

	public void setChannel( LiveChannel channel ) {
		this.channel=channel;
	}

	/**
	 * The sort arguments are ignored; this only reloads with the stored timezone and category.
	 */
	@Override
	public void sort(String sort, String sortOrder, String letter) {
		setupUi();
	}

	@Override
	public void nextPage() {

	}

	@Override
	public void prevPage() {

	}
}
