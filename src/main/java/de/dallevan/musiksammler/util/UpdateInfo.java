package de.dallevan.musiksammler.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInfo {
	
	private final JSONObject json;
	
	public UpdateInfo(String json) throws JSONException {
		this.json = new JSONObject(json);
	}
	
	// Only the first entry of the array is used
	public UpdateInfo(JSONArray json) {
		// An empty object stands in when the array is empty or its first element is not an object.
		this.json = json.optJSONObject(0) != null ? json.optJSONObject(0) : new JSONObject();
	}
	
	public String getFileName() {
		return json.optString("fileName");
	}
	
	/**
	 * Returns null without an info array or an object as its first entry, but an empty string when
	 * that entry lacks the language key.
	 */
	public String getInfo(String lang) {
		JSONArray infoArray = json.optJSONArray("info");
		if(infoArray == null || infoArray.length() == 0) {
			return null;
		}
		JSONObject infoObj = infoArray.optJSONObject(0);
		if(infoObj == null) {
			return null;
		}
		return infoObj.optString(lang);
	}
	
	public String getRelease() {
		return json.optString("release");
	}
	
	/**
	 * Yields 0 when the key is missing or not numeric.
	 */
	public int getVersionCode() {
		return json.optInt("versionCode");
	}
	
	public String getVersionName() {
		return json.optString("versionName");
	}

	/**
	 * False unless the key is present and true.
	 */
	public boolean getForceUpdate() {
		return json.optBoolean("forceUpdate");
	}
	
	@Override
	public String toString() {
		return String.valueOf(json);
	}
}
