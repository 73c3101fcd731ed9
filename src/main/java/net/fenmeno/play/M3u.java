/*
 * Reads and writes simple M3U playlist text. isPlaylist decides whether text is imported as a list
 * rather than played as a stream, read returns the entry lines in order, and write builds extended
 * M3U from name and path pairs.
 */
package net.fenmeno.play;

import java.util.ArrayList;
import java.util.List;

/** Plain .m3u/.m3u8 playlists: one entry per line; '#' lines are comments or #EXT tags. */
final class M3u {
    private M3u() {}

    /** True for text with at least one entry that is not an HLS stream (#EXT-X- tags), which
     *  plays as a stream instead of being imported. */
    static boolean isPlaylist(String text) {
        // False for null, for any text with an HLS tag, and for text with only comments or blank
        // lines.
        return text != null && !text.contains("#EXT-X-") && !read(text).isEmpty();
    }

    /** The entries in file order; blank lines, comments and #EXT lines are skipped. */
    static List<String> read(String text) {
        List<String> out = new ArrayList<>();
        // A leading byte-order mark would otherwise glue itself to the first line.
        for (String line : text.replace("\uFEFF", "").split("\r?\n|\r")) {
            String s = line.trim();
            if (!s.isEmpty() && !s.startsWith("#")) out.add(s);
        }
        return out;
    }

    /** .m3u8 text from {name, path} rows: each path under an #EXTINF line with its name. */
    static String write(List<String[]> rows) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String[] r : rows)
            sb.append("#EXTINF:-1,").append(r[0]).append('\n').append(r[1]).append('\n');
        return sb.toString();
    }
}
