/*
 * Receives the outcome of an HttpConnectionData request, tagged with the identifier given to
 * process.
 */
package com.jalverel.app.mobile.android.postbox.Network;

import org.json.JSONException;

public interface ConnectionListener {
	public void connectionFailed(String message, String identifier);
	public void connectionSuccess(String response, String identifier) throws JSONException;
}
