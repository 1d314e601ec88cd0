package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImageTest extends StandInTest {
    @Test
    public void downloadsToTheDiskCacheAndLoadsBack() throws Exception {
        // Width 40 and height 30 differ, so the width and height assertions each check a different
        // side.
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        String url = "https://img.media-portal.example/photos/a.png";
        serve("img.media-portal.example", "/photos/a.png", png.toByteArray());
        Image.initApp((Application) context, new Image.CacheOptions().setAutorelease(false));
        // Nothing is cached before download runs, even though the file is already served.
        assertFalse(Image.isDownloaded(url));

        Bitmap downloaded = Image.download(url);

        assertNotNull(downloaded);
        assertEquals(40, downloaded.getWidth());
        assertTrue(Image.isDownloaded(url));
        assertTrue(new File(Image.getInstance().getImagePath(url)).isFile());
        // Dropping the memory cache makes load read the file that download wrote.
        Image.releaseCache();
        Bitmap loaded = Image.load(url);
        assertEquals(30, loaded.getHeight());
        // A single logged request for the path shows that load used the cached file instead of
        // downloading again.
        assertEquals("one download only", 1, StandInServer.requests().stream().filter(r -> r.target.equals("/photos/a.png")).count());

        // The path is kept before deleteCache so the file itself can be checked as gone
        // afterwards.
        String path = Image.getInstance().getImagePath(url);
        Image.deleteCache();
        assertFalse(Image.isDownloaded(url));
        assertFalse(new File(path).exists());
    }
}
