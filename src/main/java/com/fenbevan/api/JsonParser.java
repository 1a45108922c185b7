/*
 * Converts org.json arrays and objects from API replies into domain objects. Each array method
 * walks its array by index and builds one object per element, sharing the private parseChannel,
 * parseFiles and date helpers; the two older entry points delegate to their V2 forms. Required
 * keys are read with get*, which throws JSONException when a key is missing or has the wrong type,
 * so one bad element aborts the whole list. Optional keys use opt* (0 when absent) or a has()
 * check (null when absent).
 */
package com.fenbevan.api;

import com.fenbevan.api.domain.BookmarkFolder;
import com.fenbevan.api.domain.Channel;
import com.fenbevan.api.domain.File;
import com.fenbevan.api.domain.Genre;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.LiveCategory;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.api.domain.LiveShow;
import com.fenbevan.api.domain.Mark;
import com.fenbevan.api.domain.Media;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds domain objects from the API's JSON elements. Dates arrive as Unix seconds. Every list is
 * a new ArrayList, so callers may add to it and sort it.
 */
public class JsonParser {

    public static List<BookmarkFolder> parseBookmarkArray(JSONArray array) throws JSONException {
        List<BookmarkFolder> list = new ArrayList<BookmarkFolder>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // items_count is read as an int, and the id is boxed into the Long the constructor
            // takes.
            list.add(new BookmarkFolder(o.getLong("id"), o.getString("title"), o.getInt("items_count")));
        }
        return list;
    }

    public static List<Channel> parseChannelArray(JSONArray array) throws JSONException {
        List<Channel> list = new ArrayList<Channel>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseChannel(array.getJSONObject(i)));
        }
        return list;
    }

    public static List<Genre> parseGenreArray(JSONArray array) throws JSONException {
        List<Genre> list = new ArrayList<Genre>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // count is read as a long, unlike the int items_count of bookmark folders.
            list.add(new Genre(o.getLong("id"), o.getString("name"), o.getLong("count")));
        }
        return list;
    }

    public static List<LiveCategory> parseLiveCategoryArray(JSONArray array) throws JSONException {
        List<LiveCategory> list = new ArrayList<LiveCategory>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(new LiveCategory(o.getLong("id"), o.getString("name")));
        }
        return list;
    }

    /**
     * The older list request reads the same channel elements as V2.
     */
    public static List<LiveChannel> parseLiveChannelArray(JSONArray array) throws JSONException {
        return parseLiveChannelArrayV2(array);
    }

    public static List<LiveChannel> parseLiveChannelArrayV2(JSONArray array) throws JSONException {
        List<LiveChannel> list = new ArrayList<LiveChannel>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseLiveChannel(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * current_show is optional (absent = no schedule). The replay window (seconds) is optional too
     * and 0 when absent.
     */
    public static LiveChannel parseLiveChannel(JSONObject o) throws JSONException {
        LiveChannel channel = new LiveChannel();
        channel.setId(o.getLong("id"));
        channel.setName(o.getString("name"));
        channel.setAllowed(o.getBoolean("allowed"));
        channel.setFavorite(o.getBoolean("favorite"));
        channel.setFormat(o.getString("format"));
        channel.setThumb(o.getString("thumb"));
        channel.setMinAllowedTzName(o.getString("min_allowed_tz_name"));
        // optLong gives 0 both when the key is absent and when its value cannot be read as a
        // number.
        channel.setAllowedScheduleOffsetBefore(o.optLong("allowed_schedule_offset_before"));
        channel.setAllowedScheduleOffsetAfter(o.optLong("allowed_schedule_offset_after"));
        channel.setFiles(parseFiles(o.getJSONArray("files")));
        // has() is also true for a key present with JSON null, and getJSONObject then throws; only
        // a missing key means no current show.
        if (o.has("current_show")) {
            JSONObject show = o.getJSONObject("current_show");
            channel.setCurrentShow(new LiveShow(show.getString("title"),
                    date(show.getLong("start_time")), date(show.getLong("end_time"))));
        }
        return channel;
    }

    /**
     * The older schedule requests carry the same items as V2 inside "data".
     */
    public static List<LiveScheduleItem> parseLiveScheduleArray(JSONArray array) throws JSONException {
        return parseLiveScheduleArrayV2(array);
    }

    public static List<LiveScheduleItem> parseLiveScheduleArrayV2(JSONArray array) throws JSONException {
        List<LiveScheduleItem> list = new ArrayList<LiveScheduleItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            LiveScheduleItem item = new LiveScheduleItem();
            item.mediaId = o.getLong("media_id");
            item.startTime = date(o.getLong("start_time"));
            item.finishTime = date(o.getLong("finish_time"));
            item.name = o.getString("name");
            item.rating = o.getString("rating");
            item.currentShow = o.getBoolean("current_show");
            list.add(item);
        }
        return list;
    }

    /**
     * V4 items are a separate class that reads only title and the two times; media_id, rating and
     * current_show are not read.
     */
    public static List<com.fenbevan.api.domain.v4.LiveScheduleItem> parseLiveScheduleArrayV4(JSONArray array) throws JSONException {
        List<com.fenbevan.api.domain.v4.LiveScheduleItem> list = new ArrayList<com.fenbevan.api.domain.v4.LiveScheduleItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            com.fenbevan.api.domain.v4.LiveScheduleItem item = new com.fenbevan.api.domain.v4.LiveScheduleItem();
            item.title = o.getString("title");
            item.startTime = date(o.getLong("start_time"));
            item.finishTime = date(o.getLong("finish_time"));
            list.add(item);
        }
        return list;
    }

    /**
     * The page without its items; the caller sets them.
     */
    public static <T> ItemPage<T> parsePagination(JSONObject o) throws JSONException {
        // The has_next and has_prev flags are taken as sent; nothing here derives them from page
        // and pages or checks them against those values.
        return new ItemPage<T>(o.getInt("page"), o.getInt("pages"), o.getBoolean("has_next"), o.getBoolean("has_prev"));
    }

    public static List<Media> parseMediaArray(JSONArray array) throws JSONException {
        List<Media> list = new ArrayList<Media>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseMedia(array.getJSONObject(i), false));
        }
        return list;
    }

    /**
     * A single media (full = true) and a list element carry the same keys. The server sends the
     * duration in seconds; Media keeps minutes. parent, prev_item, next_item and resume are
     * optional.
     */
    public static Media parseMedia(JSONObject o, boolean full) throws JSONException {
        Media media = new Media();
        media.id = o.getLong("id");
        media.name = o.getString("name");
        media.shortName = o.getString("short_name");
        media.description = o.getString("description");
        media.rating = o.getInt("rating");
        // Integer division truncates, e.g. 5399 seconds become 89 minutes, and anything under 60
        // seconds becomes 0.
        media.duration = o.getInt("duration") / 60;
        // An absent resume gives 0, the same value as a resume at the very start.
        media.resume = o.optInt("resume");
        media.year = o.getInt("year");
        media.on_air = date(o.getLong("on_air"));
        media.thumb = o.getString("thumb");
        media.tag = o.getString("tag");
        // valueOf needs the exact enum constant name, case included; an unknown type throws
        // IllegalArgumentException, not JSONException.
        media.type = Media.MediaType.valueOf(o.getString("type"));
        media.childrenCount = o.getInt("children_count");
        media.channel = parseChannel(o.getJSONObject("channel"));
        media.files = parseFiles(o.getJSONArray("files"));
        // Only count and total are kept from the nested mark object; no average is computed here.
        JSONObject mark = o.getJSONObject("mark");
        media.mark = new Mark();
        media.mark.setCount(mark.getInt("count"));
        media.mark.setTotal(mark.getInt("total"));
        // The same exact-name rule as type applies, with the same IllegalArgumentException on an
        // unknown value.
        media.watchStatus = Media.WatchStatus.valueOf(o.getString("watch_status"));
        media.seriesNum = o.getInt("series_num");
        // A key present with JSON null still passes has(), and getLong then throws JSONException.
        media.parent = o.has("parent") ? o.getLong("parent") : null;
        media.prevItem = o.has("prev_item") ? o.getLong("prev_item") : null;
        media.nextItem = o.has("next_item") ? o.getLong("next_item") : null;
        return media;
    }

    private static Channel parseChannel(JSONObject o) throws JSONException {
        // Only id and name are read; any other keys of the channel element are ignored.
        return new Channel(o.getLong("id"), o.getString("name"));
    }

    private static List<File> parseFiles(JSONArray array) throws JSONException {
        List<File> list = new ArrayList<File>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Each file keeps only its format and its bitrate as an int.
            list.add(new File(o.getString("format"), o.getInt("bitrate")));
        }
        return list;
    }

    private static Date date(long seconds) {
        // The multiplication is done in long, e.g. 90 seconds gives a Date 90000 ms after the
        // epoch.
        return new Date(seconds * 1000L);
    }
}
