/*
 * Exercises the Utils plugin's sync, backup, restore, image and app-info actions against the app's
 * MiDB.db and the zip files in files/sync. appDb opens the app's own database and runs setup SQL
 * on it. serverDb builds a separate SQLite file and zips it the way a server would send it, and
 * unzip reads back the single entry a plugin action wrote. rows flattens a query to text, so whole
 * tables compare as one string.
 */
package com.cybevex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cybevex.MiRA.MainActivity;
import com.cybevex.MiRA.MainActivityTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private MainActivity activity;
    private CordovaPlugin plugin;
    private File sync;

    @Before
    public void startApp() {
        activity = MainActivityTest.start(null);
        plugin = MainActivityTest.pluginManager(activity).getPlugin("Utils");
        // Sync zips go into and come out of this folder; it does not exist until a test or an
        // action creates it.
        sync = new File(activity.getFilesDir(), "sync");
    }

    private Callback execute(String action, Object... args) throws Exception {
        Callback callback = new Callback();
        plugin.execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** The app's database MiDB.db, made by the app's own openOrCreateDatabase. */
    private SQLiteDatabase appDb(String... sql) {
        // Mode 0 is MODE_PRIVATE. The name matches the database the plugin works on, so the tests
        // see its changes.
        return run(activity.openOrCreateDatabase("MiDB.db", 0, null), sql);
    }

    private static SQLiteDatabase run(SQLiteDatabase db, String... sql) {
        for (String statement : sql) {
            db.execSQL(statement);
        }
        return db;
    }

    private static SQLiteDatabase open(File file) {
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static String rows(SQLiteDatabase db, String query) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns are separated by commas and each row ends with a semicolon: two rows
                    // of two columns give "a,1;b,2;", and a NULL column is appended as "null".
                    rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : ";");
                }
            }
        }
        return rows.toString();
    }

    private void zip(File source, String zipName) throws Exception {
        // mkdirs comes first because a fresh install has no sync folder. The single entry is named
        // MiDB.db, the name unzip also checks for in the plugin's own zips.
        sync.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(sync, zipName)))) {
            out.putNextEntry(new ZipEntry("MiDB.db"));
            out.write(Files.readAllBytes(source.toPath()));
        }
    }

    /** The one entry of a zip in files/sync, written out as a file. */
    private File unzip(String zipName) throws Exception {
        // The entry is extracted to a temp file outside the files directory, so reading it back
        // never touches the app's data.
        File file = File.createTempFile("entry", ".db");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(sync, zipName)))) {
            assertEquals("MiDB.db", in.getNextEntry().getName());
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    /** A database the server sent, zipped as files/sync/<zipName>. */
    private void serverDb(String zipName, String... sql) throws Exception {
        File file = File.createTempFile("server", ".db");
        // The empty temp file is removed so that SQLite creates the database file afresh at that
        // path.
        file.delete();
        run(SQLiteDatabase.openOrCreateDatabase(file, null), sql).close();
        zip(file, zipName);
    }

    @Test
    public void appInfoComesFromTheManifest() throws Exception {
        JSONObject info = new JSONObject(execute("AppInfo").ok());
        assertEquals("com.cybevex.MiRA", info.getString("applicationId"));
        assertEquals(1200369, info.getInt("hhBuild"));
        assertEquals("2.13.431", info.getString("hhVersion"));
    }

    @Test
    public void downloadKeepsTodaysLocalRowsWithTheSharedColumns() throws Exception {
        // The local table has an extra note column and two rows with different _insertDate values;
        // only the later one matches the date passed to Download.
        appDb("CREATE TABLE bfru_order (id TEXT, amount TEXT, _insertDate TEXT, note TEXT)",
                "INSERT INTO bfru_order VALUES ('old', '1', '2026-12-15', 'a'), ('new', '2', '2026-12-16', 'b')")
                .close();
        String[] server = {"CREATE TABLE bfru_order (id TEXT, amount TEXT, _insertDate TEXT)",
            "INSERT INTO bfru_order VALUES ('srv', '3', '2026-12-01')"};

        serverDb("download.zip", server);
        // With flag "1" the server table replaces the local one, and then only the local rows
        // whose _insertDate equals the third argument are added back. Only the columns both tables
        // share are copied, so row "new" returns without its note and row "old" is gone.
        assertEquals("Done", execute("Download", "MiDB", "1", "2026-12-16").ok());
        SQLiteDatabase db = appDb();
        assertEquals("srv,3,2026-12-01;new,2,2026-12-16;", rows(db, "SELECT * FROM bfru_order ORDER BY rowid"));
        db.close();

        serverDb("download.zip", server);
        // With flag "0" no local rows are kept, and only the server row remains.
        assertEquals("Done", execute("Download", "MiDB", "0", "2026-12-16").ok());
        db = appDb();
        assertEquals("srv,3,2026-12-01;", rows(db, "SELECT * FROM bfru_order"));
        db.close();
    }

    @Test
    public void uploadZipsACopyWithoutDownloadedAndUploadedRows() throws Exception {
        SQLiteDatabase live = appDb("CREATE TABLE bfrd_item (id TEXT)", "INSERT INTO bfrd_item VALUES ('i1')",
                "CREATE TABLE bfru_order (id TEXT, _IsUploaded INTEGER)",
                "INSERT INTO bfru_order VALUES ('sent', 1), ('waiting', 0)");
        live.close();

        assertEquals("Done", execute("Upload", "MiDB").ok());

        // The zip holds a copy in which every bfrd_ table is emptied and bfru_ rows with
        // _IsUploaded 1 are dropped; only rows still waiting are sent.
        SQLiteDatabase copy = open(unzip("upload.zip"));
        assertEquals("", rows(copy, "SELECT * FROM bfrd_item"));
        assertEquals("waiting,0;", rows(copy, "SELECT * FROM bfru_order"));
        copy.close();
        live = appDb();
        // The live database keeps all of its rows, which proves the trimming happened only on the
        // copy.
        assertEquals("i1;", rows(live, "SELECT * FROM bfrd_item"));
        assertEquals("sent,1;waiting,0;", rows(live, "SELECT * FROM bfru_order ORDER BY rowid"));
        live.close();
    }

    @Test
    public void backupOnAFreshInstallZipsTheWholeDatabase() throws Exception {
        appDb("CREATE TABLE bfrd_item (id TEXT)", "INSERT INTO bfrd_item VALUES ('i1')").close();
        // The sync folder is absent here, so Backup must create it itself.
        assertFalse(sync.exists());

        assertEquals("Done", execute("Backup", "MiDB").ok());

        // The two files are equal byte for byte, so the backup zips the database file unchanged.
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("MiDB.db").toPath()),
                Files.readAllBytes(unzip("backup.zip").toPath()));
    }

    @Test
    public void restoreReplacesTheDatabase() throws Exception {
        appDb("CREATE TABLE bfrd_item (id TEXT)", "INSERT INTO bfrd_item VALUES ('mine')").close();
        serverDb("restore.zip", "CREATE TABLE bfrd_item (id TEXT)", "INSERT INTO bfrd_item VALUES ('saved')");

        assertEquals("Done", execute("Restore", "MiDB").ok());

        SQLiteDatabase db = appDb();
        // The local row "mine" is gone, so Restore replaced the database rather than merging the
        // zip's rows into it.
        assertEquals("saved;", rows(db, "SELECT * FROM bfrd_item"));
        db.close();
    }

    @Test
    public void abortSyncStopsTheUnzipAndKeepsTheDatabase() throws Exception {
        appDb("CREATE TABLE bfrd_item (id TEXT)", "INSERT INTO bfrd_item VALUES ('mine')").close();
        File zeros = File.createTempFile("zeros", ".db");
        try (FileOutputStream out = new FileOutputStream(zeros)) {
            // 64 MiB of zeros makes a small zip that takes long to extract, so the unzip is still
            // running when AbortSync arrives.
            out.write(new byte[64 * 1024 * 1024]);
        }

        for (String action : new String[] {"Download", "Restore"}) {
            zip(zeros, action.toLowerCase(Locale.ROOT) + ".zip");
            // Restore is given the same extra arguments as Download; the test expects Restore to
            // ignore them.
            Callback sync = execute(action, "MiDB", "0", "2026-12-16");
            execute("AbortSync");

            assertEquals(action, "Abort Sync", sync.error());
            SQLiteDatabase db = appDb();
            // After the abort the old database is still in place, for both actions.
            assertEquals(action, "mine;", rows(db, "SELECT * FROM bfrd_item"));
            db.close();
        }
        zeros.delete();
    }

    @Test
    public void missingFilesAreErrors() throws Exception {
        // There is no zip in sync, so both actions reply with errors; only Upload's text is
        // checked, and it must name the missing database file.
        execute("Download", "MiDB", "0", "2026-12-16").error();
        execute("Restore", "MiDB").error();
        assertTrue(execute("Upload", "MiDB").error().contains("MiDB.db"));
    }

    @Test
    public void resizeImageKeepsTheAspectRatio() throws Exception {
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "photo.jpg"))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The arguments are a file name in the files directory, a maximum width and height of 100
        // and a quality of 80. The 400x200 image is scaled by the smaller ratio, min(100/400,
        // 100/200) = 0.25, to 100x50. The output is written next to the original with "_" appended
        // to its name.
        assertEquals("Done", execute("ResizeImage", "photo.jpg", 100, 100, 80).ok());

        Bitmap resized = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "photo.jpg_").getPath());
        assertEquals(100, resized.getWidth());
        assertEquals(50, resized.getHeight());
    }
}
