/*
 * Drives the plugin registered as "Geidea" inside a started MainActivity and checks both its
 * callback reply and the activity it launches. Each test first installs the package an action
 * needs in the shadow package manager, because the actions look for that package before starting
 * anything. execute wraps the arguments in a JSONArray and returns a Callback. launched then takes
 * the next activity started for a result, unwraps the chooser and checks its request code, action
 * and target package. The request codes are the ones MainActivityTest feeds back through
 * onActivityResult, so the two tests together cover the whole round trip.
 */
package com.cybevex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.cybevex.MiRA.MainActivity;
import com.cybevex.MiRA.MainActivityTest;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GeideaTest {
    /**
     * Package names the plugin checks for and aims its intents at; NEARPAY is also passed as the
     * first argument of every nearpay action.
     */
    static final String GEIDEA = "geidea.net.softpos";
    static final String NEARPAY = "io.nearpay.proxy";
    /**
     * Prefix of every nearpay intent action; each test appends the operation path, for example
     * "auth/jwt" for login.
     */
    static final String NEARPAY_ACTION = "io.nearpay.payment.plugin.v1/";

    private MainActivity activity;
    private CordovaPlugin plugin;

    /**
     * Each test gets its own started activity, so the queue of activities started for a result
     * begins empty.
     */
    @Before
    public void startApp() {
        activity = MainActivityTest.start(null);
        plugin = MainActivityTest.pluginManager(activity).getPlugin("Geidea");
    }

    /**
     * Robolectric's package manager knows only the packages installed through this helper, so
     * without this call every installed check in the plugin finds the app missing.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The argument array becomes the JSONArray's elements in order, so execute("purchase",
     * "12.50", "ORD-1") puts the amount at index 0 and the order id at index 1. The boolean
     * returned by plugin.execute is ignored here; invalidActionAndBadArguments checks it directly.
     */
    private Callback execute(String action, Object... args) throws JSONException {
        Callback callback = new Callback();
        plugin.execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** The one intent launched: a chooser at requestCode whose inner intent is aimed at the package. */
    private Intent launched(int requestCode, String action, String packageName) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The plugin wraps its real intent in a chooser, so the target intent is read from the
        // chooser's EXTRA_INTENT extra.
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        assertEquals(packageName, inner.getPackage());
        // An empty queue after the first pop proves the action started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        return inner;
    }

    private void nothingLaunched() {
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void appInstalledOrNot() throws Exception {
        // Before install the shadow package manager has no such package, so the same action first
        // replies with an error and then succeeds.
        assertEquals("App Not Installed", execute("appInstalledOrNot").error());
        install(GEIDEA);
        assertEquals("App Installed", execute("appInstalledOrNot").ok());
    }

    @Test
    public void register() throws Exception {
        install(GEIDEA);
        assertEquals("Registered", execute("register", "T-77").ok());
        Intent intent = launched(777, GEIDEA + ".REGISTRATION", GEIDEA);
        assertEquals("T-77", intent.getStringExtra("TRSM_ID"));
        assertEquals("Ascert", intent.getStringExtra("TMS_PLATFORM"));
    }

    @Test
    public void purchase() throws Exception {
        install(GEIDEA);
        assertEquals("Done Payment", execute("purchase", "12.50", "ORD-1").ok());
        Intent intent = launched(100, GEIDEA + ".PURCHASE", GEIDEA);
        // The amount travels in the standard EXTRA_TEXT extra, unchanged as the string that was
        // given.
        assertEquals("12.50", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("ORD-1", intent.getStringExtra("ORDER_ID"));
    }

    @Test
    public void reconciliation() throws Exception {
        install(GEIDEA);
        assertEquals("Done Reconciliation", execute("reconciliation").ok());
        launched(888, GEIDEA + ".RECONCILIATION", GEIDEA);
    }

    @Test
    public void getLastTransactionDetails() throws Exception {
        install(GEIDEA);
        assertEquals("Done", execute("getLastTransactionDetails").ok());
        // This action is started with request code 777, the same code register uses.
        launched(777, GEIDEA + ".LASTTRANSACTIONDETAILS", GEIDEA);
    }

    @Test
    public void getTransactionDetailsBasedOnOrderID() throws Exception {
        install(GEIDEA);
        assertEquals("Done", execute("getTransactionDetailsBasedOnOrderID", "ORD-2").ok());
        Intent intent = launched(444, GEIDEA + ".TRANSACTION_DETAILS_BY_ORDER_ID", GEIDEA);
        assertEquals("ORD-2", intent.getStringExtra("ORDER_ID"));
    }

    @Test
    public void nearpayAppInstalledOrNot() throws Exception {
        install(NEARPAY);
        // Only the installed case is checked here; the missing case is covered by
        // nearpayAbsentLaunchesNothing.
        assertEquals("AppInstalled", execute("nearpayAppInstalledOrNot", NEARPAY).ok());
    }

    @Test
    public void nearpayLogin() throws Exception {
        install(NEARPAY);
        assertEquals("NearpayLoginDone", execute("nearpayLogin", NEARPAY, "jwt-1").ok());
        Intent intent = launched(1111, NEARPAY_ACTION + "auth/jwt", NEARPAY);
        assertEquals("jwt-1", intent.getStringExtra("jwt_arg"));
    }

    @Test
    public void nearpayReconciliation() throws Exception {
        install(NEARPAY);
        assertEquals("NearpayReconciliationDone", execute("nearpayReconciliation", NEARPAY, "admin-1", "s-1").ok());
        Intent intent = launched(1000, NEARPAY_ACTION + "terminal/reconcile", NEARPAY);
        assertEquals("admin-1", intent.getStringExtra("admin_arg"));
        assertEquals("s-1", intent.getStringExtra("session_uuid_arg"));
    }

    @Test
    public void nearpayPurchase() throws Exception {
        install(NEARPAY);
        // The arguments are, in order: package, session, request id, customer reference, timeout,
        // amount and the dismissible flag. The numbers are given as strings here.
        assertEquals("NearpayPurchaseDone",
                execute("nearpayPurchase", NEARPAY, "s-1", "r-1", "c-1", "30", "1250", "1").ok());
        Intent intent = launched(1001, NEARPAY_ACTION + "terminal/purchase", NEARPAY);
        assertEquals("s-1", intent.getStringExtra("session_uuid_arg"));
        assertEquals("r-1", intent.getStringExtra("request_uuid_arg"));
        assertEquals("c-1", intent.getStringExtra("customer_reference_number_arg"));
        // The default of -1 tells a missing extra apart from a real value, and getLongExtra also
        // returns that default for an int extra, so this checks that the extra is stored as a
        // long.
        assertEquals(30L, intent.getLongExtra("timeout_arg", -1));
        assertEquals(1250L, intent.getLongExtra("amount_arg", -1));
        assertTrue(intent.getBooleanExtra("dismissible_arg", false));

        // Only "1" makes the payment dismissible.
        execute("nearpayPurchase", NEARPAY, "s-1", "r-1", "c-1", 30, 1250, "true").ok();
        // This second call passes the timeout and amount as JSON numbers rather than strings, and
        // it still launches, so the plugin reads numbers in either form.
        assertFalse(launched(1001, NEARPAY_ACTION + "terminal/purchase", NEARPAY)
                .getBooleanExtra("dismissible_arg", true));
    }

    @Test
    public void nearpayGetTransaction() throws Exception {
        install(NEARPAY);
        assertEquals("NearpayGetTransactionDone", execute("nearpayGetTransaction", NEARPAY, "s-1", "t-1").ok());
        Intent intent = launched(1002, NEARPAY_ACTION + "terminal/getTransaction", NEARPAY);
        assertEquals("s-1", intent.getStringExtra("session_uuid_arg"));
        assertEquals("t-1", intent.getStringExtra("transaction_uuid_arg"));
    }

    @Test
    public void nearpayGetTransactionsList() throws Exception {
        install(NEARPAY);
        assertEquals("NearpayGetTransactionsListDone", execute("nearpayGetTransactionsList", NEARPAY, "s-1", "c-1").ok());
        Intent intent = launched(1003, NEARPAY_ACTION + "terminal/getTransactionsList", NEARPAY);
        assertEquals("s-1", intent.getStringExtra("session_uuid_arg"));
        assertEquals("c-1", intent.getStringExtra("customer_reference_number_arg"));
    }

    @Test
    public void geideaAbsentLaunchesNothing() throws Exception {
        // Only NEARPAY is installed, so the GEIDEA check fails. The arguments "1" and "2" fill
        // every index these actions read, so the failure comes from the missing app and not from a
        // JSON index error.
        install(NEARPAY);
        String[][] actions = {
            {"register", "Issue In Registraion"},
            {"purchase", "Payment Not Completed"},
            {"reconciliation", "Reconciliation Not Completed"},
            {"getLastTransactionDetails", "Get Last Transaction Details Not Completed"},
            {"getTransactionDetailsBasedOnOrderID", "Get Transaction Details Based On OrderID Not Completed"},
        };
        for (String[] action : actions) {
            assertEquals(action[1], execute(action[0], "1", "2").error());
        }
        // This is checked once after the loop: none of the five failed calls queued an activity.
        nothingLaunched();
    }

    @Test
    public void nearpayAbsentLaunchesNothing() throws Exception {
        install(GEIDEA);
        assertEquals("AppNotInstalled", execute("nearpayAppInstalledOrNot", NEARPAY).error());
        for (String action : new String[] {"nearpayLogin", "nearpayReconciliation", "nearpayPurchase",
                "nearpayGetTransaction", "nearpayGetTransactionsList"}) {
            // Seven arguments cover the longest argument list, the one for nearpayPurchase, so
            // each action fails only because NEARPAY is absent and every action gives the same
            // text.
            assertEquals("AppNotInstalled", execute(action, NEARPAY, "s-1", "r-1", "c-1", 30, 1250, "1").error());
        }
        nothingLaunched();
    }

    @Test
    public void invalidActionAndBadArguments() throws Exception {
        install(GEIDEA);
        install(NEARPAY);
        Callback invalid = new Callback();
        // An unknown action returns false and still sends an error reply, so the caller is told.
        assertFalse(plugin.execute("refund", new JSONArray(), invalid));
        assertEquals("Invalid Action", invalid.error());

        Callback noArgument = new Callback();
        assertFalse(plugin.execute("purchase", new JSONArray(), noArgument));
        // A missing argument comes back as the JSONException's text with the class name first, the
        // form Throwable.toString gives.
        assertTrue(noArgument.error().startsWith(JSONException.class.getName() + ": Index 0 out of range"));

        // "12.5x" cannot be read as a whole number, so the amount fails to parse with a
        // JSONException before any intent is started.
        String amount = execute("nearpayPurchase", NEARPAY, "s-1", "r-1", "c-1", 30, "12.5x", "1").error();
        assertTrue(amount, amount.startsWith(JSONException.class.getName()));
        nothingLaunched();
    }
}
