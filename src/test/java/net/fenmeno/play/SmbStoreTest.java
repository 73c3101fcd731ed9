/*
 * Plain JUnit tests, with no Android runtime, of how SmbStore writes and reads smb links and
 * labels a server. uri percent-encodes each path segment and adds the server id as the s
 * parameter; parse returns the id and a backslash-joined path, or null for anything that is not
 * such a link.
 */
package net.fenmeno.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SmbStoreTest {
    static SmbStore.Server server(String name) {
        SmbStore.Server s = new SmbStore.Server();
        // The share name contains a space, so links must escape it as %20.
        s.id = "k7"; s.name = name; s.host = "nas.local"; s.port = 4450; s.share = "My Media";
        return s;
    }

    @Test public void uriEncodesEachSegmentAndParseGivesTheServerAndBackslashPath() {
        SmbStore.Server s = server("");
        // Both slash kinds split the path, empty segments go, and reserved characters are escaped.
        String u = SmbStore.uri(s, "\\TV//Ep 1?s=x+y#%.mkv");
        // "\TV//Ep 1?s=x+y#%.mkv" splits into TV and the file name, dropping empty segments. In
        // the name, space, ?, =, +, #, % become %20, %3F, %3D, %2B, %23, %25, and ?s=k7 carries
        // the server id.
        assertEquals("smb://nas.local:4450/My%20Media/TV/Ep%201%3Fs%3Dx%2By%23%25.mkv?s=k7", u);
        assertArrayEquals(new String[]{"k7", "TV\\Ep 1?s=x+y#%.mkv"}, SmbStore.parse(u));
        // Non-ASCII characters are escaped as their UTF-8 bytes.
        assertEquals("smb://nas.local:4450/My%20Media/%C3%89t%C3%A9?s=k7", SmbStore.uri(s, "Été"));
        assertArrayEquals(new String[]{"k7", "Été"}, SmbStore.parse(SmbStore.uri(s, "Été")));
        // The share's top, and a literal plus written by hand.
        assertArrayEquals(new String[]{"k7", ""}, SmbStore.parse(SmbStore.uri(s, "/")));
        // A raw '+' in the path is kept as a plus, not read as a space.
        assertArrayEquals(new String[]{"k7", "a+b.mkv"}, SmbStore.parse("smb://h:445/S/a+b.mkv?s=k7"));
    }

    @Test public void parseRefusesWhatIsNoSavedShareLink() {
        // Refused in turn: null, a non-smb scheme, a link with no s parameter, and a link with no
        // share path.
        assertNull(SmbStore.parse(null));
        assertNull(SmbStore.parse("http://h:445/S/a.mkv?s=k7"));
        assertNull(SmbStore.parse("smb://h:445/S/a.mkv"));
        assertNull(SmbStore.parse("smb://h:445?s=k7"));
        // With an empty name, the label is host\share.
        assertEquals("nas.local\\My Media", server("").label());
        assertEquals("Den", server("Den").label());
    }
}
