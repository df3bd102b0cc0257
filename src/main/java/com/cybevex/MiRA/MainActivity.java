/*
 * Hosts the Cordova web app and relays the results of activities it started back into the page as
 * JavaScript calls. onCreate loads the start page, and sends the task to the back when the
 * launching intent asks to start in the background. onActivityResult picks a page function by
 * request code and passes the result's string extras as arguments, either escaped by jsString or
 * Base64-encoded. If that relay fails, it calls an error function in the page instead.
 */
package com.cybevex.MiRA;

import android.content.Intent;
import android.os.Bundle;

import java.util.Base64;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The extras bundle is null when the launching intent carried none, so it is checked
        // before the flag is read.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }

        loadUrl(launchUrl);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Codes below 1000 read the "status" extra and, except for 888, also the "result"
            // extra. Codes 1000 and up, including 1111, read a single "content" extra.
            if (requestCode == 777) {
                loadUrl("javascript:register(" + jsString(data.getStringExtra("status")) + "," + jsString(data.getStringExtra("result")) + ")");
            } else if (requestCode == 100) {
                loadUrl("javascript:purchase(" + jsString(data.getStringExtra("status")) + "," + jsString(data.getStringExtra("result")) + ")");
            } else if (requestCode == 888) {
                loadUrl("javascript:reconciliation(" + jsString(data.getStringExtra("status")) + ")");
            } else if (requestCode == 444) {
                loadUrl("javascript:getLastTransactionByOrderID(" + jsString(data.getStringExtra("status")) + "," + jsString(data.getStringExtra("result")) + ")");
            } else if (requestCode == 1111) {
                String nearpayLoginData = data.getExtras().getString("content", null);
                loadUrl("javascript:nearpayLogin(" + jsString(nearpayLoginData) + ")");
            }else if (requestCode == 1000) {
                String reconciliationNearpayData = data.getExtras().getString("content", null);
                loadUrl("javascript:nearpayReconciliation(" + jsString(reconciliationNearpayData) + ")");
            }else if (requestCode == 1001) {
                String nearpayPurchaseData = data.getExtras().getString("content", null);
                // Base64 output contains only letters, digits, '+', '/' and '=', so it goes
                // between the single quotes without jsString. getBytes uses the platform default
                // charset.
                String base64Encode = Base64.getEncoder().encodeToString(nearpayPurchaseData.getBytes());
                loadUrl("javascript:nearpayPurchase('" + base64Encode + "')");
            }else if (requestCode == 1002) {
                String nearpayGetTransactionData = data.getExtras().getString("content", null);
                String base64Encode = Base64.getEncoder().encodeToString(nearpayGetTransactionData.getBytes());
                loadUrl("javascript:nearpayGetTransaction('" + base64Encode + "')");
            }else if (requestCode == 1003) {
                String nearpayGetTransactionListData = data.getExtras().getString("content", null);
                String base64Encode = Base64.getEncoder().encodeToString(nearpayGetTransactionListData.getBytes());
                loadUrl("javascript:nearpayGetTransactionsList('" + base64Encode + "')");
            }


        } catch (Exception e) {
            // An exception for any code of 1000 or above, including 1111, goes to
            // nearpayNativeError. Every lower code goes to nativeError.
            if (requestCode >= 1000) {
                loadUrl("javascript:nearpayNativeError(" + jsString(e.getMessage().replace("'", "\"")) + ")");
            } else {
                loadUrl("javascript:nativeError(" + jsString(e.getMessage().replace("'", "\"")) + ")");
            }
        }


    }

    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
