/*
 * Callback that delivers one text message to whoever registers it.
 */
package com.brilera.fireplace.callbacks;

public interface StatusCallback {

    void onMessage(String message);

}
