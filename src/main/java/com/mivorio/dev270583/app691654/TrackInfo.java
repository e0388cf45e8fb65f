/*
 * Checks the 10-byte tag header, then reads the whole tag into a buffer and walks its frames in
 * one pass. It keeps four text frames and decodes each one by its own encoding byte.
 */
package com.mivorio.dev270583.app691654;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The tags of an audio file: its title, artist, album and year, read from the file's ID3v2.3 or
 * ID3v2.4 tag; a tag that is not there is "".
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tag at the start of the stream.
     *
     * @return null when the stream does not start with an ID3v2.3 or ID3v2.4 tag
     */
    static TrackInfo read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        // Byte 3 is the major version; only 3 and 4 are accepted because they store frame sizes
        // differently.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (header[3] != 3 && header[3] != 4)) {
            return null;
        }
        // The size in bytes 6 to 9 is sync-safe and excludes the header, so exactly that many tag
        // bytes follow it.
        byte[] tag = new byte[syncSafe(header, 6)];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        // A zero first byte marks padding, and every frame needs its 10-byte header, so the loop
        // stops at either.
        for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
            String id = new String(tag, at, 4, "ISO-8859-1");
            // Version 4 frame sizes are sync-safe; version 3 sizes are plain big-endian 32-bit
            // integers.
            int size = header[3] == 4 ? syncSafe(tag, at + 4)
                    : (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
            // A malformed size stops parsing, and any fields already found are kept.
            if (size < 0 || at + 10 + size > tag.length) {
                break;
            }
            if (id.startsWith("T") && size > 0) {
                String text = text(tag, at + 10, size);
                if ("TIT2".equals(id)) {
                    info.title = text;
                } else if ("TPE1".equals(id)) {
                    info.artist = text;
                } else if ("TALB".equals(id)) {
                    info.album = text;
                } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    // Version 3 stores the year in TYER and version 4 in TDRC; when both appear,
                    // the later frame wins.
                    info.year = text;
                }
            }
            at += 10 + size;
        }
        return info;
    }

    /**
     * Each byte carries 7 bits, so the bytes 00 00 02 01 give 2<<7 | 1 = 257.
     */
    private static int syncSafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | (bytes[at + 3] & 0x7f);
    }

    /**
     * A text frame's body: its encoding byte (ISO-8859-1, UTF-16 with a byte order mark,
     * UTF-16BE or UTF-8), then the text, up to its first terminator.
     */
    private static String text(byte[] tag, int at, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = tag[at] & 0xff;
        // An encoding byte above 3 falls back to ISO-8859-1 instead of failing.
        String text = new String(tag, at + 1, size - 1, Charset.forName(charsets[encoding < 4 ? encoding : 0]));
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
