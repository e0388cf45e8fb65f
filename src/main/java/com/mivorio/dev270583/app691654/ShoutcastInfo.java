/*
 * Holds a stream server's status line. parse builds a new instance or returns null, and empty()
 * hands out one shared instance with zero counts and a blank title.
 */
package com.mivorio.dev270583.app691654;

/**
 * The status of a live stream's server, as its SHOUTCAST-style /7.html page gives it.
 */
public class ShoutcastInfo {
    /**
     * Created once and returned by every empty() call.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /**
     * 0 when the server has nothing to send.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared value for "no status".
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the comma separated line of a /7.html page: current listeners, stream status, peak
     * listeners, max listeners, unique listeners, bitrate and song title.
     *
     * @return null when the page is not such a line
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps commas in the title:
        // "<body>12,1,30,100,9,128,A, B</body>" gives seven fields, the last being "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A blank or non-numeric count, as in "12,x,30,...", makes the whole result null rather
        // than a partial object.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    /**
     * The title of the song being sent, or "".
     */
    public String getSongTitle() {
        return songTitle;
    }
}
