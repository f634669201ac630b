/*
 * Tests the LevelDB wrapper on files under the app's files folder. The Options flag is true for a
 * fresh folder and false for a reopen; with false, a missing folder fails with "does not exist".
 * The first test checks put, get and delete, key order and reopening. The second checks failures
 * and closing: a failed open, iterators left open across close, calls after close, and a finalizer
 * that frees the folder's lock.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LevelDBTest {

    private static String folder(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    @Test
    public void keepsPairsInKeyOrderAcrossReopening() {
        String path = folder("db");
        LevelDB db = LevelDB.open(path, new LevelDB.Options(true));
        // Keys go in out of order, yet getKeyStrings and the iterator return them sorted: a, b.
        db.put("b", "two");
        db.put("c", "three");
        db.put("a", "one");
        assertEquals("one", db.getString("a"));
        assertEquals("two", db.getString("b"));
        assertNull(db.getString("x"));
        db.delete("c");
        assertNull(db.getString("c"));
        assertEquals(Arrays.asList("a", "b"), db.getKeyStrings());
        // The raw iterator yields Map.Entry pairs of byte arrays, not strings.
        Iterator iterator = db.iterator();
        Map.Entry first = (Map.Entry) iterator.next();
        assertArrayEquals("a".getBytes(), (byte[]) first.getKey());
        assertArrayEquals("one".getBytes(), (byte[]) first.getValue());
        assertArrayEquals("b".getBytes(), (byte[]) ((Map.Entry) iterator.next()).getKey());
        assertFalse(iterator.hasNext());
        db.close();

        LevelDB reopened = LevelDB.open(path, new LevelDB.Options(false));
        assertEquals("one", reopened.getString("a"));
        assertEquals(Arrays.asList("a", "b"), reopened.getKeyStrings());
        reopened.close();
    }

    @Test
    public void failedOpenThrowsAndLiveIteratorsDoNotCrashClose() {
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> LevelDB.open(folder("none"), new LevelDB.Options(false)));
        assertTrue(missing.getMessage(), missing.getMessage().contains("does not exist"));

        String path = folder("live");
        LevelDB db = LevelDB.open(path, new LevelDB.Options(true));
        db.put("k", "v");
        Iterator iterator = db.iterator();
        assertTrue(iterator.hasNext());
        db.close();
        // After close the live iterator reads as empty and next gives null rather than throwing.
        assertFalse("a detached iterator reads as empty", iterator.hasNext());
        assertNull(iterator.next());
        // finalize after close does no harm; afterwards getString gives null and iterator gives
        // null.
        db.finalize();
        assertNull("closed", db.getString("k"));
        assertNull(db.iterator());

        // An unclosed DB, left with a live iterator, is closed by its finalizer: the folder's lock
        // is freed.
        LevelDB.open(path, new LevelDB.Options(false)).iterator();
        LevelDB again = null;
        for (int i = 0; again == null; i++) {
            System.gc();
            System.runFinalization();
            try {
                again = LevelDB.open(path, new LevelDB.Options(false));
            } catch (RuntimeException locked) {
                assertTrue(locked.getMessage(), i < 50);
            }
        }
        assertEquals("v", again.getString("k"));
        again.close();
    }
}
