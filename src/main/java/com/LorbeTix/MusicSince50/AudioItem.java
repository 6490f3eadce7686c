/*
 * Holds one track's address, text and type, decides from the address whether it is a web file or a
 * bundled asset, and compares tracks field by field. It travels between components as a Parcel
 * holding one string array.
 */
package com.LorbeTix.MusicSince50;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset, a file on the web or a live stream. */
public class AudioItem implements Parcelable
{
    /** The kinds of track the screens' track-type arrays name. */
    public enum TrackType
    {
        FILE, STREAM, PLS, M3U;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** A playlist file, expanded into the streams it names. */
        public boolean isPlaylist()
        {
            return this == PLS || this == M3U;
        }

        static TrackType parse(String name)
        {
            try {
                // Case and surrounding spaces are ignored: " pls " gives PLS; an unknown name, or
                // null through the caught NullPointerException, gives FILE.
                return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** True for a web address; anything else is an asset under the playlist's folder. */
    public boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset()
    {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isDownloadable()
    {
        return isRemote();
    }

    /** The same track: the same item, or one with the same address, title, description and type. */
    public boolean matches(AudioItem other)
    {
        // EMPTY matches nothing, not even itself; artist, album and year are not compared.
        return this != EMPTY && (other == this || (other != null && other != EMPTY
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && type == other.type));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // A null first item is never the same as anything.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // type must not be null, and the indices here must agree with those read in
        // createFromParcel: 6 for the type, 3 to 5 for the tags.
        out.writeStringArray(new String[] {uri, title, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String[] s = in.createStringArray();
            // valueOf needs the exact constant name, as name() wrote it.
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
