/*
 * Describes one playlist track and carries it between components as a Parcelable. isSameTrack
 * matches tracks by a normalized uri that ignores case, surrounding spaces and trailing slashes.
 * equals instead compares the raw uri, title and type. hashCode uses only uri, so equal items get
 * the same hash. The parcel holds seven strings in a fixed order, and CREATOR reads them back in
 * that order.
 */
package com.ixdevo.kwessi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder; a file or live
 * stream's uri is a URL or a path.
 */
public class AudioItem implements Parcelable {
    enum Type {
        ASSET, FILE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Shared, with a null uri, so isSameTrack never matches it and isCacheable is false for it.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Type.FILE);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that matches no track. */
    static AudioItem none() {
        return NONE;
    }

    /** Example: " HTTP://host/a/ " gives "http://host/a". */
    static String normalizeUri(String uri) {
        String result = uri.trim();
        // Strips every trailing slash: "a//" gives "a", and a uri of only slashes becomes "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.toLowerCase();
    }

    /**
     * A null item or a null uri on either side gives false, so two items without a uri are never
     * the same track.
     */
    static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equals(normalizeUri(second.uri));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a remote file can be downloaded into the cache. */
    boolean isCacheable() {
        return type == Type.FILE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A live stream's address is worth sharing; a file's is not. */
    boolean showUri() {
        return type.isLive();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashing uri alone stays consistent with equals, which requires equal uris.
        return uri == null ? 0 : uri.hashCode();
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name and restored with valueOf, so it must be non-null when the
        // item is written.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads uri, title and description in the order they were written; type is set after
            // the other fields because it comes last in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
