/*
 * Checks History as a capped list of URIs with the newest first: adding a URI again moves it to
 * the top with its new name, a null name reads back as "", and going past CAP drops the oldest
 * entry.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test public void newestFirstReAddMovesToTopAndOldestFallsOff() {
        assertNull(History.nameOf("file:///a.mp4"));
        History.add("file:///a.mp4", "a.mp4");
        // After this loop the list holds exactly CAP entries, with "a" the oldest.
        for (int i = 1; i < History.CAP; i++) History.add("file:///" + i + ".mp4", i + ".mp4");
        // The list is full; a re-opened "a" moves to the top under its new name.
        History.add("file:///a.mp4", "Renamed");
        // Re-adding "a" made "1" the oldest, so this add past CAP drops "1".
        History.add("file:///new.mp4", null);
        assertEquals("Renamed", History.nameOf("file:///a.mp4"));
        assertEquals("", History.nameOf("file:///new.mp4"));
        // The oldest entry after "a" was dropped to keep CAP entries.
        assertNull(History.nameOf("file:///1.mp4"));
        assertEquals("2.mp4", History.nameOf("file:///2.mp4"));
    }
}
