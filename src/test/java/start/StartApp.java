package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cz.dornetix.blesk.MainActivity;
import cz.dornetix.tools.StandInTest;

/**
 * The start of the app (README: mvn -q test -Pstart): the stand-in server serves the sample
 * content, MainActivity starts from the launch intent, or from a VIEW intent of -Dstart.url,
 * background work finishes, and the texts on screen are printed and the window saved as a PNG
 * (-Dstart.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    /** The servers are up before the app starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before the application is created, so the app's first requests already find the
        // server. -Dstart.content picks another folder.
        StandInTest.startBeforeTheApp(new File(System.getProperty("start.content", "stubs/sample")));
    }

    @Test
    public void start() throws Exception {
        // Native graphics looks up its JNI classes (JniConstants) on first use of a buffer; a first
        // use on a background thread (the app's image loading) cannot find them on Arm and aborts
        // or hangs, so this thread uses a buffer first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // Sets up the Facebook SDK's init provider under this authority before any activity
        // starts.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
        String url = System.getProperty("start.url", "");
        // An empty start.url means a normal launch from the launcher.
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // 100 rounds of 50 ms, about 5 s, for background work and what it posts to the main
        // thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== On screen ===");
        printTexts(root);
        // The size follows the qualifiers: 411 by 891 dp at xhdpi (2 px per dp) is about 822 by
        // 1782 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Window saved to " + png.getAbsolutePath() + " ===");
    }

    private static void printTexts(View view) {
        // A hidden view is skipped with all its children. Blank texts are skipped, and the rest
        // are trimmed and printed one per line.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
