/*
 * Bridges calls from JavaScript to two external payment apps by launching intents at them. One app
 * has a fixed package name; the other is found at runtime from a package name the caller passes.
 * execute reads the action and its arguments, calls a private helper that builds an intent, wraps
 * it in a chooser and starts it, then turns the helper's boolean into a success or error reply on
 * the stored callback. Actions for the second app must first pass nearpayAppInstalledOrNot,
 * because that check is what stores the package name later used as the intent target.
 */
package com.cybevex.plugin

import android.content.Intent
import android.util.Log

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException

/**
 * Cordova plugin that starts the Geidea and Nearpay payment apps through intents.
 */
class Geidea : CordovaPlugin() {
    /**
     * Callback of the most recent execute call; each call overwrites it, so handleError always
     * replies to the call that is currently running.
     */
    lateinit var context: CallbackContext
    /**
     * Set only by a successful nearpayAppInstalledOrNot call and read by every nearpay* intent
     * builder as its target package; it stays null until the first successful check.
     */
    private var nearpayPackageName: String? = null

    companion object {
        /**
         * Log tag shared by every Log.e call in this class.
         */
        protected val TAG: String = "Geidea"
    }

    @Throws(JSONException::class)
    override fun execute(
        action: String, data: JSONArray, callbackContext: CallbackContext
    ): Boolean {
        // Must be assigned before anything else, since handleError and every success reply read
        // this field.
        context = callbackContext
        // Any exception in argument parsing or a helper, such as a JSONException from a missing
        // index, lands in the catch below and is reported as an error.
        try {
            when (action) {
                "register" -> {
                    // The terminal id is the first array element; an empty array makes getString
                    // throw and sends control to the catch.
                    val terminalId = data.getString(0)
                    if (register(terminalId)) {
                        context.success("Registered")
                    } else {
                        handleError("Issue In Registraion")
                    }
                }
                "purchase" -> {
                    // Both values are read as strings, so the amount reaches the target app
                    // unparsed, exactly as JavaScript sent it.
                    val amount = data.getString(0)
                    val orderId = data.getString(1)
                    if (purchase(amount, orderId)) {
                        context.success("Done Payment")
                    } else {
                        handleError("Payment Not Completed")
                    }
                }
                "reconciliation" -> {
                    if (reconciliation()) {
                        context.success("Done Reconciliation")
                    } else {
                        handleError("Reconciliation Not Completed")
                    }
                }
                "getLastTransactionDetails" -> {
                    if (getLastTransactionDetails()) {
                        context.success("Done")
                    } else {
                        handleError("Get Last Transaction Details Not Completed")
                    }
                }
                "getTransactionDetailsBasedOnOrderID" -> {
                    val orderId = data.getString(0)
                    if (getTransactionDetailsBasedOnOrderID(orderId)) {
                        context.success("Done")
                    } else {
                        handleError("Get Transaction Details Based On OrderID Not Completed")
                    }
                }
                "appInstalledOrNot" -> {
                    if (appInstalledOrNot()) {
                        context.success("App Installed")
                    } else {
                        handleError("App Not Installed")
                    }
                }
                "nearpayAppInstalledOrNot" -> {
                    // Only checks that the package exists, but a positive result also stores it as
                    // the target for later nearpay actions.
                    val packageName = data.getString(0)
                    if (nearpayAppInstalledOrNot(packageName)) {
                        context.success("AppInstalled")
                    } else {
                        handleError("AppNotInstalled")
                    }
                }
                "nearpayReconciliation" -> {
                    val packageName = data.getString(0)
                    // This check runs before the other arguments are read, so a missing app is
                    // reported without touching indexes 1 and 2.
                    if (nearpayAppInstalledOrNot(packageName)) {
                        val adminArg = data.getString(1)
                        val sessionUuidArg = data.getString(2)
                        if (nearpayReconciliation(adminArg, sessionUuidArg)) {
                            context.success("NearpayReconciliationDone")
                        } else {
                            handleError("NearpayReconciliationNotCompleted")
                        }
                    } else {
                        handleError("AppNotInstalled")
                    }
                }
                "nearpayLogin" -> {
                    val packageName = data.getString(0)
                    if (nearpayAppInstalledOrNot(packageName)) {
                        val jwtArg = data.getString(1)
                        if (nearpayLogin(jwtArg)) {
                            context.success("NearpayLoginDone")
                        } else {
                            handleError("NearpayLoginNotCompleted")
                        }
                    } else {
                        handleError("AppNotInstalled")
                    }
                }
                "nearpayPurchase" -> {
                    val packageName = data.getString(0)
                    if (nearpayAppInstalledOrNot(packageName)) {
                        val sessionUuidArg = data.getString(1)
                        val requestUuidArg = data.getString(2)
                        val customerReferenceNumberArg = data.getString(3)
                        // getLong throws if the element is missing or cannot be read as a number,
                        // which ends in the catch and a false return.
                        val timeoutArg = data.getLong(4)
                        val amountArg = data.getLong(5)
                        // Kept as a string here and turned into a boolean in nearpayPurchase.
                        val isDismissible = data.getString(6)

                        if (nearpayPurchase(sessionUuidArg, requestUuidArg, customerReferenceNumberArg, timeoutArg, amountArg, isDismissible)) {
                            context.success("NearpayPurchaseDone")
                        } else {
                            handleError("NearpayPurchaseNotCompleted")
                        }
                    } else {
                        handleError("AppNotInstalled")
                    }
                }
                "nearpayGetTransaction" -> {
                    val packageName = data.getString(0)
                    if (nearpayAppInstalledOrNot(packageName)) {
                        val sessionUuidArg = data.getString(1)
                        val transactionUuidArg = data.getString(2)
                        if (nearpayGetTransaction(sessionUuidArg, transactionUuidArg)) {
                            context.success("NearpayGetTransactionDone")
                        } else {
                            handleError("NearpayGetTransactionNotCompleted")
                        }
                    } else {
                        handleError("AppNotInstalled")
                    }
                }
                "nearpayGetTransactionsList" -> {
                    val packageName = data.getString(0)
                    if (nearpayAppInstalledOrNot(packageName)) {
                        val sessionUuidArg = data.getString(1)
                        val customerReferenceNumberArg = data.getString(2)
                        if (nearpayGetTransactionsList(sessionUuidArg, customerReferenceNumberArg)) {
                            context.success("NearpayGetTransactionsListDone")
                        } else {
                            handleError("NearpayGetTransactionsListNotCompleted")
                        }
                    } else {
                        handleError("AppNotInstalled")
                    }
                }
                else -> {
                    // An unknown action still gets an error reply before false is returned.
                    handleError("Invalid Action")
                    // Per Cordova's contract, false tells the bridge the action is not handled;
                    // every known action returns true even when its helper failed, because the
                    // error has already been sent.
                    return false
                }
            }
            // True means an action was dispatched and a reply sent, not that the payment app
            // finished its work.
            return true  
        } catch (e: Exception) {
            handleException(e)
        }
        // Reached only after an exception, once an error reply has been attempted.
        return false
    }

    /**
     * Logs the message and sends it as the error result; a failure while sending is only logged,
     * so it never escapes from execute.
     */
    private fun handleError(errorMsg: String) {
        try {
            Log.e(TAG, errorMsg)
            context.error(errorMsg)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Converts the exception to its toString text, which becomes the message JavaScript receives.
     */
    private fun handleException(exception: Exception) {
        handleError(exception.toString())
    }

    /**
     * getPackageInfo throws when the package is missing; that exception is the signal for false,
     * so any other exception also counts as not installed.
     */
    private fun appInstalledOrNot(): Boolean {
        try {
            cordova.activity.packageManager.getPackageInfo("geidea.net.softpos", 0);
            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true once the activity is started, not once registration completes; it returns false
     * if the app is missing or launching throws.
     */
    private fun register(terminalId: String): Boolean {
        try {
            if (appInstalledOrNot()) {
                val sendIntent: Intent = Intent();
                sendIntent.setAction("geidea.net.softpos.REGISTRATION");
                sendIntent.setPackage("geidea.net.softpos");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("TRSM_ID", terminalId);
                // Fixed extra sent on every registration, next to the caller's terminal id.
                sendIntent.putExtra("TMS_PLATFORM", "Ascert");

                // Wraps the explicit intent in a system chooser with no title.
                val shareIntent: Intent = Intent.createChooser(sendIntent, null);
                // Started on the host activity with its own request code; the result, if any,
                // comes back to that activity.
                cordova.activity.startActivityForResult(shareIntent, 777);
                return true;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same launch pattern as register, sending the amount string as EXTRA_TEXT and the order id as
     * its own extra.
     */
    private fun purchase(amount: String, orderId: String): Boolean {
        try {
            if (appInstalledOrNot()) {
                val sendIntent: Intent = Intent()
                sendIntent.setAction("geidea.net.softpos.PURCHASE")
                sendIntent.setPackage("geidea.net.softpos")
                sendIntent.putExtra(Intent.EXTRA_TEXT, amount)
                sendIntent.putExtra("ORDER_ID", orderId)
                sendIntent.setType("text/plain")
                val shareIntent: Intent = Intent.createChooser(sendIntent, null)
                cordova.activity.startActivityForResult(shareIntent, 100)
                return true;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sends an action with no extras to the fixed package; true only means the chooser was
     * started.
     */
    private fun reconciliation(): Boolean {
        try {
            if (appInstalledOrNot()) {
                val sendIntent: Intent = Intent();
                sendIntent.setAction("geidea.net.softpos.RECONCILIATION");
                sendIntent.setPackage("geidea.net.softpos");
                sendIntent.setType("text/plain");

                val shareIntent: Intent = Intent.createChooser(sendIntent, null);
                cordova.activity.startActivityForResult(shareIntent, 888);
                return true;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Carries no extras, so the action string alone tells the target app what is wanted.
     */
    private fun getLastTransactionDetails(): Boolean {
        try {
            if (appInstalledOrNot()) {
                val sendIntent: Intent = Intent();
                sendIntent.setAction("geidea.net.softpos.LASTTRANSACTIONDETAILS");
                sendIntent.setPackage("geidea.net.softpos");
                sendIntent.setType("text/plain");

                val shareIntent: Intent = Intent.createChooser(sendIntent, null);
                cordova.activity.startActivityForResult(shareIntent, 777);
                return true;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the caller's order id under the same ORDER_ID key that purchase uses.
     */
    private fun getTransactionDetailsBasedOnOrderID(orderID: String): Boolean {
        try {
            if (appInstalledOrNot()) {
                val sendIntent: Intent = Intent();
                sendIntent.setAction("geidea.net.softpos.TRANSACTION_DETAILS_BY_ORDER_ID");
                sendIntent.setPackage("geidea.net.softpos");
                sendIntent.putExtra("ORDER_ID", orderID);
                sendIntent.setType("text/plain");

                val shareIntent: Intent = Intent.createChooser(sendIntent, null);
                cordova.activity.startActivityForResult(shareIntent, 444);
                return true;
            }
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike appInstalledOrNot, this check takes the package name from the caller and remembers it
     * on success.
     */
    private fun nearpayAppInstalledOrNot(packageName: String): Boolean {
        try {
            cordova.activity.packageManager.getPackageInfo(packageName, 0);
            // Stored only after getPackageInfo succeeds, so a failed check leaves the previous
            // value in place.
            nearpayPackageName = packageName;
            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the caller's token under jwt_arg to the stored package; it does no install check of
     * its own and relies on execute running one first.
     */
    private fun nearpayLogin(jwtArg: String): Boolean {
        try {
            val sendIntent: Intent = Intent();
            sendIntent.setAction("io.nearpay.payment.plugin.v1/auth/jwt");
            // Reads the field set by the most recent successful nearpayAppInstalledOrNot call.
            sendIntent.setPackage(nearpayPackageName);
            sendIntent.putExtra("jwt_arg", jwtArg);

            val shareIntent: Intent = Intent.createChooser(sendIntent, null);
            cordova.activity.startActivityForResult(shareIntent, 1111);
            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Forwards the admin and session arguments as string extras to the stored package.
     */
    private fun nearpayReconciliation(adminArg: String, sessionUuidArg: String): Boolean {
        try {
            val sendIntent: Intent = Intent();
            sendIntent.setAction("io.nearpay.payment.plugin.v1/terminal/reconcile");
            sendIntent.setPackage(nearpayPackageName);
            sendIntent.putExtra("admin_arg", adminArg);
            sendIntent.putExtra("session_uuid_arg", sessionUuidArg);

            val shareIntent: Intent = Intent.createChooser(sendIntent, null);
            cordova.activity.startActivityForResult(shareIntent, 1000);
            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * The timeout and amount are put as Long extras, so the target app sees numbers rather than
     * the strings JavaScript could have sent.
     */
    private fun nearpayPurchase(sessionUuidArg: String, requestUuidArg: String, customerReferenceNumberArg: String, timeoutArg: Long, amountArg: Long, isDismissible: String): Boolean {
        try {
            val sendIntent: Intent = Intent();
            sendIntent.setAction("io.nearpay.payment.plugin.v1/terminal/purchase");
            sendIntent.setPackage(nearpayPackageName);
            sendIntent.putExtra("session_uuid_arg", sessionUuidArg);
            sendIntent.putExtra("request_uuid_arg", requestUuidArg);
            sendIntent.putExtra("customer_reference_number_arg", customerReferenceNumberArg);
            sendIntent.putExtra("timeout_arg", timeoutArg);
            sendIntent.putExtra("amount_arg", amountArg);
            // True only when the string is exactly "1"; for example "true" or "0" both give false.
            sendIntent.putExtra("dismissible_arg", isDismissible == "1");

            val shareIntent: Intent = Intent.createChooser(sendIntent, null);
            // Success is reported as soon as this call returns, before any payment takes place.
            cordova.activity.startActivityForResult(shareIntent, 1001);

            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Looks up a single transaction by session and transaction uuid through the stored package.
     */
    private fun nearpayGetTransaction(sessionUuidArg: String, transactionUuidArg: String): Boolean {
        try {
            val sendIntent: Intent = Intent();
            sendIntent.setAction("io.nearpay.payment.plugin.v1/terminal/getTransaction");
            sendIntent.setPackage(nearpayPackageName);
            sendIntent.putExtra("session_uuid_arg", sessionUuidArg);
            sendIntent.putExtra("transaction_uuid_arg", transactionUuidArg);

            val shareIntent: Intent = Intent.createChooser(sendIntent, null);
            cordova.activity.startActivityForResult(shareIntent, 1002);
            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Queries transactions for a session and customer reference number, using the same session
     * extra key as the other nearpay actions.
     */
    private fun nearpayGetTransactionsList(sessionUuidArg: String, customerReferenceNumberArg: String): Boolean {
        try {
            val sendIntent: Intent = Intent();
            sendIntent.setAction("io.nearpay.payment.plugin.v1/terminal/getTransactionsList");
            sendIntent.setPackage(nearpayPackageName);
            sendIntent.putExtra("session_uuid_arg", sessionUuidArg);
            sendIntent.putExtra("customer_reference_number_arg", customerReferenceNumberArg);

            val shareIntent: Intent = Intent.createChooser(sendIntent, null);
            cordova.activity.startActivityForResult(shareIntent, 1003);
            return true;
        } catch (ex: Exception) {
            ex.printStackTrace();
            return false;
        }
    }
}
