/*
 * Checks M3u's reading, writing and playlist detection on plain strings, with no Android runtime
 * involved.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class M3uTest {

    @Test public void readKeepsEntriesInFileOrderAndSkipsCommentsAndTags() {
        // The text mixes a byte order mark, CRLF endings, a blank line, a comment, tag lines and
        // padded paths. read returns only the trimmed entries, in file order.
        String text = "\uFEFF#EXTM3U\r\n#EXTINF:12,First\r\n/sdcard/Movies/b.mp4\r\n\r\n"
                + "# a comment\n  /sdcard/Movies/a.mkv  \nhttps://example.org/c.mp4\n";
        assertEquals(Arrays.asList("/sdcard/Movies/b.mp4", "/sdcard/Movies/a.mkv",
                "https://example.org/c.mp4"), M3u.read(text));
    }

    @Test public void writeGivesTextThatReadGivesBack() {
        List<String[]> rows = Arrays.asList(new String[]{"Holiday, day 2", "/sdcard/DCIM/v 2.mp4"},
                new String[]{"Stream", "http://127.0.0.1:8080/s.mp4"});
        // write puts each title after #EXTINF:-1 and the path on the next line, so a comma in the
        // title and a space in the path survive, and read gives back the paths alone.
        String text = M3u.write(rows);
        assertTrue(text.startsWith("#EXTM3U\n"));
        assertTrue(text.contains("#EXTINF:-1,Holiday, day 2\n/sdcard/DCIM/v 2.mp4\n"));
        assertEquals(Arrays.asList("/sdcard/DCIM/v 2.mp4", "http://127.0.0.1:8080/s.mp4"), M3u.read(text));
        assertTrue(M3u.isPlaylist(text));
    }

    @Test public void isPlaylistRefusesNullEmptyAndHlsStreams() {
        assertFalse(M3u.isPlaylist(null));
        assertFalse(M3u.isPlaylist(""));
        // A header followed only by comments has no entries and is not a playlist, while a bare
        // path with no header is one.
        assertFalse(M3u.isPlaylist("#EXTM3U\n# nothing here\n"));
        // An HLS media playlist plays as a stream; its segments are no videos to import.
        assertFalse(M3u.isPlaylist("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg0.ts\n"));
        assertTrue(M3u.isPlaylist("/sdcard/Movies/a.mp4"));
    }
}
