/*
 * A Cordova plugin that gives the web layer the installed app's version data, JPEG downscaling of
 * images under the app's files folder, and whole-database sync jobs. execute routes each action.
 * The database actions run on Cordova's thread pool and all share the staging file
 * files/sync/MiData.db, with one fixed zip per action. Download and Restore unzip the first entry
 * of a zip into the staging file and then swap it in for the app database; Upload and Backup copy
 * the app database into the staging file and zip it. A static abort flag, set by AbortSync, is
 * polled inside the long loops so that a running job stops and reports "Abort Sync".
 */
package com.cybevex.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends CordovaPlugin {
	/**
	 * Static, so it is shared by every plugin instance and worker thread. It is volatile so that a
	 * worker thread sees the value that AbortSync sets from the bridge thread.
	 */
	private static volatile boolean isAbort = false;
	/**
	 * AbortSync disconnects this connection and clears it when it is set.
	 */
	private static HttpURLConnection httpConnection;

	/**
	 * Returns true for every known action and false otherwise, which lets Cordova report an
	 * unknown action. The four database actions return at once and answer later from a worker
	 * thread. AppInfo, AbortSync and ResizeImage answer before they return.
	 */
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// The flag is reset on every call, so an abort only affects a job that is already running.
		// Any later action, whatever it is, also clears the flag for a job that is still running.
		isAbort = false;
		if (action.equals("AppInfo")) {
			try {
				JSONObject obj = new JSONObject();
				String pkName = this.cordova.getActivity().getPackageName();
				PackageInfo pi = this.cordova.getActivity().getPackageManager()
						.getPackageInfo(pkName, 0);
				obj.put("applicationId", pkName);
				// versionCode and versionName of the installed package are reported as hhBuild and
				// hhVersion.
				obj.put("hhBuild", pi.versionCode);
				obj.put("hhVersion", pi.versionName);
				callbackContext.success(obj);
			} catch (Exception e) {
				callbackContext.error(e.getMessage());
			}
			return true;
		} else if (action.equals("Download")) {
			// Arguments are the database name without ".db", "1" to carry local rows into the
			// downloaded copy, and the cut-off value compared against _insertDate.
			final String dbName = args.getString(0);
			final String useUploadData = args.getString(1);
			final String today = args.getString(2);
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					download(callbackContext, dbName, useUploadData, today);
				}
			});

			return true;
		} else if (action.equals("Upload")) {
			final String dbName = args.getString(0);
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					upload(callbackContext, dbName);
				}
			});
			return true;
		} else if (action.equals("Restore")) {
			final String dbName = args.getString(0);
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					restore(callbackContext, dbName);
				}
			});
			return true;
		} else if (action.equals("Backup")) {
			final String dbName = args.getString(0);
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					backup(callbackContext, dbName);
				}
			});
			return true;
		} else if (action.equals("AbortSync")) {
			isAbort = true;

			if (httpConnection != null) {
				httpConnection.disconnect();
				httpConnection = null;
				Log.i("utils", "Abort Sync");
			}
			callbackContext.success("Done");
			return true;
		} else if (action.equals("ResizeImage")) {
			// Runs on the calling thread. The arguments are a path relative to files/, the maximum
			// width, the maximum height and the JPEG quality.
			resizeImage(callbackContext, args.getString(0), args.getInt(1),
					args.getInt(2), args.getInt(3));
			return true;
		}
		return false;
	}

	/**
	 * Writes the result next to the source, at the same path plus "_", and leaves the original
	 * file untouched.
	 */
	private void resizeImage(CallbackContext callbackContext, String imgPath,
			int maxWidth, int maxHeight, int quality) {
		String filesPath = this.cordova.getActivity().getApplicationInfo().dataDir
				+ "/files/";
		File filePic = new File(filesPath + imgPath);
		File svPic = new File(filesPath + imgPath + "_");
		Bitmap bmp = BitmapFactory.decodeFile(filePic.getPath());
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// keep the aspect ratio inside the requested bounds
		if (maxWidth / (double) maxHeight > w / (double) h) {
			// When the bounds are relatively wider than the image, height is the limit. Example: a
			// 1000x500 image with bounds 800x200 has 4.0 > 2.0, so the width becomes 1000*200/500
			// = 400 and the output is 400x200.
			maxWidth = w * maxHeight / h;
		} else {
			// Otherwise width is the limit. Example: 1000x500 with bounds 800x800 gives a height
			// of 500*800/1000 = 400, so the output is 800x400. A smaller image, such as 100x50, is
			// scaled up to the same 800x400. Integer division truncates the result.
			maxHeight = h * maxWidth / w;
		}

		Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, maxWidth, maxHeight, true);
		try {
			FileOutputStream fos = new FileOutputStream(svPic);
			// quality goes straight to the JPEG encoder, on its 0 to 100 scale.
			scaledBmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();
			callbackContext.success("Done");
		} catch (Exception e) {
			Log.e("Protonet", e.toString());
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Expects download.zip to already be in files/sync. Its first entry becomes the new app
	 * database, optionally after local rows are copied into it.
	 */
	private void download(CallbackContext callbackContext, String dbName,
			String useUploadData, String today) {
		String filesPath = this.cordova.getActivity().getApplicationInfo().dataDir
				+ "/files/";
		File dbOld = this.cordova.getActivity().getDatabasePath(dbName + ".db");

		File dbSync = new File(filesPath + "sync/MiData.db");
		File dbZip = new File(filesPath + "sync/download.zip");

		try {
			// decompress data
			int bufferSize = 50 * 1024;
			byte buf[] = new byte[bufferSize];

			FileOutputStream os = new FileOutputStream(dbSync);

			FileInputStream is = new FileInputStream(dbZip);
			ZipInputStream zipInputStream = new ZipInputStream(is);
			// get the zipped file list entry
			zipInputStream.getNextEntry();
			while (true) {
				int len = zipInputStream.read(buf);

				if (len == -1) {
					break;
				}
				os.write(buf, 0, len);
				// Abort is checked after each chunk of up to 50 KB is written. Stopping here
				// leaves a partial staging file, and the app database is not yet touched.
				if (isAbort) {
					break;
				}
			}
			os.flush();
			os.close();
			is.close();
			if (isAbort) {
				throw new Exception("Abort Sync");
			}
			if (useUploadData.equals("1")) {
				// copy local 'bfru' rows inserted since 'today' into the downloaded database
				Map<String, ArrayList<String>> oldColNames = new HashMap<String, ArrayList<String>>();
				Map<String, ArrayList<String>> newColNames = new HashMap<String, ArrayList<String>>();

				SQLiteDatabase dbO = SQLiteDatabase.openDatabase(dbOld.getPath(), null,
						SQLiteDatabase.OPEN_READWRITE);
				// Each matching table name becomes a key whose list is then filled with that
				// table's column names.
				Cursor cr = dbO.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'bfru%'", null);
				while (cr.moveToNext()) {
					oldColNames.put(cr.getString(0), new ArrayList<String>());
				}
				cr.close();

				for (String tbName : oldColNames.keySet()) {
					ArrayList<String> colNames = oldColNames.get(tbName);

					cr = dbO.rawQuery("PRAGMA table_info(" + tbName + ")", null);
					int colIdx = cr.getColumnIndex("name");

					while (cr.moveToNext()) {
						colNames.add(cr.getString(colIdx));
					}
					cr.close();
				}
				dbO.close();

				// The same table and column scan runs on the downloaded copy, which stays open as
				// the target of the inserts.
				dbO = SQLiteDatabase.openDatabase(dbSync.getPath(), null,
						SQLiteDatabase.OPEN_READWRITE);
				cr = dbO.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'bfru%'", null);
				while (cr.moveToNext()) {
					newColNames.put(cr.getString(0), new ArrayList<String>());
				}
				cr.close();

				for (String tbName : newColNames.keySet()) {
					ArrayList<String> colNames = newColNames.get(tbName);

					cr = dbO.rawQuery("PRAGMA table_info(" + tbName + ")", null);
					int colIdx = cr.getColumnIndex("name");

					while (cr.moveToNext()) {
						colNames.add(cr.getString(colIdx));
					}
					cr.close();
				}

				// Attaching the old file lets a single INSERT ... SELECT copy rows between the two
				// databases without reading them into Java.
				dbO.execSQL("ATTACH DATABASE '" + dbOld.getPath() + "' AS tempDb");
				// Tables that exist only in the old database are skipped. Example: old columns
				// (a,b,c) and new columns (a,c,d) give the shared list "a,c". b is dropped, and d
				// gets its default value.
				for (String tbName : oldColNames.keySet()) {
					if (newColNames.containsKey(tbName)) {
						ArrayList<String> oldCols = oldColNames.get(tbName);
						ArrayList<String> newCols = newColNames.get(tbName);

						// only columns present in both databases
						ArrayList<String> sharedCols = new ArrayList<String>();
						for (String cl : oldCols) {
							if (newCols.contains(cl)) {
								sharedCols.add(cl);
							}
						}

						String sharedColNames = TextUtils.join(",", sharedCols);
						// today is bound as a parameter. The filter reads _insertDate from the old
						// table, so that column must exist there.
						String sql = "INSERT INTO " + tbName + "(" + sharedColNames + ") "
								+ " SELECT " + sharedColNames + " FROM tempDb." + tbName
								+ " WHERE _insertDate >= ?";
						dbO.execSQL(sql, new Object[] { today });
					}
				}

				dbO.execSQL("DETACH tempDb");
				dbO.close();

			}
			// Deleting and then renaming swaps the staging file into the app database's place,
			// replacing any previous content.
			dbOld.delete();

			dbSync.renameTo(dbOld);

			Log.i("utils", "Finish Download");
			callbackContext.success("Done");
		} catch (Exception e) {
			Log.i("utils", "Download Error " + e.getMessage() + "\n"
					+ e.getStackTrace());
			callbackContext.error(e.getMessage());
		} finally {
			// deleteOnExit only schedules removal for when the VM exits, so both files stay on
			// disk until then. The next job truncates MiData.db when it opens it for writing.
			dbSync.deleteOnExit();
			dbZip.deleteOnExit();
		}

	}

	/**
	 * Builds upload.zip from a pruned copy of the app database, so the live database is never
	 * modified.
	 */
	private void upload(CallbackContext callbackContext, String dbName) {

		String filesPath = this.cordova.getActivity().getApplicationInfo().dataDir
				+ "/files/";
		File dbOld = this.cordova.getActivity().getDatabasePath(dbName + ".db");
		File dbSync = new File(filesPath + "sync/MiData.db");
		File dbZip = new File(filesPath + "sync/upload.zip");
		try {
			Log.d("utils", "Begin Upload");
			dbZip.deleteOnExit();
			dbSync.deleteOnExit();
			// The sync folder must exist before copyFile opens the destination for writing.
			dbSync.getParentFile().mkdirs();

			copyFile(dbOld, dbSync);
			Log.d("utils", "Begin Clear Data");
			SQLiteDatabase dbO = SQLiteDatabase.openDatabase(dbSync.getPath(),
					null, SQLiteDatabase.OPEN_READWRITE);

			int bufferSize = 50 * 1024;
			byte buf[] = new byte[bufferSize];

			Cursor cr = dbO
					.rawQuery(
							"select name from sqlite_master where name like 'bfrd%'",
							null);
			if (cr != null) {
				while (cr.moveToNext()) {
					// An empty where clause deletes every row, so bfrd tables are sent with their
					// structure but no data.
					dbO.delete(cr.getString(0), "", new String[] {});
					if (isAbort) {
						break;
					}
				}
				cr.close();
			}

			cr = dbO
					.rawQuery(
							"select name from sqlite_master where name like 'bfru%'",
							null);
			if (cr != null) {
				while (cr.moveToNext()) {
					// Only bfru rows not yet marked as uploaded stay in the copy that is sent.
					dbO.delete(cr.getString(0), "_IsUploaded = 1",
							new String[] {});
					if (isAbort) {
						break;
					}
				}
				cr.close();
			}
			// VACUUM rebuilds the file so that the pages freed by the deletes do not enlarge the
			// zip.
			dbO.execSQL("VACUUM");
			dbO.close();
			// The check comes after the database is closed, so an abort never leaves the copy
			// open.
			if (isAbort) {
				throw new Exception("Abort Sync");
			}

			Log.d("utils", "Begin Compress Data");

			FileInputStream is = new FileInputStream(dbSync);
			FileOutputStream os = new FileOutputStream(dbZip);
			ZipOutputStream zipOutputStream = new ZipOutputStream(os);
			// The entry is named after the database. Download and Restore read only the first
			// entry, whatever its name.
			ZipEntry ze = new ZipEntry(dbName + ".db");
			zipOutputStream.putNextEntry(ze);
			while (true) {
				int len = is.read(buf);
				if (len == -1) {
					break;
				}
				zipOutputStream.write(buf, 0, len);
			}
			zipOutputStream.closeEntry();
			zipOutputStream.flush();
			zipOutputStream.close();
			os.close();
			is.close();
			callbackContext.success("Done");
		} catch (Exception e) {
			Log.i("utils", e.getMessage() + "\n" + e.getStackTrace());
			callbackContext.error(e.getMessage());
		} finally {
			dbSync.deleteOnExit();
		}
	}

	/**
	 * Same unzip-and-swap as download, reading restore.zip, with no row merge.
	 */
	private void restore(CallbackContext callbackContext, String dbName) {
		String filesPath = this.cordova.getActivity().getApplicationInfo().dataDir
				+ "/files/";
		File dbOld = this.cordova.getActivity().getDatabasePath(dbName + ".db");

		File dbSync = new File(filesPath + "sync/MiData.db");
		File dbZip = new File(filesPath + "sync/restore.zip");

		try {
			// decompress data
			int bufferSize = 50 * 1024;
			byte buf[] = new byte[bufferSize];

			FileOutputStream os = new FileOutputStream(dbSync);

			FileInputStream is = new FileInputStream(dbZip);
			ZipInputStream zipInputStream = new ZipInputStream(is);
			// get the zipped file list entry
			zipInputStream.getNextEntry();
			while (true) {
				int len = zipInputStream.read(buf);

				if (len == -1) {
					break;
				}
				os.write(buf, 0, len);
				if (isAbort) {
					break;
				}
			}
			os.flush();
			os.close();
			is.close();
			if (isAbort) {
				throw new Exception("Abort Sync");
			}

			dbOld.delete();

			dbSync.renameTo(dbOld);

			Log.i("utils", "Finish Download");
			callbackContext.success("Done");
		} catch (Exception e) {
			Log.i("utils", "Download Error " + e.getMessage() + "\n"
					+ e.getStackTrace());
			callbackContext.error(e.getMessage());
		} finally {
			dbSync.deleteOnExit();
			dbZip.deleteOnExit();
		}

	}

	/**
	 * Same copy-and-zip as upload, writing backup.zip, with no rows removed and no abort checks.
	 */
	private void backup(CallbackContext callbackContext, String dbName) {
		String filesPath = this.cordova.getActivity().getApplicationInfo().dataDir
				+ "/files/";
		File dbOld = this.cordova.getActivity().getDatabasePath(dbName + ".db");
		File dbSync = new File(filesPath + "sync/MiData.db");
		File dbZip = new File(filesPath + "sync/backup.zip");
		try {
			Log.d("utils", "Begin Upload");
			dbZip.deleteOnExit();
			dbSync.deleteOnExit();
			dbSync.getParentFile().mkdirs();

			copyFile(dbOld, dbSync);

			Log.d("utils", "Begin Compress Data");

			int bufferSize = 50 * 1024;
			byte buf[] = new byte[bufferSize];

			FileInputStream is = new FileInputStream(dbSync);
			FileOutputStream os = new FileOutputStream(dbZip);
			ZipOutputStream zipOutputStream = new ZipOutputStream(os);
			ZipEntry ze = new ZipEntry(dbName + ".db");
			zipOutputStream.putNextEntry(ze);
			while (true) {
				int len = is.read(buf);
				if (len == -1) {
					break;
				}
				zipOutputStream.write(buf, 0, len);
			}
			zipOutputStream.closeEntry();
			zipOutputStream.flush();
			zipOutputStream.close();
			os.close();
			is.close();
			callbackContext.success("Done");
		} catch (Exception e) {
			Log.i("utils", e.getMessage() + "\n" + e.getStackTrace());
			callbackContext.error(e.getMessage());
		} finally {
			dbSync.deleteOnExit();
		}

	}

	/**
	 * Finds a WebView database file through a Databases.db index. It looks first in the app's
	 * "database" directory and then in webview/databases. The result is the index's folder plus
	 * origin/path from the matching row, or "" when the index file or the row is missing.
	 */
	private String getDatabasePath(String dbName) {
		File dbsFile = new File(
				this.cordova
						.getActivity()
						.getDir("database",
								Context.MODE_PRIVATE)
						.getPath() + "/Databases.db");
		if (!dbsFile.exists()) {
			dbsFile = new File(this.cordova
					.getActivity()
					.getDir("webview", Context.MODE_PRIVATE)
					.getPath() + "/databases/Databases.db");
		}
		if (dbsFile.exists()) {
			SQLiteDatabase dbs = SQLiteDatabase.openDatabase(dbsFile.getPath(),
					null, SQLiteDatabase.OPEN_READWRITE);
			Cursor cursor = dbs
					.rawQuery("select * from Databases where name = ?",
							new String[] { String.valueOf(dbName) });
			String dbPath = "";
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int cOrg = cursor.getColumnIndex("origin");
					int cPath = cursor.getColumnIndex("path");
					// Some index layouts have no "path" column, so the "id" column is used to
					// build the file path instead.
					if (cPath == -1) {
						cPath = cursor.getColumnIndex("id");
					}
					String origin = cursor.getString(cOrg);
					String path = cursor.getString(cPath);

					cursor.close();

					dbPath = dbsFile.getParentFile().getPath() + "/" + origin
							+ "/" + path;
				}
			}
			dbs.close();
			return dbPath;
		} else {
			return "";
		}
	}

	/**
	 * With keepCallback true, the same JavaScript callback can receive further results after this
	 * one.
	 */
	private void sendCallback(CallbackContext callbackContext,
			boolean keepCallback, JSONObject data) {
		PluginResult pr = new PluginResult(PluginResult.Status.OK, data);
		pr.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(pr);
	}

	/**
	 * Copies the whole source through a channel transfer. The destination is created if needed or
	 * truncated, and it is left with the source's bytes.
	 */
	private void copyFile(File source, File dest) throws Exception {
		FileInputStream fInS = new FileInputStream(source);

		FileOutputStream fOut = new FileOutputStream(dest);

		FileChannel fInc = fInS.getChannel();
		FileChannel fOutc = fOut.getChannel();

		fInc.transferTo(0, fInc.size(), fOutc);

		fInS.close();
		fOut.close();
	}

}
