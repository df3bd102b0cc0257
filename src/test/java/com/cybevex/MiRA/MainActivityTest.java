package com.cybevex.MiRA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cybevex.plugin.Geidea;
import com.cybevex.plugin.MiUpdate;
import com.cybevex.plugin.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";

    /** Starts the app as Android does; the main looper runs what the start posted. */
    public static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(100);
    }

    public static PluginManager pluginManager(Activity activity) {
        return ((CordovaWebViewEngine.EngineView) webView(activity)).getCordovaWebView().getPluginManager();
    }

    public static String lastUrl(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsTheLaunchPageAndReachesThePlugins() throws Exception {
        MainActivity activity = start(null);

        assertEquals(LAUNCH_PAGE, lastUrl(activity));
        PluginManager plugins = pluginManager(activity);
        assertTrue(plugins.getPlugin("Geidea") instanceof Geidea);
        assertTrue(plugins.getPlugin("MiUpdate") instanceof MiUpdate);
        assertTrue(plugins.getPlugin("Utils") instanceof Utils);

        String page;
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String function : new String[] {"register", "purchase", "reconciliation",
                "getLastTransactionByOrderID", "nearpayLogin", "nearpayReconciliation", "nearpayPurchase",
                "nearpayGetTransaction", "nearpayGetTransactionsList", "nativeError", "nearpayNativeError"}) {
            assertTrue(function, page.contains("function " + function + "("));
        }
    }

    @Test
    public void startInBackgroundMovesTheTaskBackAndStillLoads() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true);
        MainActivity activity = start(intent);

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(LAUNCH_PAGE, lastUrl(activity));
    }

    @Test
    public void resultsReachThePageAsOneCallEach() {
        MainActivity activity = start(null);
        Intent geidea = new Intent().putExtra("status", "OK").putExtra("result", "it's 1");
        Intent nearpay = new Intent().putExtra("content", "{\"a\":1}");
        String base64 = "eyJhIjoxfQ==";
        Object[][] cases = {
            {777, geidea, "javascript:register('OK','it\\u0027s\\u00201')"},
            {100, geidea, "javascript:purchase('OK','it\\u0027s\\u00201')"},
            {888, geidea, "javascript:reconciliation('OK')"},
            {444, geidea, "javascript:getLastTransactionByOrderID('OK','it\\u0027s\\u00201')"},
            {1111, nearpay, "javascript:nearpayLogin('\\u007b\\u0022a\\u0022\\u003a1\\u007d')"},
            {1000, nearpay, "javascript:nearpayReconciliation('\\u007b\\u0022a\\u0022\\u003a1\\u007d')"},
            {1001, nearpay, "javascript:nearpayPurchase('" + base64 + "')"},
            {1002, nearpay, "javascript:nearpayGetTransaction('" + base64 + "')"},
            {1003, nearpay, "javascript:nearpayGetTransactionsList('" + base64 + "')"},
        };
        for (Object[] c : cases) {
            activity.onActivityResult((Integer) c[0], Activity.RESULT_OK, (Intent) c[1]);
            assertEquals(c[2], lastUrl(activity));
        }
    }

    @Test
    public void missingDataGoesToTheErrorFunctions() {
        MainActivity activity = start(null);

        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertTrue(lastUrl(activity).startsWith("javascript:nativeError('"));

        activity.onActivityResult(1111, Activity.RESULT_CANCELED, null);
        assertTrue(lastUrl(activity).startsWith("javascript:nearpayNativeError('"));

        activity.onActivityResult(1002, Activity.RESULT_OK, new Intent());
        assertTrue(lastUrl(activity).startsWith("javascript:nearpayNativeError('"));
    }
}
