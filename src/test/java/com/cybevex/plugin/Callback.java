/*
 * Records the one result a plugin sends so a test can read it afterwards: sendPluginResult stores
 * it and releases a one-shot latch, and ok or error wait on that latch before checking the status.
 * Because the wait is on the latch rather than on the field, a plugin that replies later from a
 * worker thread is still seen.
 */
package com.cybevex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/** A CallbackContext that records the result a plugin sends, from any thread. */
class Callback extends CallbackContext {
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * volatile so that a result written on a plugin's worker thread is visible to the test thread
     * that reads it after the latch opens.
     */
    private volatile PluginResult result;

    Callback() {
        super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        result = pluginResult;
        sent.countDown();
    }

    boolean isSent() {
        return result != null;
    }

    /** The message of a success; waits for a plugin that answers from another thread. */
    String ok() throws InterruptedException {
        return message(PluginResult.Status.OK);
    }

    String error() throws InterruptedException {
        return message(PluginResult.Status.ERROR);
    }

    private String message(PluginResult.Status status) throws InterruptedException {
        assertTrue("no result sent", sent.await(30, TimeUnit.SECONDS));
        // The result's own message is the assertion text, so a wrong status shows what the plugin
        // actually said.
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }
}
