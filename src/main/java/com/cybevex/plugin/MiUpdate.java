/*
 * Switches the web view between app versions stored as folders named "version" plus a number under
 * the app's files directory. The confirmed number is kept in version1.txt and a pending one in
 * version2.txt. The page calls newVersion to record and load a pending folder, confirmVersion to
 * promote it, and getVersion to read the current number. onStart reloads the confirmed folder's
 * index.html on the first start. These text files are the only state shared between calls, so a
 * number written by one call is what the next one reads.
 */
package com.cybevex.plugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MiUpdate extends CordovaPlugin {

    /**
     * Guards onStart so the stored version is loaded only on the first start. Later onStart calls
     * on this plugin instance do nothing.
     */
    private boolean didStartApp = false;
    private CordovaInterface cordova;
    private CordovaWebView webView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Kept for the helper methods, which need the activity for its files directory and UI
        // thread, and the web view for loading pages. File and content access are then enabled on
        // the underlying SystemWebView so the file: URLs built from the files directory can be
        // opened.
        this.cordova = cordova;
        this.webView = webView;
        ((SystemWebView) webView.getView()).getSettings().setAllowContentAccess(true);
        ((SystemWebView) webView.getView()).getSettings().setAllowFileAccess(true);
    }


    @Override
    public void onStart() {
        if (!didStartApp) {
            didStartApp = true;
            try{
                File filesDir = cordova.getActivity().getFilesDir();
                File version1 = new File(filesDir, "version1.txt");
                // Without version1.txt no version is confirmed, so the page loaded by MainActivity
                // stays in place.
                if(version1.exists()){
                    String verNumber = readFileContents(version1);
                    // The number is used as read, minus only a final line break, so a file holding
                    // "12" leads to version12/index.html.
                    File indexFile = new File(filesDir, "version"+verNumber+"/index.html");  //Get file
                    if(indexFile.exists()){
                        // toURI().toURL() yields a file: URL. The load is posted with
                        // runOnUiThread because the web view must be used on the UI thread.
                        final String url = indexFile.toURI().toURL().toString();
                        final CordovaWebView webView = this.webView;
                        this.cordova.getActivity().runOnUiThread(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         webView.loadUrlIntoView(url, false);
                                                                     }
                                                                 });
                    }
                }
            }catch (Exception e){
                logException(e);
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false, which Cordova reports to the page as an invalid action.
        if(action.equals("newVersion")){
            newVersion(args, callbackContext);
            return true;
        }
        if(action.equals("confirmVersion")){
            confirmVersion(args, callbackContext);
            return true;
        }
        if(action.equals("getVersion")){
            getVersion(args, callbackContext);
            return true;
        }
        return false;
    }

    private void newVersion(JSONArray args, final CallbackContext callbackContext){
        try{
            // args[0] is the version number as text. A missing argument throws JSONException,
            // which is caught below and sent back as the error.
            String verNumber = args.getString(0);
            File filesDir = cordova.getActivity().getFilesDir();

            File version2 = new File(filesDir, "version2.txt");
            File indexFile = new File(filesDir, "version"+verNumber+"/index.html");  //Get file
            // The pending number is written only when its index.html exists. Otherwise the page
            // gets "VersionNotExist" and no file changes.
            if(indexFile.exists()){
                writeFileContents(version2, verNumber);
                final String url = indexFile.toURI().toURL().toString();
                final CordovaWebView webView = this.webView;
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrlIntoView(url, false);
                    }
                });
            }else{
                callbackContext.error("VersionNotExist");
            }
        }catch (Exception e){
            Log.i("MiUpdate", "downloadVersion Error "+e.getMessage()+"\n"+e.getStackTrace());
            callbackContext.error(e.getMessage());
        }
    }

    private void getVersion(JSONArray args, final CallbackContext callbackContext){
        try{
            File filesDir = cordova.getActivity().getFilesDir();
            File version1 = new File(filesDir, "version1.txt");
            File version2 = new File(filesDir, "version2.txt");
            // A pending version takes precedence over the confirmed one. With neither file
            // present, the result is an empty string, not an error.
            if(version2.exists()){
                String version = readFileContents(version2);
                callbackContext.success(version);
            }else if(version1.exists()){
                String version = readFileContents(version1);
                callbackContext.success(version);
            }else{
                callbackContext.success("");
            }

        }catch (Exception e){
            Log.i("MiUpdate", "confirmVersion Error "+e.getMessage()+"\n"+e.getStackTrace());
            callbackContext.error(e.getMessage());
        }
    }

    private void confirmVersion(JSONArray args, final CallbackContext callbackContext) {
        File filesDir = cordova.getActivity().getFilesDir();
        File version1 = new File(filesDir, "version1.txt");
        File version2 = new File(filesDir, "version2.txt");
        File versionZip = new File(filesDir, "version.zip");

        try{
            // Results are "Done" after a promotion, "NoVersionFolder" when the pending folder is
            // missing, and "NoVersion" when nothing is pending.
            if (version2.exists()){
                String verNumber = readFileContents(version2);

                File pendingFolder = new File(filesDir, "version"+verNumber);
                // The old confirmed folder and its marker are removed only when the pending folder
                // exists, so a missing pending folder leaves the current version untouched.
                if(version1.exists() && pendingFolder.exists()){
                    String ver1 = readFileContents(version1);
                    File confirmedFolder= new File(filesDir, "version"+ver1);
                    if(confirmedFolder.exists()){
                        confirmedFolder.delete();
                    }
                    version1.delete();
                }
                if(pendingFolder.exists()){
                    // Renaming moves the pending number into version1.txt, which is why the old
                    // version1.txt is deleted first.
                    version2.renameTo(version1);

                    if(versionZip.exists()){
                        versionZip.delete();
                    }
                    callbackContext.success("Done");
                }else {
                    callbackContext.success("NoVersionFolder");
                }
            }else{
                callbackContext.success("NoVersion");
            }

        }catch (Exception e){
            Log.i("MiUpdate", "confirmVersion Error "+e.getMessage()+"\n"+e.getStackTrace());
            callbackContext.error(e.getMessage());
        }finally {
            // Clears a pending marker left behind when no promotion happened, as in the
            // NoVersionFolder case or after an exception. After this, getVersion reports only the
            // confirmed number.
            if (version2.exists()){
                version2.delete();
            }
        }

    }

    /**
     * Returns the lines joined with '\n' and without a trailing line break, so "12\n" reads as
     * "12" and an empty file gives "". The reader is closed in finally even when reading throws,
     * and the IOException passes to the caller.
     */
    private String readFileContents(File file) throws IOException {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line != null) {
                builder.append(line);
                while ((line = reader.readLine()) != null) {
                    builder.append('\n');
                    builder.append(line);
                }
            }
        } finally {
            if (reader != null)
                reader.close();
        }
        return builder.toString();
    }

    private void writeFileContents(File file, String contents) throws IOException {
        BufferedWriter writer = null;

        try {
            // FileWriter truncates an existing file, so the new contents replace any earlier
            // number instead of being appended.
            if (!file.exists()) {
                file.createNewFile();
            }

            writer = new BufferedWriter(new FileWriter(file));
            writer.write(contents);
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    private void logException(Throwable e) {
        Log.e(MiUpdate.class.getName(), "An error occured. " + e.getMessage(), e);
    }

}
