/*
 * Checks that a saved article can be swiped out of the saved list and brought back by the
 * snackbar's undo. The test starts StandInServer on a stub directory, then loads and saves one
 * article through the app's data manager. It opens SavedActivity and drives the swipe by calling
 * the ItemTouchHelper's callback directly rather than through touch events. After each step it
 * checks both the adapter's item count and the data manager's saved flag.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import cz.dornetix.blesk.model.Article;
import cz.dornetix.tools.StandInTest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest extends StandInTest {

    @Test
    public void savedArticleSwipedLeftIsRemovedAndUndone() throws Exception {
        StandInServer.start(new File("stubs/sample"));
        Article article = new Article(101, 1);
        // The article's data is loaded before it is saved; 0 is the result the test expects for a
        // successful load.
        assertEquals(0, App.getDataManager().initDataForArticle(article, false, context));
        assertTrue(App.getDataManager().saveArticle(article, context));

        SavedActivity activity = Robolectric.buildActivity(SavedActivity.class).setup().get();
        // Lets the activity finish loading the saved list, so the adapter holds the one saved
        // article before it is counted.
        settle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // The swipe, as the ItemTouchHelper attached to the list reports it to its callback.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The callback sits in ItemTouchHelper's private mCallback field and is read by
        // reflection. The helper is taken as item decoration 0, which holds only while it is the
        // list's first decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Lets the removal that the swipe started finish before the count is checked.
        settle();

        assertEquals(0, list.getAdapter().getItemCount());
        // The swipe clears the article's saved state in the data manager as well as removing its
        // row.
        assertFalse(App.getDataManager().isArticleSaved(article));

        // Undo in the snackbar brings it back.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(App.getDataManager().isArticleSaved(article));
    }
}
