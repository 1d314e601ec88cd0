package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import cz.dornetix.blesk.model.Article;
import cz.dornetix.tools.StandInTest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest extends StandInTest {

    @Before
    public void sample() throws Exception {
        StandInServer.start(new File("stubs/sample"));
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
    }

    private static Article article(int id, String link) throws Exception {
        return Article.fromJson(new JSONObject("{\"id\":" + id + ",\"title\":\"t" + id + "\",\"date\":1765500000,\"link\":\"" + link + "\"}"));
    }

    private Intent opened(int index, ArrayList<Article> list) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        ArticleActivity.openArticle(index, list, host);
        return shadowOf(host).getNextStartedActivity();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private String showArticle(Intent intent) throws InterruptedException {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    @Test
    public void articleFromAListShowsItsServedHeader() throws Exception {
        ArrayList<Article> list = new ArrayList<>();
        list.add(article(101, ""));
        String screen = showArticle(opened(0, list));
        assertTrue(screen, screen.contains("City opens a new library"));

    }

    @Test
    public void droppedLinksBeforeTheTappedArticleKeepItsPlace() throws Exception {
        ArrayList<Article> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) list.add(article(900 + i, "https://www.news.example/elsewhere"));
        list.add(article(101, ""));
        list.add(article(102, ""));

        Intent intent = opened(3, list);

        ArrayList<Article> kept = intent.getParcelableArrayListExtra("rel");
        assertEquals(101, kept.get(intent.getIntExtra("art", -1)).getId());
    }
}
