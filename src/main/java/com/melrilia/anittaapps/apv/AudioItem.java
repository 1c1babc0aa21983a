package com.melrilia.anittaapps.apv;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from, its texts and the tags read from it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track plays from; the name in a playlist's track-types array.
     */
    public enum Source {
        /** A file among the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A file at a remote address. */
        REMOTE,
        /** A live stream at a remote address. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The source a track-types entry names ("asset", "remote", "live"); null for others.
         */
        public static Source fromType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /**
     * Whether the track is a file that can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * Whether both stand for the same track: the same address from the same source.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
