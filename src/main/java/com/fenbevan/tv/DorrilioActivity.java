/*
 * Runs the TV app's main screen: a menu of radio buttons, a category grid, a media grid and a
 * live-channel grid, whose contents come from a StateManager that enters injected state objects
 * when menu buttons, search, filter, timezone or category callbacks fire. The states call back
 * into the public getters, show methods and paging setters here to switch which grids are visible
 * and to tell the key listener whether paging is possible. On creation it may show a what's-new
 * dialog and schedules a repeating update alarm; unless an update is needed, it also fetches a
 * server message, device settings (which enter the live state) and the user name. Clicking a live
 * channel resolves a stream URL. Returning from the player with an up or down key clicks the
 * neighbouring channel, and onResume re-enters the live state when its schedule is older than the
 * reload interval.
 */
package com.fenbevan.tv;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.DeviceSettings;
import com.fenbevan.api.domain.HardcodedMessage;
import com.fenbevan.api.domain.LiveCategory;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.api.domain.UserInfo;
import com.fenbevan.tv.adapters.MediaListAdapter;
import com.fenbevan.tv.dialogs.FilterFragment;
import com.fenbevan.tv.dialogs.LiveCategoriesFragment;
import com.fenbevan.tv.dialogs.SearchDialogFragment;
import com.fenbevan.tv.dialogs.TimezoneFragment;
import com.fenbevan.tv.dialogs.WhatsNewDialog;
import com.fenbevan.tv.state.BookmarkState;
import com.fenbevan.tv.state.ChannelGenreState;
import com.fenbevan.tv.state.ChannelListState;
import com.fenbevan.tv.state.LiveChannelListState;
import com.fenbevan.tv.state.MainEditorsChoiceState;
import com.fenbevan.tv.state.SearchState;
import com.fenbevan.tv.state.StateManager;
import com.fenbevan.tv.state.WatchHistoryState;
import com.fenbevan.tv.ui.BreadcrumbView;
import com.fenbevan.tv.util.VersionUtils;
import com.fenbevan.tv.video.ApiConnector;
import com.google.inject.Inject;

import java.net.HttpURLConnection;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Implements the four dialog listener interfaces so each dialog fragment's result arrives in
 * onSearch, onFilter, onTimezoneChanged or onCategoryChange, all of which act through
 * stateManager.
 */
public class DorrilioActivity extends EtvActivity implements SearchDialogFragment.SearchDialogListener,
        FilterFragment.FilterListener, TimezoneFragment.TimezoneListener, LiveCategoriesFragment.LiveCategoryListener {
    /**
     * Bound by RoboGuice view injection to ids in the main layout, which onCreate sets before it
     * wires any listener to these views.
     */
    @InjectView(R.id.mainMenu)
    RadioGroup mainMenu;

    @InjectView(R.id.LiveBtn)
    RadioButton liveBtn;

    @InjectView(R.id.ChannelsBtn)
    RadioButton channelsBtn;

    @InjectView(R.id.ArchiveBtn)
    RadioButton archiveBtn;

    @InjectView(R.id.ArchiveChannelsBtn)
    RadioButton archiveChannelsBtn;

    @InjectView(R.id.WatchHistoryBtn)
    RadioButton watchHistoryBtn;

    @InjectView(R.id.BookmarksBtn)
    RadioButton bookmarksBtn;

    @InjectView(R.id.SearchBtn)
    RadioButton searchBtn;

    @InjectView(R.id.newArrivalsBtn)
    RadioButton newBtn;

    @InjectView(R.id.mainPageBtn)
    RadioButton mainPageBtn;

    @InjectView(R.id.nextPageBtn)
    Button nextPageBtn;

    @InjectView(R.id.prevPageBtn)
    Button prevPageBtn;

    @InjectView(R.id.filterBtn)
    Button filterBtn;

    @InjectView(R.id.timezoneBtn)
    Button timezoneBtn;

    @InjectView(R.id.settingsBtn)
    Button settingsBtn;

    @InjectView(R.id.menuListView)
    GridView menuListView;

    @InjectView(R.id.mediaGridView)
    GridView mediaGridView;

    @InjectView(R.id.liveChannelListView)
    GridView liveChannelListView;

    @InjectView(R.id.mainBreadcrumb)
    BreadcrumbView breadCrumb;

    @InjectView((R.id.versionText))
    TextView versionText;

    @InjectView(R.id.paginationView)
    TextView paginationText;

    @InjectView(R.id.liveHelpText)
    TextView liveHelpText;

    /**
     * Single injected navigator: menu buttons, dialog callbacks and paging all act on the screen
     * through enter, nextPage, prevPage, sort or doTransition on this instance.
     */
    @Inject
    private StateManager stateManager;

    public static int DIALOG_LIVE_CATEGORIES = 106;
    /**
     * Maximum age, in seconds, of the live schedule before onResume re-enters the live state. It
     * is compared with wall-clock seconds there, so a schedule loaded at second 1000 is refreshed
     * on a resume from second 1301 on.
     */
    private static int LIVE_RELOAD_INTERVAL = 300;

    private PendingIntent mAlarmSender;
    private List<LiveCategory> mLiveCategories;

    /**
     * Set by onActivityResult when SearchActivity returns and consumed once in onResume, which
     * runs after it, so the search state is entered while the activity is resumed.
     */
    private String searchQuery = null;

    /**
     * Set by the current state. The media grid key listener turns a D-pad press at the grid edge
     * into a page change only when the matching flag is true.
     */
    private boolean hasPreviousPage = false;
    private boolean hasNextPage = false;

    /**
     * Remembers the live channel the user last started, and whether playback was launched, so
     * focusOnLastChannel and onResume can restore the list and decide on a schedule reload after
     * the player returns.
     */
    private LiveChannel lastLiveChannel = null;
    private boolean liveIsStarted = false;
    /**
     * Timestamp in seconds of the last live schedule load, so callers of the setter must pass
     * seconds. It stays -1 until set, which makes the age check in onResume exceed the interval.
     */
    private long lastTsScheduleLoaded = -1L;

    public void setHasPreviousPage(boolean value) {
        hasPreviousPage = value;
    }

    public void setHasNextPage(boolean value) {
        hasNextPage = value;
    }

    public void setLastTsScheduleLoaded(long lastTsScheduleLoaded) {
        this.lastTsScheduleLoaded = lastTsScheduleLoaded;
    }

    /**
     * First visible row of the live grid when a channel was clicked. At -1, meaning no click yet,
     * focusOnLastChannel skips the scroll.
     */
    private int firstVisiblePosition = -1;

    /**
     * Finds the last started channel in the live grid by id with a linear search, selects and
     * focuses it, then scrolls back to where the grid stood when it was clicked. Nothing happens
     * if no channel was started, if onCategoryChange cleared it, or if the current adapter doesn't
     * contain it. Assumes the grid has an adapter holding LiveChannel items.
     */
    public void focusOnLastChannel() {
        if(lastLiveChannel != null) {
            GridView list = getLiveChannelListView();
            int position = -1;
            int count = list.getAdapter().getCount();

            for (int i = 0; i < count; i++) {
                // Matching by id lets a channel object from an earlier load still find its entry
                // in the current adapter.
                if (((LiveChannel) list.getAdapter().getItem(i)).getId().equals(lastLiveChannel.getId())) {
                    position = i;
                    break;
                }
            }

            if (position >= 0) {
                list.setSelection(position);
                list.requestFocus();

                if(firstVisiblePosition >= 0) {
                    list.smoothScrollToPosition(firstVisiblePosition);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        Ln.i("Activity created");
        ApiConnector.clearCache();

        initAutoUpdate();

        // The server message, device settings and user info are fetched only when needUpdate
        // reports no pending update.
        if(!needUpdate()) {
            checkForMessage();
            checkDeviceSettings();
            checkUserInfo();
        }

        // Seeds the player preference only when it is absent: the internal player on KitKat (API
        // 19) and later, the external one before. A value the user has already chosen is never
        // overwritten.
        if(!prefs.contains("use_internal_player")) {
            boolean useInternal;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                useInternal = true;
            } else {
                useInternal = false;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("use_internal_player", useInternal);
            editor.apply();
        }

        // One listener serves the nine menu radio buttons. Each case gets a fresh state from the
        // RoboGuice injector and enters it. Channels and new arrivals set newOnly to true, and the
        // archive channel list sets it to false; the media grid's click listener later reads this
        // back into the isNew extra.
        View.OnClickListener mainMenuClick = view -> {
            switch (view.getId()) {
                case R.id.mainPageBtn:
                    initMainState();

                    break;
                case R.id.ChannelsBtn:
                    initChannelsState();

                    break;
                case R.id.newArrivalsBtn:
                    initNewArrivalsState();

                    break;
                case R.id.ArchiveBtn: {
                    ChannelGenreState state = RoboGuice.getInjector(this).getInstance(ChannelGenreState.class);
                    stateManager.enter(state);

                    break;
                }
                case R.id.ArchiveChannelsBtn: {
                    ChannelListState state = RoboGuice.getInjector(this).getInstance(ChannelListState.class);
                    state.setNewOnly(false);
                    stateManager.enter(state);

                    break;
                }
                case R.id.WatchHistoryBtn: {
                    WatchHistoryState state = RoboGuice.getInjector(this).getInstance(WatchHistoryState.class);
                    stateManager.enter(state);
                    break;
                }
                case R.id.BookmarksBtn: {
                    BookmarkState state = RoboGuice.getInjector(this).getInstance(BookmarkState.class);
                    stateManager.enter(state);

                    break;
                }
                case R.id.LiveBtn:
                    LiveChannelListState state = RoboGuice.getInjector(this).getInstance(LiveChannelListState.class);

                    stateManager.enter(state);
                    break;
                case R.id.SearchBtn:
                    // Search opens SearchActivity for a result when the built-in keyboard
                    // preference is on (its default is isGoogleTV), and a dialog fragment
                    // otherwise. No state is entered here: the query arrives later through
                    // onActivityResult or onSearch.
                    if (prefs.getBoolean("enable_builtin_keyboard", isGoogleTV)) {
                        Intent intent = new Intent(DorrilioActivity.this, SearchActivity.class);
                        startActivityForResult(intent, SEARCH_REQUEST_CALL);
                    } else {
                        SearchDialogFragment df = new SearchDialogFragment();
                        df.show(getSupportFragmentManager(), "search_fragment");
                    }

                    return;
            }
        };

        mainPageBtn.setOnClickListener(mainMenuClick);
        newBtn.setOnClickListener(mainMenuClick);
        archiveBtn.setOnClickListener(mainMenuClick);
        archiveChannelsBtn.setOnClickListener(mainMenuClick);
        bookmarksBtn.setOnClickListener(mainMenuClick);
        channelsBtn.setOnClickListener(mainMenuClick);
        liveBtn.setOnClickListener(mainMenuClick);
        searchBtn.setOnClickListener(mainMenuClick);
        watchHistoryBtn.setOnClickListener(mainMenuClick);

        // The paging buttons leave it to the current state, through stateManager, to decide what
        // the next and previous pages are.
        nextPageBtn.setOnClickListener(view -> stateManager.nextPage());
        prevPageBtn.setOnClickListener(view -> stateManager.prevPage());

        // A category grid click passes the raw adapter item to stateManager, which picks the next
        // state from it.
        menuListView.setOnItemClickListener((adapterView, view, i, l) -> {
            Object item = adapterView.getAdapter().getItem(i);
            stateManager.doTransition(item);
        });

        settingsBtn.setOnClickListener(view -> {
            startActivity(new Intent(this, FenbevanPreferencesActivity.class));
        });

        filterBtn.setOnClickListener(view -> {
            FilterFragment sortDialog = new FilterFragment();
            sortDialog.show(getSupportFragmentManager(), "sort_filter");
        });
        
        timezoneBtn.setOnClickListener(view -> {
            TimezoneFragment timezoneDialog = new TimezoneFragment();
            timezoneDialog.show(getSupportFragmentManager(), "timezone");
        });

        // Clicks are ignored while the grid holds another adapter type, because the cast to Media
        // below would fail.
        mediaGridView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (!(adapterView.getAdapter() instanceof MediaListAdapter)) {
                return;
            }

            Media item = (Media) adapterView.getAdapter().getItem(i);
            Intent intent = new Intent(this, MediaDetailsActivity.class);

            Ln.i("Item parent %d, type %s", item.parent, item.type);

            // Items with a nonzero parent, or of Container type, open the container screen. All
            // others, including those with a null or 0 parent, open the plain details screen.
            if ((item.parent != null && item.parent != 0) || (item.type == Media.MediaType.Container)) {
                intent = new Intent(this, ContainerDetailsActivity.class);
            }

            intent.putExtra("mediaId", item.id);
            intent.putExtra("mediaParent", item.parent);
            intent.putExtra("mediaType", item.type);
            boolean isNew = false;

            // isNew comes from whichever channel state is current. Any other state sends false.
            if (stateManager.getCurrentState() instanceof ChannelGenreState) {
                ChannelGenreState st = (ChannelGenreState) stateManager.getCurrentState();
                isNew = st.isNewOnly();
            } else if (stateManager.getCurrentState() instanceof ChannelListState) {
                ChannelListState st = (ChannelListState) stateManager.getCurrentState();
                isNew = st.isNewOnly();
            }

            intent.putExtra("isNew", isNew);

            startActivity(intent);
        });

        // Turns D-pad presses at the grid edges into page changes. With 20 items in 5 columns,
        // pressing down while positions 15 to 19 are selected goes to the next page if hasNextPage
        // is set, and pressing up at positions 0 to 4 goes back if hasPreviousPage is set.
        // Returning true consumes the key; returning false lets the grid move normally.
        mediaGridView.setOnKeyListener((view, keyCode, keyEvent) -> {
            int pos = mediaGridView.getSelectedItemPosition();
            int count = mediaGridView.getCount();
            int numColumns = mediaGridView.getNumColumns();

            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (hasNextPage && pos >= (count - numColumns)) {
                    stateManager.nextPage();
                    return true;
                }
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (hasPreviousPage && pos < numColumns) {
                    stateManager.prevPage();
                    return true;
                }
            }

            return false;
        });

        // A long press opens the channel details screen with the channel as an extra. Returning
        // true keeps the normal click from also firing.
        liveChannelListView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            LiveChannel item = (LiveChannel) adapterView.getAdapter().getItem(i);
            Intent intent = new Intent(this, LiveChannelDetailsActivity.class);
            intent.putExtra("live_channel", item);
            startActivityForResult(intent, PLAYER_REQUEST_CALL);

            return true;
        });

        // A click records the channel, the scroll position and liveIsStarted before the
        // asynchronous URL request. onResume and focusOnLastChannel then have these values when
        // the player returns.
        liveChannelListView.setOnItemClickListener((adapterView, view, i, l) -> {
            LiveChannel item = (LiveChannel) adapterView.getAdapter().getItem(i);
            lastLiveChannel = item;
            liveIsStarted = true;
            firstVisiblePosition = liveChannelListView.getFirstVisiblePosition();

            String tz_name = prefs.getString("live_tz_name", "Europe/Moscow");
            // The quality preference is stored as a string and parsed here, with 800 as its
            // default, while the timezone comes from live_tz_name.
            int quality = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preferred_live_stream_quality", "800"));
            mClient.getLiveWatchUrl(item.getId(), "mp4", quality, "zixi_hls", tz_name, false, new ApiCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    launchLiveVideo(url, item);
                }

                @Override
                public void onFailure(Throwable exception) {
                    // Starts with the generic error message. Only an AuthFailureError that carries
                    // an HTTP 403 response switches it to the specific message.
                    int msg = R.string.live_stream_error_unknown;

                    if(exception instanceof AuthFailureError) {
                        AuthFailureError err = (AuthFailureError) exception;

                        if(err.networkResponse != null && err.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            msg = R.string.live_stream_error_403;
                        }
                    }

                    Toast.makeText(DorrilioActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        });

        // D-pad right offers the same details screen as a long press. When nothing is selected,
        // the key is left to the grid.
        liveChannelListView.setOnKeyListener((view, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Open details of the selected channel
                LiveChannel item = (LiveChannel) ((GridView) view).getSelectedItem();

                if(item == null) {
                    return false;
                }

                Intent intent = new Intent(this, LiveChannelDetailsActivity.class);
                intent.putExtra("live_channel", item);

                startActivityForResult(intent, PLAYER_REQUEST_CALL);

                return true;
            }

            return false;
        });

        // Gives initial focus to the live button, so the remote starts on the live section.
        liveBtn.requestFocus();
        showVersion();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Ln.i("Restored Instance state");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the installed versionName with a v prefix, so 1.4.2 becomes v1.4.2, and falls back to
     * "." if the package lookup fails.
     */
    private void showVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(String.format("v%s", pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText(".");
        }
    }

    /**
     * Initializes autoupdate alarm.
     */
    private void initAutoUpdate() {
        // Shows the what's-new dialog when no version is stored or the stored one is older than
        // the installed one. It then writes the current version with commit, so the next creation
        // compares against it.
        String oldVersion = prefs.getString("whats_new_version", null);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = pInfo.versionName;

            if(oldVersion == null || VersionUtils.isOlderThan(oldVersion, currentVersion)) {
                new WhatsNewDialog().show(getSupportFragmentManager(), "whats_new");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whats_new_version", currentVersion);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, AutoUpdateService.class);
        mAlarmSender = PendingIntent.getService(this, 0, intent, 0);

        // The first alarm fires immediately, then every 6 hours (6 * INTERVAL_HOUR), and
        // RTC_WAKEUP wakes the device. Because getService is called with the same intent and
        // request code each time, setRepeating replaces the alarm from an earlier onCreate rather
        // than adding a second one.
        long firstTime = System.currentTimeMillis();

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Schedule the alarm!
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 6 * AlarmManager.INTERVAL_HOUR, mAlarmSender);
        Ln.i("Initialized autoUpdate");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-initialises the state manager on each resume, before any pending search or live
        // reload is applied.
        stateManager.initialize();

        // A query returned by SearchActivity takes precedence over the live reload check, and it
        // is cleared so it is applied only once.
        if(searchQuery != null) {
            SearchState state = RoboGuice.getInjector(this).getInstance(SearchState.class);
            state.setQuery(searchQuery);
            searchQuery = null;
            stateManager.enter(state);
        } else if(stateManager.getCurrentState() instanceof LiveChannelListState && liveIsStarted) {
            // Check if schedule needs to be reloaded.
            liveIsStarted = false;
            // liveIsStarted is cleared so only the first resume after starting playback checks the
            // age. If the schedule loaded at second 10000 and the user returns at 10400, 400 >
            // 300, so onEnter(true) runs on the live state.
            long now = System.currentTimeMillis() / 1000;

            if(now - lastTsScheduleLoaded > LIVE_RELOAD_INTERVAL) {
                stateManager.getCurrentState().onEnter(true);
            }
        }
    }

    /**
     * Shows a server message only if its id is above the id stored last time, then stores that id,
     * so each message appears once. With nothing stored the threshold is 0. The method returns
     * early if the client isn't initialised.
     */
    private void checkForMessage() {
        if (!mClient.isInitialized()) {
            return;
        }

        mClient.getHardcodedMessage(new ApiCallback<HardcodedMessage>() {
            @Override
            public void onSuccess(HardcodedMessage message) {
                long lastMessage = prefs.getLong("last_hardcoded_message", 0);

                if (lastMessage < message.id) {
                    new AlertDialog.Builder(DorrilioActivity.this)
                            .setTitle("Сообщение fenbeVan")
                            .setMessage(message.message)
                            .setPositiveButton("OK", null)
                            .create()
                            .show();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("last_hardcoded_message", message.id);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Replaces the shared live timezone list and the watcher with values from the server response,
     * then enters the live state, so the live screen appears once the settings arrive.
     */
    private void checkDeviceSettings() {
        mClient.getDeviceSettings(new ApiCallback<DeviceSettings>() {
            @Override
            public void onSuccess(DeviceSettings settings) {
                List<Timezone> timezones = settings.getTimezones();
                Constants.LIVE_TIMEZONES.clear();
                Constants.LIVE_TIMEZONES.addAll(timezones);

                Constants.watcher = settings.getWatcher();

                LiveChannelListState state = RoboGuice.getInjector(DorrilioActivity.this).getInstance(LiveChannelListState.class);
                stateManager.enter(state);
            }
        });
    }

    /**
     * Saves the server's username under user_name. Any exception while reading or saving it is
     * caught and printed, so a bad response doesn't escape the callback.
     */
    private void checkUserInfo() {
        if(!mClient.isInitialized()) {
            return;
        }

        mClient.getUserInfo(new ApiCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo info) {
                try {
                    String name = info.getUsername();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user_name", name);
                    editor.apply();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initMainState() {
        stateManager.enter(RoboGuice.getInjector(this).getInstance(MainEditorsChoiceState.class));
    }

    /**
     * Channels button: the channel list limited to new items.
     */
    private void initChannelsState() {
        ChannelListState state = RoboGuice.getInjector(this).getInstance(ChannelListState.class);
        state.setNewOnly(true);
        stateManager.enter(state);
    }

    /**
     * New arrivals button: the genre state with newOnly set, the same state class the archive
     * button enters without the flag.
     */
    private void initNewArrivalsState() {
        ChannelGenreState state = RoboGuice.getInjector(this).getInstance(ChannelGenreState.class);
        state.setNewOnly(true);
        stateManager.enter(state);
    }

    public GridView getMenuListView() {
        return menuListView;
    }

    public GridView getMediaGridView() {
        return mediaGridView;
    }

    public GridView getLiveChannelListView() {
        return liveChannelListView;
    }

    public BreadcrumbView getBreadCrumb() {
        return breadCrumb;
    }

    /**
     * Shown as "current / total", for example "2 / 7". showLive clears it through
     * removePaginationInfo.
     */
    public void setPaginationInfo(int current, int total) {
        paginationText.setText(current + " / " + total);
    }

    public void removePaginationInfo() {
        paginationText.setText("");
    }

    public Button getNextPageBtn() {
        return nextPageBtn;
    }

    public Button getPrevPageBtn() {
        return prevPageBtn;
    }

    public Button getSortButton() {
        return filterBtn;
    }

    public Button getTimezoneBtn() {
        return timezoneBtn;
    }

    /**
     * Switches to media mode. On API 12 and later (HONEYCOMB_MR1), the media grid fades in from
     * alpha 0; on older versions it is shown directly. A hidden menu grid becomes visible but
     * transparent, and only showMenu fades it in. The live grid is hidden and its adapter dropped,
     * along with the timezone button and help text.
     */
    public void showVod() {
        getNextPageBtn().setVisibility(View.VISIBLE);
        getPrevPageBtn().setVisibility(View.VISIBLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if(getMenuListView().getVisibility() != View.VISIBLE) {
                getMenuListView().setAlpha(0f);
                getMenuListView().setVisibility(View.VISIBLE);
            }

            getMediaGridView().setAlpha(0f);
            getMediaGridView().setVisibility(View.VISIBLE);
            getMediaGridView().animate().alpha(1f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        } else {
            getMediaGridView().setVisibility(View.VISIBLE);
            getMenuListView().setVisibility(View.VISIBLE);
        }

        getLiveChannelListView().setVisibility(View.GONE);
        getLiveChannelListView().setAdapter(null);
        getTimezoneBtn().setVisibility(View.GONE);
        liveHelpText.setVisibility(View.GONE);
    }

    /**
     * Counterpart of showVod for the category grid. It fades the menu grid in, and it makes a
     * hidden media grid visible at alpha 0 so showVod can fade it in later. The live parts are
     * hidden, and the paging buttons are left unchanged.
     */
    public void showMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (getMediaGridView().getVisibility() != View.VISIBLE) {
                getMediaGridView().setAlpha(0f);
                getMediaGridView().setVisibility(View.VISIBLE);
            }

            getMenuListView().setAlpha(0f);
            getMenuListView().setVisibility(View.VISIBLE);
            getMenuListView().animate().alpha(1f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        } else {
            getMenuListView().setVisibility(View.VISIBLE);
            getMediaGridView().setVisibility(View.VISIBLE);
        }

        getLiveChannelListView().setVisibility(View.GONE);
        getLiveChannelListView().setAdapter(null);
        getTimezoneBtn().setVisibility(View.GONE);
        liveHelpText.setVisibility(View.GONE);
    }

    /**
     * Live mode hides paging, the pagination text, the media grid and the filter button, drops the
     * media adapter, and shows the timezone button and help text. The menu grid's visibility is
     * not touched here.
     */
    public void showLive() {
        getNextPageBtn().setVisibility(View.GONE);
        getPrevPageBtn().setVisibility(View.GONE);
        removePaginationInfo();
        getMediaGridView().setVisibility(View.GONE);
        filterBtn.setVisibility(View.GONE);
        getMediaGridView().setAdapter(null);
        getTimezoneBtn().setVisibility(View.VISIBLE);
        liveHelpText.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            getLiveChannelListView().setAlpha(0f);
            getLiveChannelListView().setVisibility(View.VISIBLE);
            getLiveChannelListView().animate().alpha(1f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        } else {
            getLiveChannelListView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Ln.i(String.format("On activity result %s %s", requestCode, resultCode));

        if(requestCode == SEARCH_REQUEST_CALL && resultCode == RESULT_OK) {
            // The query is only stored here. onResume, which runs next, enters the search state.
            searchQuery = data.getStringExtra("searchQuery");
        }

        // The player reports the key that closed it. Up or page up plays the previous channel, and
        // down or page down plays the next, by selecting it and simulating a click so the click
        // listener fetches a new URL. At position 3, up goes to 2. At position 0, up does nothing.
        // At the last index, down stays put because position + 1 equals the count.
        if(requestCode == PLAYER_REQUEST_CALL && resultCode == RESULT_OK) {
            int keyCode = data.getIntExtra("keyCode", 0);
            int position = liveChannelListView.getSelectedItemPosition();

            if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) && position > 0) {
                position--;
                liveChannelListView.setSelection(position);
                liveChannelListView.performItemClick(liveChannelListView.getSelectedView(),
                        position, liveChannelListView.getSelectedItemId());
            }

            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                position += 1;

                if(position < liveChannelListView.getCount()) {
                    liveChannelListView.setSelection(position);
                    liveChannelListView.performItemClick(liveChannelListView.getSelectedView(),
                            position, liveChannelListView.getSelectedItemId());
                }
            }
        }
    }

    @Override
    public void onSearch(String query) {
        SearchState state = RoboGuice.getInjector(this).getInstance(SearchState.class);
        state.setQuery(query);
        stateManager.enter(state);
    }

    @Override
    public void onFilter(String sortKey, String sortOrder, String sortBy) {
        stateManager.sort(sortKey, sortOrder, sortBy);
    }

    /**
     * Saves the timezone with commit, so the next live URL request reads it from live_tz_name. It
     * then calls sort with all-null arguments, the same call onCategoryChange makes after saving
     * its choice.
     */
    @Override
    public void onTimezoneChanged(String timezoneName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("live_tz_name", timezoneName);
        editor.commit();
        stateManager.sort(null, null, null);
    }

    @Override
    public void onCategoryChange(LiveCategory category) {
        // Forgets the last channel, so focusOnLastChannel won't look for it in the new category. A
        // null category id is stored as 0.
        lastLiveChannel = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("live_category_id", category.id == null ? 0 : category.id);
        editor.putString("live_category_name", category.name);
        editor.commit();
        stateManager.sort(null, null, null);
    }
}
