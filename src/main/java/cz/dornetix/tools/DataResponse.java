/*
 * Holds the outcome of a DataUtil operation: a result code, an optional message and an untyped
 * payload. The code is either an HTTP status or one of DataManager's RESULT_ constants. The typed
 * getters return the payload only when it has that runtime type, and null otherwise. The setters
 * return this so they can be chained.
 */
package cz.dornetix.tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataResponse {
	/**
	 * The -1 default equals RESULT_CANCELED, but every constructor overwrites it.
	 */
	private int resultCode = -1;
	private String message = null;
	/**
	 * On a failed download DataUtil stores the request URL string here, so getString can return
	 * the URL; check isSuccessful first.
	 */
	private Object data = null;

	public static DataResponse create(int resultCode) {
		return new DataResponse(resultCode);
	}

	public static DataResponse create(int resultCode, String message) {
		return new DataResponse(resultCode, message);
	}

	public static DataResponse create(int resultCode, String message, Object data) {
		return new DataResponse(resultCode, message, data);
	}

	public DataResponse(int resultCode) {
		this.resultCode = resultCode;
	}

	public DataResponse(int resultCode, String message) {
		this.resultCode = resultCode;
		this.message = message;
	}

	public DataResponse(int resultCode, String message, Object data) {
		this.resultCode = resultCode;
		this.message = message;
		this.data = data;
	}

	public boolean failed() {
		return !isSuccessful();
	}

	public byte[] getByteArray() {
		return data != null && data instanceof byte[] ? (byte[]) data : null;
	}

	public Object getData() {
		return data;
	}

	public JSONArray getJSONArray() {
		return data != null && data instanceof JSONArray ? (JSONArray) data : null;
	}

	public JSONObject getJSONObject() {
		return data != null && data instanceof JSONObject ? (JSONObject) data : null;
	}

	public String getMessage() {
		return message;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getString() {
		return data != null && data instanceof String ? (String) data : null;
	}

	public boolean isSuccessful() {
		// 204 and RESULT_OK (0) count as success; 304, 404 and RESULT_NO_CONNECTION (-3) count as
		// failure.
		return (resultCode >= 200 && resultCode < 300) || resultCode == DataManager.RESULT_OK;
	}

	public DataResponse setData(Object data) {
		this.data = data;
		return this;
	}

	public DataResponse setMessage(String message) {
		this.message = message;
		return this;
	}

	public DataResponse setResultCode(int resultCode) {
		this.resultCode = resultCode;
		return this;
	}

	@Override
	public String toString() {
		if (isSuccessful()) {
			return "DataResponse [SUCCESS], data: " + data;
		} else {
			// The message may be null and is then printed as "null".
			return "DataResponse [" + resultCode + ": " + message + "], data: " + data;
		}
	}
}
