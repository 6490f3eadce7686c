/*
 * Fetches a SHOUTcast station's /7.html status page on AsyncTask's background thread and parses
 * its comma-separated line into a StreamMetadata. Back on the main thread it reports to a
 * LoadCallback either the metadata or the stream url with an error code. doInBackground and parse
 * record failures in errorCode, which onPostExecute reads whenever the result is null.
 */
package com.LorbeTix.MusicSince50;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's station status from its SHOUTcast v1 page /7.html, whose body is one
 * comma-separated line: current listeners, status, peak, max, unique listeners, bitrate, song.
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    /** A page that holds no status line. */
    public static final int NOT_A_STATUS_LINE = -1;
    /** The station could not be reached. */
    public static final int UNREACHABLE = -2;
    /** A status line with fewer fields than it should have. */
    public static final int SHORT_LINE = -3;

    public interface LoadCallback
    {
        void onLoaded(StreamMetadata metadata);

        /** @param url the stream whose status could not be had */
        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    /**
     * Stays 0 until a failure sets one of the three negative codes.
     */
    int errorCode;

    public RemoteInfoTask(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream url's protocol, host and port but replaces its path. A url without
            // a port makes getPort return -1, and the new URL then uses the protocol's default
            // port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode.
                return parse(page.toString(StandardCharsets.ISO_8859_1.name()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also reached for a malformed url, since MalformedURLException is an IOException.
            errorCode = UNREACHABLE;
            return null;
        }
    }

    /** The status in a page, or null with errorCode set when the page holds none. */
    StreamMetadata parse(String page)
    {
        // Drops the head section and then every remaining tag, so
        // "<html><body>3,1,10,100,5,128,Song</body></html>" leaves the bare status line.
        String body = page.replaceAll("(?s)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps commas inside the song title: "3,1,10,100,5,128,Song, Part 2" gives
        // the title "Song, Part 2".
        String[] fields = body.split(",", 7);
        try {
            // The leading fields are parsed before the count is checked. "12,1,40" therefore gives
            // SHORT_LINE, while "Not found" or an empty page fails Integer.parseInt and gives
            // NOT_A_STATUS_LINE.
            int[] numbers = new int[Math.min(fields.length, 6)];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            if (fields.length < 7) {
                errorCode = SHORT_LINE;
                return null;
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = numbers[0];
            metadata.status = numbers[1];
            metadata.peakListeners = numbers[2];
            metadata.maxListeners = numbers[3];
            metadata.uniqueListeners = numbers[4];
            metadata.bitrate = numbers[5];
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            errorCode = NOT_A_STATUS_LINE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (metadata != null) {
            callback.onLoaded(metadata);
        } else {
            callback.onError(url, errorCode);
        }
    }
}
