/*
 * Tests BaseBundleStore, which stores bundle files under a name in its folder: save reports
 * success as a boolean and lookup returns the stored File or null. The first test pins eviction to
 * the three most recently saved names; the second shows that bad names and missing sources are
 * refused without anything being written outside the folder.
 */
package com.microsoft.codepush.react;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseBundleStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File bundle(String content) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    public void savesLooksUpAndKeepsTheNewestThree() throws Exception {
        BaseBundleStore store = new BaseBundleStore(tmp.getRoot() + "/bases");
        for (String name : new String[] {"h1", "h2", "h3", "h4"}) {
            assertTrue(store.save(bundle("bundle " + name), name));
            // The pause gives each save a distinctly later time, which the age order relies on.
            Thread.sleep(20);
        }
        // After h1 to h4 the store holds h2, h3 and h4, with h1 evicted; saving h2 again makes it
        // the newest, so saving h5 evicts h3 and leaves h4, h2 and h5.
        assertTrue(store.save(bundle("other"), "h2")); // refreshes h2, so h3 is the oldest now
        Thread.sleep(20);
        assertTrue(store.save(bundle("bundle h5"), "h5"));
        assertNull(store.lookup("h1"));
        assertNull(store.lookup("h3"));
        // Saving h2 again kept its first content, not "other".
        assertEquals("bundle h2", Files.readString(store.lookup("h2").toPath()));
        assertEquals("bundle h5", Files.readString(store.lookup("h5").toPath()));
        assertNotNull(store.lookup("h4"));
        assertEquals(3, new File(tmp.getRoot(), "bases").list().length);
    }

    @Test
    public void refusesMissingFilesAndNamesThatLeaveTheFolder() throws Exception {
        BaseBundleStore store = new BaseBundleStore(tmp.getRoot() + "/bases");
        File bundle = bundle("b");
        // Each name also serves as the assertion message, null included.
        for (String name : new String[] {"", ".", "..", "../x", "a\\b", null}) {
            assertFalse(name, store.save(bundle, name));
        }
        assertFalse(store.save(new File(tmp.getRoot(), "missing"), "h1"));
        assertNull(store.lookup(".."));
        // "../x" would have landed here, one level above the store folder.
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }
}
