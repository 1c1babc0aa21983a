package com.melrilia.anittaapps.apv;

/**
 * What a live stream's server tells of it: its status line (SHOUTcast 7.html) read by
 * {@link HtmlLoadTask}.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    /**
     * The metadata that stands for none.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return songTitle;
    }
}
