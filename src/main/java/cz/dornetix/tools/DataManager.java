/*
 * Fetches URLs through the shared HttpClient singleton and reads or writes plain and
 * gzip-compressed files, reporting download outcomes as int codes. The header-aware network
 * methods build a request from the URL and an optional header map and execute it. They then stream
 * the body into a file, a byte array or a JSON value. A non-2xx response makes the int-returning
 * downloads return its HTTP status, so a positive code is a server status and a negative constant
 * is a local failure. getErrorMessage turns those codes into display strings. Most methods catch
 * every exception and answer null, false or RESULT_ERROR instead.
 */
package cz.dornetix.tools;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.security.ProviderInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.res2.StringRes;

public class DataManager {
	/**
	 * Chunk size, 64 KiB, for the read loops of the stream copies in this class.
	 */
	private static final int BUFFER_SIZE = 65536;

	/**
	 * The local result codes are zero or negative, so they never clash with the positive HTTP
	 * status codes that the download methods return on a non-successful response.
	 */
	public static final int RESULT_CANCELED = -1;
	public static final int RESULT_ERROR = -2;
	public static final int RESULT_NO_CONNECTION = -3;
	public static final int RESULT_PARSE_ERROR = -4;
	public static final int RESULT_FILE_ERROR = -5;
	public static final int RESULT_OK = 0;

	public DataManager(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Any exception from scheduling the update is swallowed, so constructing a DataManager
			// never fails, and both listener callbacks ignore the outcome.
			try {
				// update the security provider on pre-Lollipop devices
				ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
					@Override
					public void onProviderInstalled() {

					}

					@Override
					public void onProviderInstallFailed(int errorCode, Intent intent) {

					}
				});
			} catch (Exception e) {
			}
		}
	}

	@Deprecated
	public static int downloadUrlToFile(String url, File file,
										  Context context) {
		// Same download with no extra request headers.
		return downloadUrlToFile(url, file, null, context);
	}

	@Deprecated
	public static int downloadUrlToZipFile(String url, File file,
											 Context context) {
		return downloadUrlToZipFile(url, file, null, context);
	}

	@Deprecated
	public static byte[] getBytesFromFile(File file) {
		byte[] buffer = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized from available(), and the loop below keeps reading until it is
			// filled or the stream ends.
			int length = fis.available();
			buffer = new byte[length];
			int result = 0;
			int size = 0;
			while (size < length && result >= 0) {
				// because FileInputStream.read has some limit of bytes to read
				// in one pass
				result = fis.read(buffer, size, length - size);
				if (result < 0)
					// -1 == end of stream
					break;
				size += result;
			}
			fis.close();
		} catch (Exception e) {
			// Any failure, including a missing file, gives null rather than a partly filled
			// buffer.
			return null;
		}

		return buffer;
	}

	@Deprecated
	public static byte[] getBytesFromUrl(String url, Context context) {
		return getBytesFromUrl(url, null, context);
	}

	@Deprecated
	public static byte[] getBytesFromZipFile(File file) {
		byte[] buffer = null;
		try {
			FileInputStream is = new FileInputStream(file);
			GZIPInputStream gis = new GZIPInputStream(is);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Decompresses in 64 KiB chunks into memory, so the whole decompressed content must
			// fit in the heap.
			byte[] buf = new byte[BUFFER_SIZE];
			while (true) {
				int len = gis.read(buf);
				if (len == -1)
					break;
				bos.write(buf, 0, len);
			}
			bos.flush();
			bos.close();
			gis.close();
			is.close();
			buffer = bos.toByteArray();
		} catch (Exception e) {
			return null;
		}

		return buffer;
	}

	@Deprecated
	public static CookieManager getCookieManager() {
		// Both getters hand out the singleton's shared objects, so a cookie added here (for
		// example by initSession) goes with every request made through HttpClient.
		return HttpClient.getInstance().getCookieManager();
	}

	@Deprecated
	public static OkHttpClient getHttpClient() {
		return HttpClient.getInstance().getHttpClient();
	}

	@Deprecated
	public static String getStringFromFile(File file) {
		String result = null;
		// Null from the byte read passes through as null; only readable bytes are decoded, as
		// UTF-8.
		byte[] buffer = getBytesFromFile(file);
		if (buffer != null) {
			try {
				result = new String(buffer, "utf-8");
			} catch (Exception e) {
			}
		}
		return result;
	}

	@Deprecated
	public static String getStringFromZipFile(File file) {
		String result = null;
		// Same as getStringFromFile, but the bytes come from gunzipping the file first.
		byte[] buffer = getBytesFromZipFile(file);
		if (buffer != null) {
			try {
				result = new String(buffer, "utf-8");
			} catch (Exception e) {
			}
		}
		return result;
	}

	@Deprecated
	public static String initSession(String lat, String lon, String phpUrl) {
		try {
			// sessionId format: LAT-LON-UUID
			String sessionId = lat + "-" + lon + "-" + UUID.randomUUID().toString().replace("-", "");
			HttpCookie cookie = new HttpCookie("PHPSESSID", sessionId);
			// The domain is the whole phpUrl string, and max age -1 makes it a session cookie with
			// no expiry time.
			cookie.setDomain(phpUrl);
			cookie.setMaxAge(-1);
			// The cookie is stored under URI(phpUrl); a malformed URL throws here and the method
			// returns null.
			HttpClient.getInstance().getCookieManager().getCookieStore().add(new URI(phpUrl), cookie);
			return sessionId;
		} catch (Exception e) {
			return null;
		}
	}

	@Deprecated
	public static JSONArray parseJSONArray(String url) {
		return parseJSONArray(url, null);
	}

	@Deprecated
	public static JSONObject parseJSONObject(String url) {
		return parseJSONObject(url, null);
	}

	@Deprecated
	public static boolean writeDataToZipFile(byte[] data, File file) {
		try {
			// The file is overwritten with the gzip-compressed copy of the array; any exception,
			// including a null array, returns false.
			InputStream is = new ByteArrayInputStream(data);
			FileOutputStream fos = new FileOutputStream(file);
			GZIPOutputStream gos = new GZIPOutputStream(fos);

			byte[] buf = new byte[BUFFER_SIZE];
			while (true) {
				int len = is.read(buf);
				if (len == -1)
					break;
				gos.write(buf, 0, len);
			}
			gos.flush();
			gos.close();
			fos.close();
			is.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Deprecated
	public static boolean writeStringToZipFile(String input, File file) {
		try {
			// Encodes the string as UTF-8 first; a null string throws inside the try and gives
			// false.
			return writeDataToZipFile(input.getBytes("UTF-8"), file);
		} catch (final Exception e) {
			return false;
		}
	}

	@Deprecated
	public static int downloadUrlToFile(String url, File file,
										  Map<String, String> headerParams, Context context) {
		// When offline, returns before any request is built.
		if (!Tools.isConnected(context)) {
			return RESULT_NO_CONNECTION;
		}
		try {
			Request req = HttpClient.getInstance().createRequest(url, headerParams);
			Response res = HttpClient.getInstance().execute(req);

			ResponseBody body = res.body();
			// Only a successful response with a body is written; otherwise the file is left
			// untouched and the HTTP status, such as 404, is returned.
			if (res.isSuccessful() && body != null) {
				InputStream is = body.byteStream();
				FileOutputStream fos = new FileOutputStream(file);

				byte[] buf = new byte[BUFFER_SIZE];
				while (true) {
					int len = is.read(buf);
					if (len == -1)
						break;
					fos.write(buf, 0, len);
				}
				fos.flush();
				fos.close();

				res.close();
				return RESULT_OK;
			}
			res.close();
			return res.code();
		} catch (Exception e) {
		}
		// Network and file exceptions alike end here as RESULT_ERROR.
		return RESULT_ERROR;
	}

	@Deprecated
	public static int downloadUrlToZipFile(String url, File file,
											 Map<String, String> headerParams, Context context) {
		if (!Tools.isConnected(context)) {
			return RESULT_NO_CONNECTION;
		}
		try {
			Request req = HttpClient.getInstance().createRequest(url, headerParams);
			Response res = HttpClient.getInstance().execute(req);

			ResponseBody body = res.body();
			if (res.isSuccessful() && body != null) {
				InputStream is = body.byteStream();
				// The body is compressed while it is copied, so the file holds gzip data that
				// getBytesFromZipFile can read back.
				GZIPOutputStream gos = new GZIPOutputStream(
						new FileOutputStream(file));

				byte[] buf = new byte[BUFFER_SIZE];
				while (true) {
					int len = is.read(buf);
					if (len == -1)
						break;
					gos.write(buf, 0, len);
				}
				gos.flush();
				gos.close();

				res.close();
				return RESULT_OK;
			}
			res.close();
			return res.code();
		} catch (Exception e) {
		}
		return RESULT_ERROR;
	}

	@Deprecated
	public static byte[] getBytesFromUrl(String url,
										   Map<String, String> headerParams, Context context) {
		// Being offline, getting a non-2xx response and hitting an exception all return null, so
		// the caller cannot tell them apart.
		if (!Tools.isConnected(context)) {
			return null;
		}
		byte[] result = null;
		try {
			Request req = HttpClient.getInstance().createRequest(url, headerParams);
			Response res = HttpClient.getInstance().execute(req);

			ResponseBody body = res.body();
			if (res.isSuccessful() && body != null) {
				InputStream is = body.byteStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buf = new byte[BUFFER_SIZE];
				while (true) {
					int len = is.read(buf);
					if (len == -1)
						break;
					bos.write(buf, 0, len);
				}
				bos.flush();
				bos.close();

				res.close();
				result = bos.toByteArray();
				return result;
			}
			res.close();
		} catch (Exception e) {
		}
		return null;
	}

	@Deprecated
	public static JSONArray parseJSONArray(String url,
											 Map<String, String> headerParams) {
		// Unlike the downloads above, there is no connectivity check; a failed request just ends
		// in the catch and returns null.
		JSONArray jarray = null;
		try {
			Request req = HttpClient.getInstance().createRequest(url, headerParams);
			Response res = HttpClient.getInstance().execute(req);
			ResponseBody body = res.body();
			// The body is read fully into a string before close, and the status code stays
			// readable afterwards for the success check.
			String result = body != null ? body.string() : null;
			res.close();
			if (res.isSuccessful() && result != null) {
				// A JSON syntax error is caught below and also gives null, the same as an HTTP
				// failure.
				jarray = new JSONArray(result);
			}
		} catch (Exception e) {

		}
		return jarray;
	}

	@Deprecated
	public static JSONObject parseJSONObject(String url,
											   Map<String, String> headerParams) {
		// Same flow as parseJSONArray, but the catch also takes OutOfMemoryError, so a body too
		// large to hold returns null as well.
		JSONObject jobject = null;
		try {
			Request req = HttpClient.getInstance().createRequest(url, headerParams);
			Response res = HttpClient.getInstance().execute(req);
			ResponseBody body = res.body();
			String result = body != null ? body.string() : null;
			res.close();
			if (res.isSuccessful() && result != null) {
				jobject = new JSONObject(result);
			}
		} catch (Exception | OutOfMemoryError e) {
		}
		return jobject;
	}

	/**
	 * Returns either null or message that should be displayed.
	 *
	 * @param resultCode code resulted during download
	 * @return message to display, or null
	 */
	public static String getErrorMessage(int resultCode, Context context) {
		// 404 gives the server-code message formatted with 404; RESULT_OK gives null;
		// RESULT_ERROR, RESULT_CANCELED, RESULT_FILE_ERROR and any other negative code give the
		// unknown-error text.
		if (resultCode > 0) {
			return context.getString(StringRes.error_server_code, resultCode);
		} else if (resultCode == RESULT_OK) {
			return null;
		} else if (resultCode == DataManager.RESULT_NO_CONNECTION) {
			return context.getString(StringRes.error_no_connection);
		} else if (resultCode == DataManager.RESULT_PARSE_ERROR) {
			return context.getString(StringRes.error_parsing_failed);
		} else {
			return context.getString(StringRes.error_unknown);
		}
	}
}
