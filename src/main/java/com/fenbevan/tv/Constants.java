/*
 * Holds shared static settings: the list of access scopes and its space-joined form, and the
 * timezones offered for live schedules. It also has twelve month names, seven short weekday names,
 * a mutable global watcher, and the default update description URL that the update service falls
 * back to.
 */
package com.fenbevan.tv;

import com.fenbevan.api.domain.Timezone;
import com.fenbevan.api.domain.Watcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Constants {

    /**
     * Copied out of the fixed-size Arrays.asList into an ArrayList so it can grow or shrink; it is
     * public and not final, and getScopeString reflects any change.
     */
    public static List<String> SCOPES;
    static {
	List<String> tScopes = Arrays.asList("media.browse",
		"media.bookmarks", "media.watch", "media.history",
		"media.live", "media.fivestar", "media.comments", "persons",
		"notifications", "device.settings","userinfo");
	SCOPES = new ArrayList<String>(tScopes);
    }

    /**
     * Joins with single spaces and no trailing one, e.g. ["persons", "userinfo"] becomes "persons
     * userinfo".
     */
    public static String getScopeString() {
	StringBuilder builder = new StringBuilder();
	for (Iterator<String> iterator = SCOPES.iterator(); iterator.hasNext();) {
	    String scope = iterator.next();
	    builder.append(scope);
	    if (iterator.hasNext()) {
		builder.append(" ");
	    }
	}
	return builder.toString();
    }

    /**
     * Entries keep insertion order; the last argument is a fixed offset in seconds, e.g. -5 * 3600
     * = -18000.
     */
    public static final List<Timezone> LIVE_TIMEZONES = new ArrayList<Timezone>();

    static {
	LIVE_TIMEZONES.add(new Timezone("Москва", "Moscow",
		"Europe/Moscow", true, 3 * 3600));
	LIVE_TIMEZONES.add(new Timezone("Берлин", "Berlin",
		"Europe/Berlin", true, 1 * 3600));
	LIVE_TIMEZONES.add(new Timezone("Лондон", "London",
		"Europe/London", true, 0));
	LIVE_TIMEZONES.add(new Timezone("Нью Йорк", "New York",
		"America/New_York", true, -5 * 3600));
	LIVE_TIMEZONES.add(new Timezone("Чикаго", "Chicago",
		"America/Chicago", true, -6 * 3600));
	LIVE_TIMEZONES.add(new Timezone("Денвер", "Denver",
		"America/Denver", true, -7 * 3600));
	LIVE_TIMEZONES.add(new Timezone("Лос Анджелес", "Los Angeles",
		"America/Los_Angeles", true, -8 * 3600));
    }

    public final static String BASE_TIMEZONE = "Europe/Moscow";

    public final static int ANIMATION_DURATION = 1000;

    public static String[] MONTHS_ACCUSATIVE =  {
    				    "января",
    				    "февраля",
					"марта",
					"апреля",
					"мая",
					"июня",
					"июля",
					"августа",
					"сентября",
					"октября",
					"ноября",
					"декабря"};
    public static String[] DOW_SHORT = {
    				    "Пн",
					"Вт",
					"Ср",
					"Чт",
					"Пт",
					"Сб",
					"Вс"
    };


    public static Watcher watcher = null;
    
    public final static String UPDATE_INFO_URL = "http://updates.example/android/updates.json";
}
