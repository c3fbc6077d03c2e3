/*
 * Holds the JSON outcome of a script evaluation and reads it back in typed form. It is filled
 * through setResult, which parses a whole JSON object, or setResultValue, which wraps a raw value
 * under the key result; the typed getters then read that key. A parse failure leaves the result
 * null, and the getters then return null, or false in the boolean case.
 */
package com.evneto.android.automaton;

import com.evneto.android.widgets.LogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JavaScriptResult {
	
	private static final String TAG = JavaScriptResult.class.getSimpleName();
	
	private JSONObject result;
	private static ObjectMapper objectMapper = new ObjectMapper();
	
	/*package**/void setResult(String result) {
		try {
			this.result = new JSONObject(result);
		} catch (JSONException e) {
			LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			this.result = null;
		}
	}
	
	/*package**/void setResultValue(String result) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", getValueObjectFromString(result));
			this.result = obj;
		} catch (JSONException e) {
			LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			this.result = null;
		}
	}
	
	/**
	 * Turns raw text into the value stored under result: a JSON array if it parses as one, else a
	 * JSON object, else the inner text when it is wrapped in double quotes, else the text
	 * unchanged. So [1,2] gives an array, "ok" gives ok, and 42 stays the string 42.
	 */
	private Object getValueObjectFromString(String value) {
		try {
			return new JSONArray(value);
		} catch (JSONException e) {
		}
		
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			//Is the value a surrounded string?
			if (value.startsWith("\"") && value.endsWith("\"")) {
				//We return the unsurrounded string
				return value.substring(1, value.length() - 1);
			}
		}
		
		return value;
	}
	
	public JSONObject getResult() {
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMapResult() {
		if (result != null && result.has("result")) {
			try {
				// Only an object under result converts; Jackson maps it to a HashMap, while an
				// array or a scalar fails here and yields null.
				return objectMapper.readValue(result.getJSONObject("result").toString(), HashMap.class);
			} catch (Exception e) {
				LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			}
		}
		
		return null;
	}
	
	public String getStringResult() {
		if (result != null && result.has("result")) {
			try {
				return result.getString("result");
			} catch (JSONException e) {
				LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			}
		}
		
		return null;
	}
	
	public Integer getIntegerResult() {
		if (result != null && result.has("result")) {
			try {
				return result.getInt("result");
			} catch (JSONException e) {
				LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			}
		}
		
		return null;
	}
	
	public Long getLongResult() {
		if (result != null && result.has("result")) {
			try {
				return result.getLong("result");
			} catch (JSONException e) {
				LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			}
		}
		
		return null;
	}
	
	public Double getDoubleResult() {
		if (result != null && result.has("result")) {
			try {
				return result.getDouble("result");
			} catch (JSONException e) {
				LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
			}
		}
		
		return null;
	}
	
	public Boolean getBooleanResult() {
		try {
			LogWrapper.d(TAG, "Boolean Result: " + (result != null ? result.get("result") : null));
			// False is returned when there is no result, when the value is the text undefined or
			// null, or when getBoolean cannot read it; a missing key already throws in the log
			// line above and ends in the catch.
			return result != null && result.has("result") && !"undefined".equals(result.get("result")) && !"null".equals(result.get("result")) ? result.getBoolean("result") : false;
		} catch (JSONException e) {
			LogWrapper.w(TAG, "JSON evaluation failed: " + result, e);
		}
		
		return false;
	}
	
	public String[] getStringArrayResult() {
		if (result != null && result.has("result")) {
			JSONArray jsonResult;
			
			try {
				jsonResult = result.getJSONArray("result");
			} catch (JSONException e) {
				LogWrapper.w(TAG, "JSON Array evaluation failed: " + result, e);
				return null;
			}
			
			// If any element cannot be read by getString, the whole array is discarded and null is
			// returned.
			String[] arr = new String[jsonResult.length()];
			for (int i = 0; i < jsonResult.length(); i++) {
				try {
					arr[i] = jsonResult.getString(i);
				} catch (JSONException e) {
					LogWrapper.w(TAG, "JSON Array evaluation failed: " + result, e);
					return null;
				}
			}
			return arr;
		}
		
		return null;
	}

	public abstract void onResult();
}
