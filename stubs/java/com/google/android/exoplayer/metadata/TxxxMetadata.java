/*
 * Stand-in for the ExoPlayer 1.x engine's TxxxMetadata (an ID3 TXXX frame), which no package
 * registry serves.
 */
package com.google.android.exoplayer.metadata;

public class TxxxMetadata {

    public static final String TYPE = "TXXX";

    public final String description;
    public final String value;

    public TxxxMetadata(String description, String value) {
        this.description = description;
        this.value = value;
    }

}
