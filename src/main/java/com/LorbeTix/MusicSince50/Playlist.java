/*
 * Holds a fixed list of AudioItems with a current position and moves through them in sequential or
 * shuffled order under a repeat mode. PlaylistBuilder turns a screen's string arrays into items,
 * fetching .pls and .m3u entries and expanding them into their streams, and hands a copy of those
 * items to a new Playlist. PlaylistFile writes a playlist's id, name, folder, source and tracks as
 * JSON with a save time, and reads them back; open must succeed before read. Repeat mode, play
 * order and the current index are not saved, so a playlist that is read back starts at OFF,
 * SEQUENTIAL and no current track.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current index (-1 for none), played in order or shuffled. */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
    public enum PlaylistSource { AUTOMATIC }
    /** MANUAL: the user skipped; AUTOMATIC: the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The owning screen's class name. */
    public String id;
    public String name;
    /** The asset folder of the tracks; the name unless the builder was given one. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor stores the list it is given; the builder always passes its own copy.
     */
    private final List<AudioItem> items;
    /** Play order: positions in items. */
    private int[] order;
    /**
     * An index into items, not into order; -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items)
    {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range clears the current track. */
    public void setCurrentIndex(int index)
    {
        // With three tracks, 2 makes the third track current, while 3 or -5 set -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // When no track is current, even -1 does not count as current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Identity is tried before matches(), so the exact object wins over an earlier track that only
     * matches it.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The sequential order is built anew on each call, but the shuffled order is kept. Switching
     * back to SHUFFLE therefore resumes the same drawn order.
     */
    private int[] playOrder()
    {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Moves to the next track of the play order. At the end it wraps when all tracks repeat; else
     * a skip stays on the last track and a track that ended leaves no current track. A track that
     * ended and repeats itself stays current.
     */
    public void next(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return;
        }
        // An ended track under ONE_TRACK stays current, while a manual skip still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int[] play = playOrder();
        // With no current track p is -1, so the first entry of the play order becomes current.
        int p = currentIndex == -1 ? -1 : positionIn(play);
        // Example: three tracks in sequence with track 2 current. p + 1 is 3, which is not below
        // 3, so ALL_TRACKS moves to track 0, an ended track sets -1, and a skip leaves track 2
        // current.
        if (p + 1 < play.length) {
            currentIndex = play[p + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = play[0];
        } else if (reason == AdvanceReason.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track of the play order; at the start it wraps only when all tracks repeat. */
    public void previous()
    {
        if (items.isEmpty()) {
            return;
        }
        int[] play = playOrder();
        // With no current track p is -1, so this goes to the last track under ALL_TRACKS and to
        // the first track otherwise.
        int p = positionIn(play);
        if (p > 0) {
            currentIndex = play[p - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = play[play.length - 1];
        } else {
            // At the first track without repeat-all, the current track stays where it is.
            currentIndex = play[0];
        }
    }

    private int positionIn(int[] play)
    {
        for (int p = 0; p < play.length; p++) {
            if (play[p] == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    /** Draws a new random play order. */
    public void shuffle()
    {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        // Each call draws a new order, and the current index is kept, so next() continues from
        // that track's place in the new order.
        Collections.shuffle(positions);
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other)
    {
        // Compares the stored shuffle arrays, even when either list plays in sequence.
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /** The same playlist: another copy of this screen's list, whatever its tracks. */
    public boolean isSameAs(Playlist other)
    {
        // Only id and folder decide, and two nulls count as equal.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
    }

    /** Equal: the same playlist with the same tracks in the same order. */
    public boolean matches(Object other)
    {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Items are compared in list order, not play order, so two lists with different
            // shuffles still match.
            if (!items.get(i).matches(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before two playlists are compared; a list holds no state to settle first. */
    public static void prepare()
    {
    }

    /** Whether any track of the arrays is a playlist file to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Types and files are paired up to the shorter array, and the files themselves are not
        // fetched.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    /** Builds a playlist from a screen's arrays; a track that is a playlist file is fetched and expanded into its streams. */
    public static class PlaylistBuilder
    {
        public String id;
        public String name;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because cancel and the state queries may come from another
         * thread while addTracks runs.
         */
        private volatile boolean cancelled;
        private volatile boolean pending;
        private volatile boolean running;

        /**
         * The context is not used, and id, name and folder stay null.
         */
        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // pending stays true until build, so a builder that was asked for tracks but got none
            // builds null.
            pending = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // When the titles or descriptions array is shorter, the missing entries are
                    // left empty.
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : "");
                    if (type.isPlaylist()) {
                        // Fetching happens on the calling thread, so addTracks must not run on the
                        // main thread when an entry is a playlist file. Each stream becomes a
                        // STREAM item with the entry's title and description; a .pls naming two
                        // streams adds two items.
                        for (String stream : fetchStreams(files[i], type)) {
                            items.add(new AudioItem(stream, title, description, AudioItem.TrackType.STREAM));
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                // Cleared even when an exception leaves the loop, so isRunning does not stay true.
                running = false;
            }
            return this;
        }

        /** The stream addresses a .pls or .m3u file names; none when it can't be fetched. */
        static List<String> fetchStreams(String url, AudioItem.TrackType type)
        {
            List<String> streams = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.trim();
                        if (type == AudioItem.TrackType.PLS) {
                            if (line.toLowerCase(java.util.Locale.ROOT).startsWith("file") && line.indexOf('=') > 0) {
                                streams.add(line.substring(line.indexOf('=') + 1).trim());
                            }
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            streams.add(line);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // A failure part-way drops the streams already read, so an entry is added whole or
                // not at all.
                streams.clear();
            }
            return streams;
        }

        /** The playlist, or null when the tracks came to nothing or the build was cancelled. */
        public Playlist build()
        {
            // cancelled wins even when tracks were added. A builder never given tracks is not
            // pending and builds an empty playlist.
            if (cancelled || (pending && items.isEmpty())) {
                pending = false;
                return null;
            }
            pending = false;
            // The copy keeps the built playlist apart from tracks added to this builder later.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            // A screen names its asset folder as the playlist's name, and a manager that rebuilds
            // a playlist from its id and name keeps it that way.
            playlist.folder = folder != null ? folder : name;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            return playlist;
        }

        public void cancel()
        {
            // Nothing resets this, so once cancelled, every later build returns null.
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Tracks have been asked for and the playlist is not built yet. */
        public boolean isPending()
        {
            return pending;
        }

        /** Tracks are being added (and fetched) now. */
        public boolean isRunning()
        {
            return running;
        }
    }

    /** Saves a playlist to, and loads it from, a JSON file in the app's private storage. */
    public static class PlaylistFile
    {
        public enum LoaderState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can read it or set CANCELLED while open runs.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file and its save time. */
        public void open(Context context, String filename) throws IOException
        {
            state = LoaderState.LOADING;
            // getFileStreamPath names a file in the app's private files directory, so filename
            // must be a plain name without separators.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // If CANCELLED was set while the bytes were read, open ends without parsing and
                // leaves the earlier JSON, if any, in place.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text);
                // A file without a timestamp counts as malformed and sets FAILED instead of
                // throwing.
                timestamp = json.getLong("timestamp");
                state = LoaderState.IDLE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.SAVING;
        }

        /** The playlist of an opened file. */
        public Playlist read(Context context) throws IOException
        {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and type are required, and type must name a TrackType constant;
                    // otherwise the whole read fails with an IOException. A missing title or
                    // description reads as empty text.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    // These tags default to null when absent, which is how write leaves a null
                    // tag.
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                // Repeat mode, order and current index are not stored, so the result has OFF,
                // SEQUENTIAL and no current track.
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.source = PlaylistSource.valueOf(json.getString("source"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Saves the playlist with the time of saving. */
        public void write(Context context, String filename) throws IOException
        {
            // Writing needs the playlist given to the constructor; a PlaylistFile made without one
            // is only for open and read.
            state = LoaderState.SAVING;
            try (Writer out = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Putting null into a JSONObject removes the key, so a null title is written
                    // as absent and read back as empty text.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("tracks", tracks).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // The state returns to IDLE whether the write succeeded or failed.
                state = LoaderState.IDLE;
            }
        }
    }
}
