/*
 * Builds each API call as a request to the configured base URL and hands it to a Volley queue,
 * counting calls in flight so the BusyListener hears when work starts and stops. Each reply
 * listener reports to its ApiCallback, then lowers that count. A call that needs a token but has
 * none, or that gets its first 401, is parked in a shared waiting list. The first parked call
 * starts a token refresh, or an auth/info request when there is no refresh token. New tokens
 * resend every parked call once; when no tokens come, the list is emptied and the
 * OnUnauthenticatedHandler picks the sign-in path.
 */
package com.fenbevan.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenbevan.api.domain.BookmarkFolder;
import com.fenbevan.api.domain.Channel;
import com.fenbevan.api.domain.DeviceSettings;
import com.fenbevan.api.domain.Genre;
import com.fenbevan.api.domain.HardcodedMessage;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.LiveCategory;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.api.domain.Mark;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.UserInfo;
import com.fenbevan.api.volley.AccessTokenRequest;
import com.fenbevan.api.volley.AuthInfoRequest;
import com.fenbevan.api.volley.BookmarkFoldersRequest;
import com.fenbevan.api.volley.ChannelListRequest;
import com.fenbevan.api.volley.DeviceSettingsRequest;
import com.fenbevan.api.volley.GenreListRequest;
import com.fenbevan.api.volley.HardcodedMessageRequest;
import com.fenbevan.api.volley.LiveCategoryListRequest;
import com.fenbevan.api.volley.LiveChannelListRequestV2;
import com.fenbevan.api.volley.LiveScheduleListRequestV2;
import com.fenbevan.api.volley.MarkRequest;
import com.fenbevan.api.volley.MediaItemPageRequest;
import com.fenbevan.api.volley.MediaRequest;
import com.fenbevan.api.volley.NullRequest;
import com.fenbevan.api.volley.Request;
import com.fenbevan.api.volley.UrlRequest;
import com.fenbevan.api.volley.UserInfoRequest;
import com.fenbevan.tv.EtvApplication;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client of the service's REST API. Calls carry "Authorization: Bearer <access token>"; a 401
 * refreshes the tokens once (or asks auth/info for them) and sends the call again, and when no
 * tokens can be had the OnUnauthenticatedHandler opens sign-in. Calls waiting for tokens are held
 * together, so only one refresh or sign-in runs at a time.
 */
public class EtvRestClient {

    /**
     * Used whenever the "api_url" setting is absent; paths such as "media/top7.json" are appended
     * to it directly, so it must end in '/'.
     */
    private static final String DEFAULT_API_URL = "https://tv-service.example/api/v4.0/";

    /** Tag of a request that is already a retry after new tokens; a second 401 fails it. */
    private static final Object RETRY = new Object();

    /**
     * Null until set or until tokens arrive; while it is null, every call that needs a token is
     * parked instead of sent, and isInitialized reports false.
     */
    private String accessToken;
    /**
     * Chooses the recovery path in waitForTokens: non-null starts a refresh, null goes straight to
     * auth/info. It is replaced, possibly by null, whenever new tokens arrive.
     */
    private String refreshToken;
    private String appVersion;
    /**
     * Sent as device_id, together with device_type "android", in every auth/info request.
     */
    private String deviceId;
    private String sdkVersion;
    private boolean mp4only;
    /**
     * Must be set before a recovery round can end, since both the token and the sign-in outcomes
     * call it without a null check.
     */
    private OnUnauthenticatedHandler onUnauthHandler;
    /**
     * Must be set before the first call: add, done and every error listener use it without a null
     * check.
     */
    private BusyListener busyListener;
    private RequestQueue requestQueue;

    /**
     * Requests handed to the queue whose listener has not yet run. Every listener path calls
     * done() once, so the count returns to zero when all replies are in; parked calls are not
     * counted.
     */
    private int inFlight = 0;
    /**
     * Calls parked until tokens arrive. A non-empty list means a refresh or auth/info round is
     * running, and it is emptied when that round ends in tokens or in sign-in.
     */
    private final List<Request<?>> waitingForTokens = new ArrayList<Request<?>>();

    /**
     * Base URL of the API, ending in '/': the "api_url" setting.
     */
    public static String getApiUrl(Context context) {
        // Read again on every call through url(), so a changed setting takes effect on the next
        // request without rebuilding the client.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("api_url", DEFAULT_API_URL);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setMp4only(boolean mp4only) {
        this.mp4only = mp4only;
    }

    public void setOnUnauthHandler(OnUnauthenticatedHandler onUnauthHandler) {
        this.onUnauthHandler = onUnauthHandler;
    }

    public void setBusyListener(BusyListener busyListener) {
        this.busyListener = busyListener;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * True once the client holds an access token.
     */
    public boolean isInitialized() {
        // Says nothing about whether the server still accepts the token; a rejected token only
        // shows up as a 401 reply.
        return accessToken != null;
    }

    // Paged media lists

    public void getEditorsChoice(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        // The paged lists below differ only in path. page and perPage go through String.valueOf,
        // e.g. page 2 and perPage 20 give the parameters page "2" and per_page "20".
        getMediaPage("media/editors_choice.json", callback, "page", page, "per_page", perPage);
    }

    public void getFeatured(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/featured.json", callback, "page", page, "per_page", perPage);
    }

    public void getTop100(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/top100.json", callback, "page", page, "per_page", perPage);
    }

    public void getTop7(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/top7.json", callback, "page", page, "per_page", perPage);
    }

    public void getLastArrivals(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/last_arrivals.json", callback, "page", page, "per_page", perPage);
    }

    public void getWatchedNow(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/watched_now.json", callback, "page", page, "per_page", perPage);
    }

    public void getPersonalRecs(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/personal_recs.json", callback, "page", page, "per_page", perPage);
    }

    public void getWatchHistory(int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        getMediaPage("media/history.json", callback, "page", page, "per_page", perPage);
    }

    public void search(String query, int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        // A null query is left out of the parameters rather than sent as "null".
        getMediaPage("media/search.json", callback, "q", query, "page", page, "per_page", perPage);
    }

    /**
     * A null folder lists the bookmarks of all folders.
     */
    public void getBookmarks(BookmarkFolder folder, int page, int perPage, ApiCallback<ItemPage<Media>> callback) {
        // The all-folders entry made with BookmarkFolder's no-argument constructor has a null id,
        // which also drops the folder parameter.
        getMediaPage("bookmarks/items.json", callback, "folder", folder == null ? null : folder.getId(),
                "page", page, "per_page", perPage);
    }

    public void getArchive(Genre genre, int page, int perPage, String sortField, String sortDir, String letter,
                           ApiCallback<ItemPage<Media>> callback) {
        // A null channel leaves the channel parameter out, so one path serves both the global
        // lists and the per-channel variants below.
        getCatalog("media/archive.json", null, genre, page, perPage, sortField, sortDir, letter, callback);
    }

    public void getNewArrivals(Genre genre, int page, int perPage, String sortField, String sortDir, String letter,
                               ApiCallback<ItemPage<Media>> callback) {
        getCatalog("media/new_arrivals.json", null, genre, page, perPage, sortField, sortDir, letter, callback);
    }

    public void getChannelArchive(Channel channel, Genre genre, int page, int perPage, String sortField, String sortDir,
                                  String letter, ApiCallback<ItemPage<Media>> callback) {
        getCatalog("media/archive.json", channel, genre, page, perPage, sortField, sortDir, letter, callback);
    }

    public void getChannelNewArrivals(Channel channel, Genre genre, int page, int perPage, String sortField,
                                      String sortDir, String letter, ApiCallback<ItemPage<Media>> callback) {
        getCatalog("media/new_arrivals.json", channel, genre, page, perPage, sortField, sortDir, letter, callback);
    }

    public void getMediaChildren(Long id, int page, int perPage, String sort, String dir, String view,
                                 ApiCallback<ItemPage<Media>> callback) {
        // id is concatenated into the path, so a null id yields "media/null/children.json" rather
        // than an error here.
        getMediaPage("media/" + id + "/children.json", callback, "page", page, "per_page", perPage,
                "sort", sort, "dir", dir, "view", view);
    }

    // Media

    public void getMediaById(Long id, ApiCallback<Media> callback) {
        // Like the other media calls, this passes true to send, so with no access token it is
        // parked until tokens arrive.
        send(new MediaRequest(url("media/" + id + ".json"), params(), listener(callback), errorListener(callback)), true);
    }

    public void getWatchUrl(Long id, String format, int bitrate, String transcode, boolean preview, boolean otherServer,
                            ApiCallback<String> callback) {
        // The booleans are turned into 1 or 0 here because params would otherwise send them as
        // "true" or "false".
        send(new UrlRequest(url("media/" + id + "/watch_url.json"),
                params("format", format, "bitrate", bitrate, "transcode", transcode, "preview", preview ? 1 : 0,
                        "other_server", otherServer ? 1 : 0),
                listener(callback), errorListener(callback)), true);
    }

    /**
     * mark is 1..10; the reply is the media's new mark.
     */
    public void vote(Long id, int mark, ApiCallback<Mark> callback) {
        // mark is sent unchecked; its range is not enforced on this side.
        send(new MarkRequest(url("media/" + id + "/vote.json"), params("mark", mark),
                listener(callback), errorListener(callback)), true);
    }

    public void isBookmarked(Long id, ApiCallback<Boolean> callback) {
        // Only the HTTP method separates check, add and remove on the same item path;
        // sendForBoolean turns a 404 into false.
        sendForBoolean(Request.Method.GET, "bookmarks/items/" + id + ".json", callback);
    }

    public void addToBookmarks(Long id, ApiCallback<Boolean> callback) {
        sendForBoolean(Request.Method.POST, "bookmarks/items/" + id + ".json", callback);
    }

    public void removeFromBookmarks(Long id, ApiCallback<Boolean> callback) {
        sendForBoolean(Request.Method.DELETE, "bookmarks/items/" + id + ".json", callback);
    }

    public void getBookmarkFolders(ApiCallback<List<BookmarkFolder>> callback) {
        send(new BookmarkFoldersRequest(url("bookmarks/folders.json"), params(), listener(callback),
                errorListener(callback)), true);
    }

    public void getChannelList(ApiCallback<List<Channel>> callback) {
        send(new ChannelListRequest(url("channels.json"), params(), listener(callback), errorListener(callback)), true);
    }

    /**
     * Subgenres of genre (null = top level), of one channel or of all (null); an empty list means
     * genre has none.
     */
    public void getGenreList(Channel channel, Genre genre, boolean newOnly, ApiCallback<List<Genre>> callback) {
        // Each null id drops its parameter, so a null channel and a null genre ask for the
        // top-level genres of all channels.
        send(new GenreListRequest(url("genres.json"),
                params("channel", channel == null ? null : channel.getId(), "parent", genre == null ? null : genre.getId(),
                        "new_only", newOnly ? 1 : 0),
                listener(callback), errorListener(callback)), true);
    }

    // Live

    public void getLiveCategoryList(ApiCallback<List<LiveCategory>> callback) {
        send(new LiveCategoryListRequest(url("live/categories.json"), params(), listener(callback),
                errorListener(callback)), true);
    }

    /**
     * A null categoryId lists the channels of all categories.
     */
    public void getLiveChannelListV2(String tz, Long categoryId, ApiCallback<List<LiveChannel>> callback) {
        // A null tz or categoryId is left out of the parameters.
        send(new LiveChannelListRequestV2(url("live/channels.json"), params("tz", tz, "category", categoryId),
                listener(callback), errorListener(callback)), true);
    }

    /**
     * The day's schedule of a channel in zone tz; a null date asks for today.
     */
    public void getLiveScheduleListV2(String tz, Long channelId, Date date, ApiCallback<List<LiveScheduleItem>> callback) {
        // Locale.US keeps the digits ASCII; the date is formatted in the device's default time
        // zone, which need not be tz.
        send(new LiveScheduleListRequestV2(url("live/channels/" + channelId + "/schedule.json"),
                params("tz", tz, "date", date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)),
                listener(callback), errorListener(callback)), true);
    }

    public void getLiveWatchUrl(Long id, String format, int bitrate, String protocol, String tz, boolean otherServer,
                                ApiCallback<String> callback) {
        // As in getWatchUrl, otherServer goes as 1 or 0; a null format, protocol or tz is left
        // out.
        send(new UrlRequest(url("live/channels/" + id + "/watch_url.json"),
                params("format", format, "bitrate", bitrate, "protocol", protocol, "tz", tz,
                        "other_server", otherServer ? 1 : 0),
                listener(callback), errorListener(callback)), true);
    }

    public void addToLiveBookmarks(Long id, ApiCallback<Boolean> callback) {
        sendForBoolean(Request.Method.POST, "live/favorites/" + id + ".json", callback);
    }

    public void removeFromLiveBookmarks(Long id, ApiCallback<Boolean> callback) {
        sendForBoolean(Request.Method.DELETE, "live/favorites/" + id + ".json", callback);
    }

    // Device and user

    public void getHardcodedMessage(ApiCallback<HardcodedMessage> callback) {
        // needsToken is false: with no access token the request goes out without an Authorization
        // header instead of waiting, so it can run before sign-in. A 401 reply still enters token
        // recovery through errorListener.
        send(new HardcodedMessageRequest(url("message.json"), params(), listener(callback), errorListener(callback)), false);
    }

    public void getDeviceSettings(ApiCallback<DeviceSettings> callback) {
        // Also sent without waiting for a token, like getHardcodedMessage.
        send(new DeviceSettingsRequest(url("device/settings.json"), params(), listener(callback),
                errorListener(callback)), false);
    }

    public void getUserInfo(ApiCallback<UserInfo> callback) {
        send(new UserInfoRequest(url("user/info.json"), params(), listener(callback), errorListener(callback)), true);
    }

    // Helpers

    private void getMediaPage(String path, ApiCallback<ItemPage<Media>> callback, Object... params) {
        // params here is the varargs array of alternating names and values; params() turns it into
        // the request map.
        send(new MediaItemPageRequest(url(path), params(params), listener(callback), errorListener(callback)), true);
    }

    /**
     * An empty letter, like a null one, means no letter filter.
     */
    private void getCatalog(String path, Channel channel, Genre genre, int page, int perPage, String sortField,
                            String sortDir, String letter, ApiCallback<ItemPage<Media>> callback) {
        // An empty letter becomes null, so params drops it exactly like a null letter.
        getMediaPage(path, callback, "channel", channel == null ? null : channel.getId(),
                "genre", genre == null ? null : genre.getId(), "page", page, "per_page", perPage,
                "sort", sortField, "dir", sortDir, "letter", "".equals(letter) ? null : letter);
    }

    /**
     * A call whose reply body does not matter: success gives true, a 404 gives false.
     */
    private void sendForBoolean(int method, String path, final ApiCallback<Boolean> callback) {
        // Wraps the caller's callback so the reply body is ignored and only success or the status
        // code matters.
        ApiCallback<Object> result = new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object ignored) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(Throwable t) {
                // The cast holds because errorListener passes on the VolleyError it received.
                VolleyError error = (VolleyError) t;
                // A first 401 never reaches this point, since errorListener parks it. A 404, e.g.
                // isBookmarked on a media that is not bookmarked, becomes onSuccess(false); every
                // other error is passed on.
                if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    callback.onSuccess(false);
                } else {
                    callback.onFailure(t);
                }
            }
        };
        send(new NullRequest(method, url(path), params(), listener(result), errorListener(result)), true);
    }

    private static String url(String path) {
        // The base URL is looked up through the application context on each call.
        return getApiUrl(EtvApplication.getAppContext()) + path;
    }

    /**
     * Name/value pairs; a null value leaves its name out.
     */
    private static Map<String, String> params(Object... pairs) {
        // Example: params("page", 2, "folder", null) yields a map holding only page "2".
        Map<String, String> map = new HashMap<String, String>();
        // pairs must have an even length; with an odd length the last name has no value and
        // reading it runs past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                // Names are cast to String, so a non-String in a name position throws
                // ClassCastException; values go through String.valueOf, e.g. Long 42 becomes "42".
                map.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        return map;
    }

    private <T> Response.Listener<T> listener(final ApiCallback<T> callback) {
        return response -> {
            // The callback runs before done(), so onIdle fires only after the last result has been
            // delivered.
            callback.onSuccess(response);
            done();
        };
    }

    /**
     * A first 401 waits for new tokens and is sent again; every other error goes to the callback.
     */
    private Request.ErrorListener errorListener(final ApiCallback<?> callback) {
        return (request, error) -> {
            // Every error, including a 401 that is about to be retried, is reported to the
            // BusyListener first.
            busyListener.onVolleyError(error);
            // RETRY is compared by identity, and only copies made in onNewTokens carry it, so each
            // call gets one recovery round. An error without a networkResponse, such as a network
            // failure, goes straight to the callback.
            if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && request.getTag() != RETRY) {
                // waitForTokens may add a refresh or auth/info request before done() below lowers
                // the count, so inFlight does not pass through zero and the BusyListener sees no
                // idle-then-busy flicker.
                waitForTokens(request);
            } else {
                callback.onFailure(error);
            }
            done();
        };
    }

    /**
     * Sends with the access token; a call that needs one when there is none waits for tokens
     * instead.
     */
    private void send(Request<?> request, boolean needsToken) {
        if (accessToken != null) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        } else if (needsToken) {
            waitForTokens(request);
            return;
        }
        add(request);
    }

    private void add(Request<?> request) {
        // Post-increment: onBusy fires only on the step from zero to one.
        if (inFlight++ == 0) {
            busyListener.onBusy();
        }
        requestQueue.add(request);
    }

    private void done() {
        // Pre-decrement: onIdle fires only when the count drops back to zero, so every add must be
        // matched by exactly one done.
        if (--inFlight == 0) {
            busyListener.onIdle();
        }
    }

    /**
     * The first waiting call starts a refresh (with a refresh token) or an auth/info request; later
     * ones join it.
     */
    private void waitForTokens(Request<?> request) {
        // Adding before the size check makes the first caller see size 1 and start the round. E.g.
        // three 401s arriving together start a single refresh, while the other two just join the
        // list.
        waitingForTokens.add(request);
        if (waitingForTokens.size() > 1) {
            return;
        }
        if (refreshToken != null) {
            refreshTokens();
        } else {
            requestAuthInfo();
        }
    }

    private void refreshTokens() {
        add(new AccessTokenRequest(url("oauth/token.json"),
                params("grant_type", "refresh_token", "refresh_token", refreshToken),
                tokens -> {
                    // A reply without access_token falls back to auth/info, like a failed refresh
                    // below. The waiting list is kept, so parked calls carry over to that round.
                    if (tokens.containsKey("access_token")) {
                        onNewTokens(tokens.get("access_token"), tokens.get("refresh_token"));
                    } else {
                        requestAuthInfo();
                    }
                    // done() comes after any follow-up add, keeping the count above zero in
                    // between.
                    done();
                },
                (request, error) -> {
                    busyListener.onVolleyError(error);
                    requestAuthInfo();
                    done();
                }));
    }

    /**
     * auth/info gives this device's user with tokens, or the dealer whose sign-in screen to open.
     */
    private void requestAuthInfo() {
        add(new AuthInfoRequest(url("auth/info.json"), params("device_id", deviceId, "device_type", "android"),
                info -> {
                    // Only a user with a non-empty access token ends the round in tokens; every
                    // other reply ends it in sign-in.
                    if (info.user != null && !info.user.accessToken.isEmpty()) {
                        onNewTokens(info.user.accessToken, info.user.refreshToken);
                    } else {
                        // Cleared before the handler runs, so a call made from the sign-in flow
                        // starts a fresh round instead of joining one that has ended.
                        waitingForTokens.clear();
                        // The dealer's type picks the screen: "device" gives device-code sign-in
                        // and "dealer" gives the dealer's sign-in. A missing dealer or any other
                        // type falls back to handle().
                        if (info.dealer != null && "device".equals(info.dealer.type)) {
                            onUnauthHandler.onDeviceCodeAuthRequired(info.dealer);
                        } else if (info.dealer != null && "dealer".equals(info.dealer.type)) {
                            onUnauthHandler.onDealerAuthRequired(info.dealer);
                        } else {
                            onUnauthHandler.handle();
                        }
                    }
                    done();
                },
                (request, error) -> {
                    busyListener.onVolleyError(error);
                    // A failed auth/info request also ends the round: the list is emptied and the
                    // generic handle() path opens sign-in.
                    waitingForTokens.clear();
                    onUnauthHandler.handle();
                    done();
                }));
    }

    /**
     * Stores the tokens and sends every waiting call again, as a copy carrying the new header.
     */
    private void onNewTokens(String newAccessToken, String newRefreshToken) {
        // The fields are set before resending, so each copy gets the new Authorization header and
        // send() does not park it again.
        accessToken = newAccessToken;
        refreshToken = newRefreshToken;
        onUnauthHandler.onNewTokens(newAccessToken, newRefreshToken);
        // The list is copied and cleared before the loop because send() can call waitForTokens,
        // which adds to waitingForTokens. Iterating the live list while it grew would throw
        // ConcurrentModificationException, and leaving it uncleared would make the next parked
        // call join a round that has ended.
        List<Request<?>> waiting = new ArrayList<Request<?>>(waitingForTokens);
        waitingForTokens.clear();
        for (Request<?> request : waiting) {
            Request<?> retry = request.copy();
            // Tagged so that a second 401 on the copy goes to its callback instead of starting
            // another round.
            retry.setTag(RETRY);
            send(retry, true);
        }
    }
}
