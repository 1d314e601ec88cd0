package cz.dornetix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest extends StandInTest {
    private static final String HOST = "www.news.example";

    @Before
    public void setUp() {
        DataUtil.initApp((Application) context);
    }

    @Test
    public void downloadsEachKindOfData() throws Exception {
        // The query is part of the served target, so only a request for exactly "?page=2" finds
        // this file.
        serve(HOST, "/data/home.json?page=2", "{\"title\":\"Home\",\"items\":[1,2]}");
        serve(HOST, "/data/list.json", "[{\"id\":7}]");
        // The bytes include 0 and -1 to show they pass through unchanged rather than being decoded
        // as text.
        serve(HOST, "/data/bytes.bin", new byte[]{1, 2, 3, 0, -1});

        DataResponse object = DataUtil.download("https://" + HOST + "/data/home.json?page=2")
                .withHeadParams(Collections.singletonMap("CNC-Device-ID", "dev1")).asJSONObject();
        assertEquals(DataManager.RESULT_OK, object.getResultCode());
        assertEquals("Home", object.getJSONObject().getString("title"));
        assertEquals("dev1", StandInServer.requests().stream().filter(r -> r.target.startsWith("/data/home.json")).findFirst().get().header("CNC-Device-ID"));

        assertEquals(7, DataUtil.download("https://" + HOST + "/data/list.json").asJSONArray()
                .getJSONArray().getJSONObject(0).getInt("id"));
        // asString returns the body exactly as served, with no JSON reformatting.
        assertEquals("[{\"id\":7}]", DataUtil.download("https://" + HOST + "/data/list.json").asString().getString());
        assertArrayEquals(new byte[]{1, 2, 3, 0, -1},
                DataUtil.download("https://" + HOST + "/data/bytes.bin").asByteArray().getByteArray());

        // A gzip file: stored compressed, read back whole.
        File zip = new File(temp.getRoot(), "home.gz");
        assertEquals(DataManager.RESULT_OK, DataUtil.download("https://" + HOST + "/data/home.json?page=2")
                .toZipFile(zip).getResultCode());
        // Reading the file through GZIPInputStream proves it is stored compressed, not as plain
        // JSON.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(zip))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("{\"title\""));
        }
        assertEquals("Home", DataUtil.readZipFile(zip).asJSONObject().getJSONObject().getString("title"));
    }

    @Test
    public void failuresGiveTheirResultCodes() throws Exception {
        serve(HOST, "/bad.json", "{not json");

        DataResponse missing = DataUtil.download("https://" + HOST + "/missing.json").asJSONObject();
        // An unserved path answers 404, and that HTTP status becomes the result code itself, with
        // no JSON object.
        assertEquals(404, missing.getResultCode());
        assertNull(missing.getJSONObject());
        // A successful response whose body is not valid JSON gives RESULT_PARSE_ERROR instead of
        // an HTTP code.
        assertEquals(DataManager.RESULT_PARSE_ERROR,
                DataUtil.download("https://" + HOST + "/bad.json").asJSONObject().getResultCode());
        assertEquals("The server answered with error 404.", DataManager.getErrorMessage(404, context));

        // Type -1 clears the active network. The download then fails with RESULT_NO_CONNECTION
        // even though bad.json is still served.
        setConnection(-1, 0);
        assertEquals(DataManager.RESULT_NO_CONNECTION,
                DataUtil.download("https://" + HOST + "/bad.json").asString().getResultCode());
        assertEquals("No internet connection.", DataManager.getErrorMessage(DataManager.RESULT_NO_CONNECTION, context));
    }
}
