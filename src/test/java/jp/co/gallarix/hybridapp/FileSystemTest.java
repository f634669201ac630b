/*
 * Robolectric tests of the filesystem API, which addresses a path under a named root or by a file
 * URI. The first test writes, reads, inspects, copies, lists and removes a file, parsing each
 * answer's JSON through result(). The second checks that bad arguments and paths outside the roots
 * fail with code 1, and that operations failing on the file itself fail with 1000.
 */
package jp.co.gallarix.hybridapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

    /** The answer's last argument as JSON text: "{...}", "[...]" or a quoted string. */
    private static String result(String script) {
        assertTrue(script, script.startsWith("window['ok']"));
        // Strips the ok prefix with its location, API and id, then the closing ");". For example,
        // "window['ok'] && window['ok']('L', 'filesystem', '3', {...});" leaves "{...}".
        return script.replaceFirst("^window\\['ok'\\] && window\\['ok'\\]\\('[^']*', 'filesystem', '\\d+', ", "")
                .replaceFirst("\\);$", "");
    }

    @Test
    public void pageWritesReadsCopiesListsAndRemovesAFile() throws Exception {
        Host host = Host.launch();
        // Non-ASCII letters, a newline and quotes check that text survives JSON quoting and UTF-8
        // both ways.
        String text = "héllo\n\"wörld\"";
        String a = "{\"root\":\"files\",\"path\":\"docs/a.txt\"}";

        JSONObject docs = new JSONObject(result(host.call("filesystem", "createDirectory",
                "{\"root\":\"files\",\"path\":\"docs\"}")));
        assertTrue(docs.getBoolean("isDirectory"));
        JSONObject written = new JSONObject(result(host.call("filesystem", "writeFile",
                "{\"root\":\"files\",\"path\":\"docs/a.txt\",\"text\":" + JSONObject.quote(text) + "}")));
        // The answered path is a file URI that names the file again without a root.
        assertEquals(JSONObject.quote(text), result(host.call("filesystem", "readFile",
                new JSONObject().put("path", written.getString("path")).toString())));

        JSONObject stats = new JSONObject(result(host.call("filesystem", "getStatistics", a)));
        assertEquals("a.txt", stats.getString("name"));
        assertTrue(stats.getBoolean("exists"));
        assertTrue(stats.getBoolean("isFile"));
        // The size is the UTF-8 byte count, which is larger than the text's character count here.
        assertEquals(text.getBytes(StandardCharsets.UTF_8).length, stats.getLong("size"));

        // Copies across roots, from files to cache, which is checked by reading the raw bytes.
        host.call("filesystem", "copyFile",
                "{\"source\":" + a + ",\"destination\":{\"root\":\"cache\",\"path\":\"b.txt\"}}");
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(host.activity.getCacheDir(), "b.txt").toPath()));

        JSONArray files = new JSONArray(result(host.call("filesystem", "getFiles",
                "{\"root\":\"files\",\"path\":\"docs\"}")));
        assertEquals(1, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));

        // A successful remove answers with no result after the id.
        assertTrue(host.call("filesystem", "removeFile", a).matches("window\\['ok'\\].*, '\\d+'\\);"));
        stats = new JSONObject(result(host.call("filesystem", "getStatistics", a)));
        assertFalse(stats.getBoolean("exists"));
    }

    @Test
    public void badArgumentsAndOutsideFilesFailWithCode1AndFailedOperationsWith1000() throws Exception {
        Host host = Host.launch();
        // The file sits in the parent of the files directory, so it belongs to no root.
        File outside = new File(host.activity.getFilesDir().getParentFile(), "outside.txt");
        assertTrue(outside.createNewFile());
        String outsideUri = Uri.fromFile(outside).toString();

        // Code 1 covers a missing path, a URI outside the roots, a ../ that climbs out of the
        // root, an outside copy destination and a write with no text.
        assertTrue(host.call("filesystem", "readFile", "{\"root\":\"files\"}").contains("\"code\":1,"));
        assertTrue(host.call("filesystem", "readFile", "{\"path\":\"" + outsideUri + "\"}").contains("\"code\":1,"));
        assertTrue(host.call("filesystem", "getStatistics", "{\"root\":\"files\",\"path\":\"../outside.txt\"}")
                .contains("\"code\":1,"));
        assertTrue(host.call("filesystem", "copyFile", "{\"source\":{\"root\":\"files\",\"path\":\"x\"},"
                + "\"destination\":{\"path\":\"" + outsideUri + "\"}}").contains("\"code\":1,"));
        assertTrue(host.call("filesystem", "writeFile", "{\"root\":\"files\",\"path\":\"w.txt\"}")
                .contains("\"code\":1,"));

        // Code 1000 covers reading a missing file, removing a missing file and listing a path that
        // is a file.
        assertTrue(host.call("filesystem", "readFile", "{\"root\":\"files\",\"path\":\"missing.txt\"}")
                .contains("\"code\":1000"));
        assertTrue(host.call("filesystem", "removeFile", "{\"root\":\"cache\",\"path\":\"missing.txt\"}")
                .contains("\"code\":1000"));
        assertTrue(host.call("filesystem", "getFiles", "{\"root\":\"contents\",\"path\":\"index.html\"}")
                .contains("\"code\":1000"));
        // None of the rejected calls touched the outside file.
        assertTrue(outside.exists());
    }
}
