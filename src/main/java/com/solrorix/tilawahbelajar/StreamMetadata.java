/*
 * An immutable value. Apart from empty(), parse is the only way to build one, and it returns null
 * rather than a partial status, so no instance ever holds fields from a page that failed to parse.
 */
package com.solrorix.tilawahbelajar;

/**
 * A live stream's status as its server's SHOUTcast v1 status page (/7.html) gives it. empty()
 * stands for no status and is told apart by identity.
 */
final class StreamMetadata {
    /**
     * Shared by every empty() call, which is why identity tells it apart.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

    final int currentListeners;
    // 0 for offline, anything else for online
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // in kbit/s
    final int bitrate;
    private final String songTitle;

    private StreamMetadata(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        serverStatus = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: its text without tags is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
     * six whole numbers and then the song title, which may hold commas itself. Example:
     * "&lt;html&gt;&lt;body&gt;2,1,5,32,3,128,A, B&lt;/body&gt;&lt;/html&gt;" gives 2 listeners
     * (3 unique), online, peak 5, maximum 32, 128 kbit/s and the song "A, B". Returns null for
     * any other text.
     */
    static StreamMetadata parse(String html) {
        // Tags are stripped first, then the text splits into at most 7 fields, so commas after the
        // sixth stay in the title. Example: "2,1,5" has 3 fields and gives null, and
        // "x,1,5,32,3,128,A" fails parseInt and gives null.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around a number are trimmed, so "2, 1" reads as 2 and 1.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers, fields[6].trim());
    }
}
