/*
 * Checks how the MiUpdate plugin and the app's start choose which downloaded web bundle to show,
 * using files in the app's files directory. version1.txt holds the confirmed version number,
 * version2.txt holds a pending one, and versionN/index.html is the bundle for version N. write
 * creates a file together with its parent folders, and read returns a file's text. execute asserts
 * that the plugin accepted the action, and url turns a file into the file: URL the WebView is
 * expected to load.
 */
package com.cybevex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybevex.MiRA.MainActivity;
import com.cybevex.MiRA.MainActivityTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiUpdateTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    private File write(String name, String text) throws Exception {
        File file = new File(files, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Callback execute(CordovaPlugin plugin, String action, Object... args) throws JSONException {
        Callback callback = new Callback();
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    private static CordovaPlugin plugin(MainActivity activity) {
        return MainActivityTest.pluginManager(activity).getPlugin("MiUpdate");
    }

    private static String url(File page) throws Exception {
        return page.toURI().toURL().toString();
    }

    @Test
    public void startLoadsTheConfirmedBundle() throws Exception {
        // The trailing newline is deliberate: the test expects the start to still find version5,
        // so the stored number must be trimmed before it is used.
        write("version1.txt", "5\n");
        File page = write("version5/index.html", "<html></html>");

        // The activity is started only after the files are written, because the start reads the
        // version files.
        MainActivity activity = MainActivityTest.start(null);

        assertEquals(url(page), MainActivityTest.lastUrl(activity));
    }

    @Test
    public void newVersionLoadsTheBundleAndRecordsItPending() throws Exception {
        MainActivity activity = MainActivityTest.start(null);
        File page = write("version7/index.html", "<html></html>");

        // newVersion loads the bundle page itself and sends no reply on success, which isSent
        // confirms below.
        Callback loaded = execute(plugin(activity), "newVersion", "7");

        assertEquals(url(page), MainActivityTest.lastUrl(activity));
        // The new number is written as pending, not as confirmed; it stays there until
        // confirmVersion promotes it.
        assertEquals("7", read("version2.txt"));
        assertFalse(loaded.isSent());
        // No version8 folder exists, so the request is refused with an error and nothing is
        // recorded.
        assertEquals("VersionNotExist", execute(plugin(activity), "newVersion", "8").error());
    }

    @Test
    public void getVersionGivesPendingOverConfirmed() throws Exception {
        CordovaPlugin plugin = plugin(MainActivityTest.start(null));
        // With neither file present the reply is the empty string; once version2.txt exists its
        // number wins over version1.txt.
        assertEquals("", execute(plugin, "getVersion").ok());
        write("version1.txt", "5");
        assertEquals("5", execute(plugin, "getVersion").ok());
        write("version2.txt", "7");
        assertEquals("7", execute(plugin, "getVersion").ok());
    }

    @Test
    public void confirmVersionPromotesThePendingVersion() throws Exception {
        CordovaPlugin plugin = plugin(MainActivityTest.start(null));
        write("version1.txt", "5");
        write("version2.txt", "7");
        write("version7/index.html", "<html></html>");
        File zip = write("version.zip", "zip");

        // Promotion moves the pending number into version1.txt and deletes both version2.txt and
        // the leftover version.zip.
        assertEquals("Done", execute(plugin, "confirmVersion").ok());
        assertEquals("7", read("version1.txt"));
        assertFalse(new File(files, "version2.txt").exists());
        assertFalse(zip.exists());
        // A second call with nothing pending still replies as a success, with "NoVersion" as its
        // message.
        assertEquals("NoVersion", execute(plugin, "confirmVersion").ok());

        write("version2.txt", "9");
        // A pending number whose folder is missing is thrown away: version2.txt is removed and the
        // confirmed 7 stays.
        assertEquals("NoVersionFolder", execute(plugin, "confirmVersion").ok());
        assertFalse(new File(files, "version2.txt").exists());
        assertEquals("7", read("version1.txt"));
    }
}
