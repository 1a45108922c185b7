/*
 * Describes one catalogue item, either a MediaObject or a Container, with its metadata, channel,
 * mark, neighbour ids, watch status and File list. Besides plain getters and setters,
 * getPreferredFile chooses a stream. mp4 files take priority and are matched on the exact
 * requested bitrate. Every other format is treated as wmv and goes through a fixed bitrate mapping
 * first. Both paths fall back to the largest bitrate not above the request, or to the smallest
 * bitrate if none qualifies.
 */
package com.fenbevan.api.domain;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Media {

    public enum MediaType {
        MediaObject,
        Container
    }

    /**
     * None of the code here moves an item between these three states; they change only through
     * setWatchStatus or the public field.
     */
    public enum WatchStatus {
        NOT_WATCHED,
        STARTED,
        WATCHED
    }

    public Long id;
    public String name;
    public String shortName;
    public String description;
    public int rating;
    public int duration;
    public int resume;
    public Integer year;
    public Date on_air;
    public String thumb;
    public Bitmap thumbBitmap;
    public Long parent;
    public String tag;
    public MediaType type;
    public int childrenCount;
    public Channel channel;
    public List<File> files;
    public Mark mark;
    public Long prevItem;
    public Long nextItem;
    /**
     * New items start as NOT_WATCHED.
     */
    public WatchStatus watchStatus = WatchStatus.NOT_WATCHED;
    public int seriesNum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Date getOn_air() {
        return on_air;
    }

    public void setOn_air(Date on_air) {
        this.on_air = on_air;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public int getChildrenCount() {
        return childrenCount;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public Mark getMark() {
        return mark;
    }

    public void setMark(Mark mark) {
        this.mark = mark;
    }

    public Long getPrevItem() {
        return prevItem;
    }

    public void setPrevItem(Long prevItem) {
        this.prevItem = prevItem;
    }

    public Long getNextItem() {
        return nextItem;
    }

    public void setNextItem(Long nextItem) {
        this.nextItem = nextItem;
    }

    public WatchStatus getWatchStatus() {
        return watchStatus;
    }

    public void setWatchStatus(WatchStatus watchStatus) {
        this.watchStatus = watchStatus;
    }

    /**
     * Returns shortName, not name.
     */
    @Override
    public String toString() {
        return shortName;
    }

    /**
     * Any format other than mp4 goes into the wmv list. That list is consulted only when no mp4
     * file exists, and null is returned when files is empty.
     */
    public File getPreferredFile(int bitrate) {
        List<Integer> mp4Bitrates = new ArrayList<Integer>();
        List<Integer> wmvBitrates = new ArrayList<Integer>();
        for (File f : files) {
            if (f.getFormat().equals("mp4")) {
                mp4Bitrates.add(f.getBitrate());
            } else {
                wmvBitrates.add(f.getBitrate());
            }
        }
        if (!mp4Bitrates.isEmpty()) {
            // search for exact match
            if (mp4Bitrates.contains(bitrate)) {
                // The returned File is newly built from the format and bitrate, not taken from
                // files.
                return new File("mp4", bitrate);
            } else {
                // search for max smaller bitrate
                Integer[] array = mp4Bitrates.toArray(new Integer[]{});
                Arrays.sort(array);
                // Example: with mp4 bitrates 400, 900 and 1500, a request of 1200 has no exact
                // match; max starts at 400, climbs to 900, skips 1500 and gives 900. A request of
                // 300 keeps the starting value of 400.
                int max = array[0];
                for (int b : mp4Bitrates) {
                    if (b > max && b <= bitrate) {
                        max = b;
                    }
                }
                return new File("mp4", max);
            }
        } else if (!wmvBitrates.isEmpty()) {
            // map the requested bitrate to the preferred stream bitrate
            int preferred = 600;
            if (bitrate == 400) {
                preferred = 250;
            } else if (bitrate == 800) {
                preferred = 600;
            } else if (bitrate == 1200) {
                preferred = 1200;
            }
            if (wmvBitrates.contains(preferred)) {
                return new File("wmv", preferred);
            } else {
                Integer[] array = wmvBitrates.toArray(new Integer[]{});
                Arrays.sort(array);
                // This fallback compares against the original request, not the mapped value. With
                // wmv bitrates 250 and 1000, a request of 800 maps to 600 and misses; max starts
                // at 250, skips 1000 and returns 250.
                int max = array[0];
                for (int b : wmvBitrates) {
                    if (b > max && b <= bitrate) {
                        max = b;
                    }
                }
                return new File("wmv", max);
            }
        }
        return null;
    }
}
