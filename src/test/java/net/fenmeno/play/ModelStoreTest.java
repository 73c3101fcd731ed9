/*
 * Checks ModelStore's offline path under Robolectric, where the device reports no connection. A
 * model counts as ready only when its cached file in ModelStore.dir has exactly the model's byte
 * count. The cached file is made sparse with setLength, so it reaches that size without any data
 * being written.
 */
package net.fenmeno.play;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No network is touched: the host's phone is offline, and the cached file is a sparse one. */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {
    @Test public void offlineSaysSoOnceAndACachedFileOfTheRightSizeIsUsedAsItIs() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertFalse(ModelStore.online(c));
        ModelStore.Model m = ModelStore.ANIME;
        assertFalse(ModelStore.ready(c, m));
        File cached = new File(ModelStore.dir(c), m.file);
        // A file of the wrong size is no model: still the offline message, naming the size in MB.
        try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) { f.setLength(m.bytes - 1); }
        List<String> said = new ArrayList<>();
        try {
            // said gathers whatever get reports through its callback. It stays empty both when get
            // fails offline and when it returns the cached file.
            ModelStore.get(c, m, said::add, null);
            fail();
        } catch (ModelStore.ModelException e) {
            assertEquals("The character cut-out model (42 MB) has to be downloaded once, but this phone is offline."
                    + " Connect to the internet and try again. After that it works offline.", e.getMessage());
        }
        assertTrue(said.isEmpty());
        assertFalse(ModelStore.ready(c, m));
        // At the exact size the file is used as it is, and get returns that same path without
        // going online.
        try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) { f.setLength(m.bytes); }
        assertTrue(ModelStore.ready(c, m));
        assertEquals(cached, ModelStore.get(c, m, said::add, null));
        assertTrue(said.isEmpty());
        // The cache holds no PERSON file of the right size, so that model is not ready.
        assertFalse(ModelStore.ready(c, ModelStore.PERSON));
    }
}
