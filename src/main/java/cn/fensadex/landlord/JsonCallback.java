/*
 * Callback that receives one parsed JSON object per call.
 */
package cn.fensadex.landlord;

import org.json.JSONObject;

public interface JsonCallback {

	public void handle(JSONObject json);
}
