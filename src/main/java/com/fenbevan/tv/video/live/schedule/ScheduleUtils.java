/*
 * Time zone arithmetic for live channel schedules. Zones are looked up by name in
 * Constants.LIVE_TIMEZONES. The user's zone name comes from default shared preferences, and a
 * channel's zone from its minAllowedTzName; both fall back to Europe/Moscow. Local times are made
 * by adding a zone's fixed UTC offset in seconds to the current UTC instant, so the zone rules
 * themselves are not consulted.
 */
package com.fenbevan.tv.video.live.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.api.domain.LiveScheduleItem;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.tv.Constants;
import com.fenbevan.tv.EtvApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class ScheduleUtils {
   public static DateTime getCurrentDatetimeByTimeZone(String tzName) {
		return new DateTime(DateTimeZone.forID(tzName));
	}

    public static Timezone getTzByName(String name) {
        Timezone result = null;
        for(Timezone tz : Constants.LIVE_TIMEZONES) {
            // The scan continues after a match, so a duplicate name returns the last entry; an
            // unknown name returns null, and callers that read its offset then throw
            // NullPointerException.
            if(tz.getTzName().equals(name)) {
                result = tz;
            }
        }
        return result;
    }

    public static LocalDateTime getCurrentScheduleDt(LiveChannel channel, String tzName) {
        return getCurrentScheduleDt(channel, getTzByName(tzName));
    }

    public static LocalDateTime getCurrenLocalDtByChannel(LiveChannel channel) {
        Timezone tz = getScheduleTimezoneByChannel(channel);
        return getCurrenLocalDt(tz.getUtcOffset());
    }
    public static LocalDateTime getCurrenLocalDt(int utcOffset) {
        DateTime dt = new DateTime(DateTimeZone.UTC);
        // Gives the wall-clock time at that fixed offset: at 12:00 UTC an offset of 10800 gives
        // 15:00.
        return new LocalDateTime(dt.plusSeconds(utcOffset));
    }

    /**
     * Returns the current schedule datetime as per default shedule TZ
     * If User defined time zone is lower than channel minAllowedTZ than
     * User TZ will be used
     *
     * @param tz User defined TZ
     */
    private static LocalDateTime getCurrentScheduleDt(LiveChannel channel, Timezone tz) {
        int scheduleTzOffsetInS = getScheduleOffsetFromUtcByUser(channel, tz);
        DateTime dt = new DateTime(DateTimeZone.UTC);
        return new LocalDateTime(dt.plusSeconds(scheduleTzOffsetInS));
    }

    public static Timezone getScheduleTimezoneByChannel(LiveChannel currentChannel) {
        String scheduleTzName = currentChannel.getMinAllowedTzName() != null ? currentChannel.getMinAllowedTzName() : "Europe/Moscow";
        return getTzByName(scheduleTzName);
    }

    public static int getScheduleOffsetFromUtcByUser(LiveChannel channel, Timezone userTimeZone) {
        // current schedule timezone (based on Channel minAllowed tz)
        int cTzOffset = channel.getMinAllowedTzName() != null ? getTzByName(channel.getMinAllowedTzName()).getUtcOffset() : 0;
        // Setup current user tz
        int uTzOffset = 0;
        if(userTimeZone != null) {
            uTzOffset = userTimeZone.getUtcOffset();
        }

        // offset to be applied on this channel
        return cTzOffset != 0 ? Math.min(uTzOffset, cTzOffset) : uTzOffset;
    }



    public static int getBaseOffsetFromChannelSchedule(LiveChannel channel) {
        // current schedule timezon (based on Channel minAllowed tz)
        String minUserTimeZoneName = channel.getMinAllowedTzName() != null ? channel.getMinAllowedTzName() : "Europe/Moscow";
        Timezone channelTz = getTzByName(minUserTimeZoneName);
        // Setup current user tz
        Timezone userTz = ScheduleUtils.getTzByName(ScheduleUtils.getCurrentTimeZone(EtvApplication.getAppContext()));
        int baseOffset = 0;

        // offset to be applied on this channel
        if(userTz.getUtcOffset()> channelTz.getUtcOffset()) {
            baseOffset = 0; // user timezone is higher so no need to shift
        } else {
            baseOffset = userTz.getUtcOffset()-channelTz.getUtcOffset();
        }
        return baseOffset;
    }

    public static int getChannelScheduleAdjustValue(Context ctx, LiveChannel channel) {
        // current schedule timezon (based on Channel minAllowed tz)
        String minUserTimeZoneName = channel.getMinAllowedTzName() != null ? channel.getMinAllowedTzName() : "Europe/Moscow";
        Timezone channelTz = getTzByName(minUserTimeZoneName);
        // Setup current user tz
        Timezone userTz = ScheduleUtils.getTzByName(ScheduleUtils.getCurrentTimeZone(ctx));

        if(userTz.getUtcOffset() > channelTz.getUtcOffset()) {
            return 0;
        } else {
            // Same comparison as getBaseOffsetFromChannelSchedule, but with the sign flipped: a
            // user at 7200 on a 10800 channel gets 3600.
            return channelTz.getUtcOffset() - userTz.getUtcOffset();

        }
    }

    public static String getCurrentTimeZone(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Reads the preference key live_tz_name, defaulting to Europe/Moscow when it is unset.
        String tzName = sharedPreferences.getString("live_tz_name", "Europe/Moscow");
        return tzName;
    }

    public static LocalDateTime getCurrentUserLocalTime() {
        Timezone userTz = getTzByName(getCurrentTimeZone(EtvApplication.getAppContext()));
        DateTime dt = new DateTime(DateTimeZone.UTC);
        return new LocalDateTime(dt.plusSeconds(userTz.getUtcOffset()));
    }
    public static int getShowOffset(LiveScheduleItem scheduleItem, String tzName) {
        LocalDateTime start = new LocalDateTime(scheduleItem.startTime);
        Timezone tz = getTzByName(tzName);
        DateTime now = new DateTime(DateTimeZone.UTC);
        now = now.plusSeconds(tz.getUtcOffset());
        LocalDateTime then = new LocalDateTime(now);
        // Positive once the show has started: a start at 14:00 with the zone's current time at
        // 14:25 gives 1500.
        Seconds seconds = Seconds.secondsBetween(start, then);

        return seconds.getSeconds();
    }

    public static int getTzDifferenceWithCurrent(LiveChannel channel) {
        Timezone  userTz = getTzByName(ScheduleUtils.getCurrentTimeZone(EtvApplication.getAppContext()));
        Timezone  channelTz = getScheduleTimezoneByChannel(channel);
        int diff = channelTz.getUtcOffset() - userTz.getUtcOffset();
        // Negative differences, where the user is east of the channel, are clamped to 0; a channel
        // at 10800 and a user at 3600 give 7200.
        return diff < 0 ? 0 : diff;
    }
}
