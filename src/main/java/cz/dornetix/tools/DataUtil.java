/*
 * Offers the network and file operations as a fluent API built from task objects. download(url),
 * readFile, readZipFile and write(...) create a task, and its terminal method (asString,
 * asJSONObject, toFile and so on) runs the matching private execute method on the calling thread.
 * The result comes back wrapped in a DataResponse. Downloads go through the HttpClient singleton
 * and check connectivity with the context stored by initApp, so initApp must run before any
 * download; file reads and writes don't need it. Errors come back as codes: the HTTP status for
 * non-2xx, RESULT_NO_CONNECTION when offline, RESULT_PARSE_ERROR for bad JSON from the network,
 * and RESULT_ERROR otherwise.
 */
package cz.dornetix.tools;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple class for handling network and local data downloading and reading.
 * <p>Downloads require {@link #initApp(Application)} to be called first.</p>
 */
public class DataUtil {
    private static final int BUFFER_SIZE = 65536;
    /**
     * Set by initApp and read only for the initialization check and the connectivity checks before
     * downloads.
     */
    private static Context applicationContext = null;

    public static void checkIfInitialized() {
        if (!isInitialized()) {
            // An unchecked exception, so a download started before initApp fails at once instead
            // of returning a DataResponse.
            throw new NullPointerException("Data not initialized, make sure to call Data.initApp first!");
        }
    }

    public static DownloadTask download(String url) {
        return new DownloadTask(url);
    }

    private static DataResponse executeByteArrayDownload(DownloadTask task) {
        checkIfInitialized();
        if (!Tools.isConnected(applicationContext)) {
            return DataResponse.create(DataManager.RESULT_NO_CONNECTION);
        }
        byte[] data = null;
        try {
            Request req = HttpClient.getInstance().createRequest(task.url, task.headParams);
            Response res = HttpClient.getInstance().execute(req);

            ResponseBody body = res.body();

            if (res.isSuccessful() && body != null) {
                // bytes() loads the whole body into memory.
                data = body.bytes();
                res.close();
                return DataResponse.create(DataManager.RESULT_OK, null, data);
            }
            res.close();
            // On a non-2xx response the payload is the URL, not the body, so the caller can report
            // which request failed.
            return DataResponse.create(res.code(), null, task.url);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage(), task.url);
        }
    }

    private static DataResponse executeFileDownload(DownloadTask task) {
        checkIfInitialized();
        if (!Tools.isConnected(applicationContext)) {
            return DataResponse.create(DataManager.RESULT_NO_CONNECTION);
        }
        try {
            Request req = HttpClient.getInstance().createRequest(task.url, task.headParams);
            Response res = HttpClient.getInstance().execute(req);

            ResponseBody body = res.body();

            if (res.isSuccessful() && body != null) {
                InputStream is = body.byteStream();
                OutputStream os;
                // useZip is only true after toZipFile, which gzips the body as it is written.
                if (task.useZip)
                    os = new GZIPOutputStream(new FileOutputStream(task.file));
                else
                    os = new FileOutputStream(task.file);

                byte[] buf = new byte[BUFFER_SIZE];
                while (true) {
                    int len = is.read(buf);
                    if (len == -1)
                        break;
                    os.write(buf, 0, len);
                }
                os.flush();
                os.close();

                res.close();
                return DataResponse.create(DataManager.RESULT_OK);
            }
            res.close();
            return DataResponse.create(res.code(), null, task.url);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage(), task.url);
        }
    }

    /**
     * No initialization or connectivity check, since this is only file I/O.
     */
    private static DataResponse executeFileRead(ReadTask task) {
        byte[] buffer = null;
        try {
            InputStream is;
            if (task.useZip)
                is = new GZIPInputStream(new FileInputStream(task.file));
            else
                is = new FileInputStream(task.file);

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
            is.close();
            buffer = bos.toByteArray();
            // The flags are tested in the order string, object, array, and each ReadTask method
            // sets one of them. Flags stay set on a reused task, so asString followed by
            // asJSONArray still returns a String.
            if (task.readString) {
                return DataResponse.create(DataManager.RESULT_OK, null, new String(buffer, "UTF-8"));
            }
            if (task.readJSONObject) {
                // A JSON syntax error here falls to the general catch and gives RESULT_ERROR, not
                // RESULT_PARSE_ERROR.
                return DataResponse.create(DataManager.RESULT_OK, null, new JSONObject(new String(buffer, "UTF-8")));
            }
            if (task.readJSONArray) {
                return DataResponse.create(DataManager.RESULT_OK, null, new JSONArray(new String(buffer, "UTF-8")));
            }
            return DataResponse.create(DataManager.RESULT_OK, null, buffer);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage());
        }
    }

    private static DataResponse executeFileWrite(WriteTask task) {
        try {
            byte[] buffer = task.bytes;
            // A byte array takes precedence; the string is used only when no bytes were given.
            if (buffer == null && task.string != null) {
                buffer = task.string.getBytes("UTF-8");
            }
            // An empty string or array returns RESULT_CANCELED before the file is opened, so
            // nothing is created or overwritten.
            if (buffer == null || buffer.length == 0) {
                // nothing to write
                return DataResponse.create(DataManager.RESULT_CANCELED);
            }
            InputStream is = new ByteArrayInputStream(buffer);
            OutputStream os;
            if (task.useZip)
                os = new GZIPOutputStream(new FileOutputStream(task.file));
            else
                os = new FileOutputStream(task.file);

            byte[] buf = new byte[BUFFER_SIZE];
            while (true) {
                int len = is.read(buf);
                if (len == -1)
                    break;
                os.write(buf, 0, len);
            }
            os.flush();
            os.close();
            is.close();
            return DataResponse.create(DataManager.RESULT_OK);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage());
        }
    }

    private static DataResponse executeJSONArrayDownload(DownloadTask task) {
        checkIfInitialized();
        if (!Tools.isConnected(applicationContext)) {
            return DataResponse.create(DataManager.RESULT_NO_CONNECTION);
        }
        try {
            Request req = HttpClient.getInstance().createRequest(task.url, task.headParams);
            Response res = HttpClient.getInstance().execute(req);
            ResponseBody body = res.body();
            if (res.isSuccessful() && body != null) {
                String result = body.string();
                res.close();
                JSONArray jarray = new JSONArray(result);
                return DataResponse.create(DataManager.RESULT_OK, null, jarray);
            }
            res.close();
            return DataResponse.create(res.code(), null, task.url);
        } catch (JSONException e) {
            return DataResponse.create(DataManager.RESULT_PARSE_ERROR, e.getLocalizedMessage(), task.url);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage(), task.url);
        }
    }

    private static DataResponse executeJSONObjectDownload(DownloadTask task) {
        checkIfInitialized();
        if (!Tools.isConnected(applicationContext)) {
            return DataResponse.create(DataManager.RESULT_NO_CONNECTION);
        }
        try {
            Request req = HttpClient.getInstance().createRequest(task.url, task.headParams);
            Response res = HttpClient.getInstance().execute(req);
            ResponseBody body = res.body();
            if (res.isSuccessful() && body != null) {
                String result = body.string();
                res.close();
                JSONObject jobject = new JSONObject(result);
                return DataResponse.create(DataManager.RESULT_OK, null, jobject);
            }
            res.close();
            return DataResponse.create(res.code(), null, task.url);
        } catch (JSONException e) {
            return DataResponse.create(DataManager.RESULT_PARSE_ERROR, e.getLocalizedMessage(), task.url);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage(), task.url);
        }
    }

    private static DataResponse executeStringDownload(DownloadTask task) {
        checkIfInitialized();
        if (!Tools.isConnected(applicationContext)) {
            return DataResponse.create(DataManager.RESULT_NO_CONNECTION);
        }
        String data = null;
        try {
            Request req = HttpClient.getInstance().createRequest(task.url, task.headParams);
            Response res = HttpClient.getInstance().execute(req);

            ResponseBody body = res.body();

            if (res.isSuccessful() && body != null) {
                data = body.string();
                res.close();
                return DataResponse.create(DataManager.RESULT_OK, null, data);
            }
            res.close();
            return DataResponse.create(res.code(), null, task.url);
        } catch (Exception e) {
            return DataResponse.create(DataManager.RESULT_ERROR, e.getLocalizedMessage(), task.url);
        }
    }

    public static void initApp(Application application) {
        // Keeps the application context rather than the Application passed in; calling it again
        // replaces the stored context.
        applicationContext = application.getApplicationContext();
    }

    public synchronized static boolean isInitialized() {
        return applicationContext != null;
    }

    public static ReadTask readFile(File file) {
        return new ReadTask(file, false);
    }

    public static ReadTask readZipFile(File file) {
        return new ReadTask(file, true);
    }

    public static WriteTask write(String string) {
        return new WriteTask(string);
    }

    public static WriteTask write(byte[] bytes) {
        return new WriteTask(bytes);
    }

    public static class DownloadTask {
        private final String url;
        /**
         * Null means no extra headers; the map goes straight to createRequest.
         */
        private Map<String, String> headParams = null;
        private File file = null;
        private boolean useZip = false;

        public DownloadTask(String url) {
            this.url = url;
        }

        public DataResponse asByteArray() {
            return executeByteArrayDownload(this);
        }

        public DataResponse asJSONArray() {
            return executeJSONArrayDownload(this);
        }

        public DataResponse asJSONObject() {
            return executeJSONObjectDownload(this);
        }

        public DataResponse asString() {
            return executeStringDownload(this);
        }

        public DataResponse toFile(File file) {
            // The target file stays stored on the task, and after toZipFile, useZip stays true for
            // any later call on the same task.
            this.file = file;
            return executeFileDownload(this);
        }

        public DataResponse toZipFile(File file) {
            this.file = file;
            useZip = true;
            return executeFileDownload(this);
        }

        /**
         * Returns this for chaining, as in
         * DataUtil.download(url).withHeadParams(h).asJSONObject().
         */
        public DownloadTask withHeadParams(Map<String, String> headParams) {
            this.headParams = headParams;
            return this;
        }
    }

    public static class ReadTask {
        private final File file;
        /**
         * Fixed at construction: false from readFile, true from readZipFile.
         */
        private final boolean useZip;
        private boolean readString = false;
        private boolean readJSONObject = false;
        private boolean readJSONArray = false;

        public ReadTask(File file, boolean useZip) {
            this.file = file;
            this.useZip = useZip;
        }

        public DataResponse asByteArray() {
            return executeFileRead(this);
        }

        public DataResponse asJSONArray() {
            readJSONArray = true;
            return executeFileRead(this);
        }

        public DataResponse asJSONObject() {
            readJSONObject = true;
            return executeFileRead(this);
        }

        public DataResponse asString() {
            readString = true;
            return executeFileRead(this);
        }
    }

    public static class WriteTask {
        /**
         * Each constructor sets only one of bytes and string; executeFileWrite prefers bytes when
         * both are present.
         */
        private byte[] bytes;
        private String string;
        private boolean useZip = false;
        private File file;

        public WriteTask(String string) {
            this.string = string;
        }

        public WriteTask(byte[] bytes) {
            this.bytes = bytes;
        }

        public DataResponse toFile(File file) {
            this.file = file;
            return executeFileWrite(this);
        }

        public DataResponse toZipFile(File file) {
            this.file = file;
            useZip = true;
            return executeFileWrite(this);
        }
    }
}
