/*
 * Holds one playlist entry: its path, title, description and track type, plus artist, album and
 * year, which stay empty until a tag reader fills them in. Two items count as the same track when
 * path and type match. The Parcelable methods write and read the seven fields in one fixed order.
 */
package com.solrorix.tilawahbelajar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. It is Parcelable so
 * that SetRingtoneService and the screens' saved state can carry it.
 */
class AudioItem implements Parcelable {
    /**
     * The kinds of entry the track arrays name ("asset", "remote", "stream", "playlist"). A
     * playlist entry is expanded into the tracks it lists and never stays in a playlist.
     */
    enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        static TrackType fromName(String name) {
            // Trimmed and upper-cased with Locale.US, so " remote" gives REMOTE whatever the
            // device language. An unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared item with empty texts, typed as an asset.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    // an asset name, or the full address of a remote file or stream
    final String path;
    final String title;
    final String description;
    final TrackType trackType;
    String artist = "";
    String album = "";
    String year = "";

    AudioItem(String path, String title, String description, TrackType trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSame(b);
    }

    boolean isSame(AudioItem other) {
        // Title and description are ignored, so two entries with the same path and type count as
        // one track.
        return other != null && path.equals(other.path) && trackType == other.trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isRemote() {
        // True for every type but ASSET: remote files, streams and playlist entries.
        return !isAsset();
    }

    boolean isWebUrl() {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel exactly, or fields land in the
        // wrong place.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
