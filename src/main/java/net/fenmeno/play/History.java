/*
 * Stores recently opened uris with their shown names as one JSON string in the app's prefs. Every
 * add rewrites the whole list, and every lookup parses it again.
 */
package net.fenmeno.play;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** What was opened, newest first, with the name each was shown under; kept in prefs as a
 *  JSON array of [uri, name] pairs. */
final class History {
    /** Entries kept, the newest included. */
    static final int CAP = 200;

    private History() {}

    static void add(String uri, String name) {
        JSONArray a = new JSONArray();
        // PlayMath.pushHistory builds the new order from the current list, the entry and CAP, and
        // its result is saved as it is.
        for (String[] e : PlayMath.pushHistory(all(), uri, name, CAP))
            a.put(new JSONArray().put(e[0]).put(e[1]));
        PlayApp.prefs().edit().putString("history", a.toString()).apply();
    }

    /** The name the uri was last opened under, or null when it is not in the history. */
    static String nameOf(String uri) {
        // Scans newest first, so for a repeated uri the latest name wins.
        for (String[] e : all()) if (e[0].equals(uri)) return e[1];
        return null;
    }

    private static List<String[]> all() {
        List<String[]> out = new ArrayList<>();
        try {
            // A missing key reads as an empty list; a malformed entry stops parsing, and the
            // entries read before it are kept.
            JSONArray a = new JSONArray(PlayApp.prefs().getString("history", "[]"));
            for (int i = 0; i < a.length(); i++)
                out.add(new String[]{a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1)});
        } catch (Exception ignored) {
        }
        return out;
    }
}
