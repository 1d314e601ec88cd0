package cz.dornetix.blesk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.dornetix.tools.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends StandInTest {

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void offerFromTheExtraAndTermsBeforeBuying() throws Exception {
        Intent intent = new Intent(context, PurchaseActivity.class).putExtra("pd", "{\"label\":\"Premium\",\"title\":\"Read everything\","
                + "\"products\":[{\"id\":\"premium_month\",\"title\":\"Monthly\",\"price\":\"99 CZK\",\"duration\":\"month\",\"button\":\"Buy\"}]}");
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        settle();

        StringBuilder screen = new StringBuilder();
        texts(activity.getWindow().getDecorView(), screen);
        assertTrue(screen.toString(), screen.toString().contains("Read everything"));
        assertTrue(screen.toString(), screen.toString().contains("99 CZK"));

        // Buying shows the terms first.
        ViewGroup products = activity.findViewById(R.id.product_panel);
        products.getChildAt(0).findViewById(R.id.button).performClick();
        settle();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.dismiss();

    }
}
