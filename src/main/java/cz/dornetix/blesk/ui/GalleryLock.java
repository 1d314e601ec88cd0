/*
 * Lock overlay for a gallery: init wires the purchase button to a listener and fills title, text
 * and button label from the gallery_lock object of the purchase config JSON. It must run after
 * inflation, since it finds the child views by id.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dornetix.blesk.PurchaseActivity;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.Tools;

import org.json.JSONObject;

public class GalleryLock extends RelativeLayout {

    public interface ClickListener {
        void onPurchasePressed();
    }

    public GalleryLock(Context context) {
        super(context);
    }

    public void init(final ClickListener clickListener) {
        Tools.applyFonts(this);

        Button button = findViewById(R.id.lock_button);
        // Wired before the try block, so the button still works when the config can't be read.
        button.setOnClickListener(view -> {if (clickListener != null) clickListener.onPurchasePressed();});
        try {
            // Missing or invalid config, or no gallery_lock object, throws and skips every step
            // below, leaving the layout's own texts.
            String content = ConfigManager.getPurchaseData();
            JSONObject json = new JSONObject(content);
            JSONObject lock = json.getJSONObject("gallery_lock");

            TextView title = findViewById(R.id.lock_title);
            // With no title key, the purchase_title string is used.
            title.setText(lock.optString("title", getContext().getString(R.string.purchase_title)));

            String text = lock.optString("text");
            // optString gives an empty string for a missing key, so the text view stays as laid
            // out unless text is present.
            if (!TextUtils.isEmpty(text)) {
                TextView textView = findViewById(R.id.lock_text);
                PurchaseActivity.hilightText(text, textView, textView.getCurrentTextColor());
                textView.setVisibility(View.VISIBLE);
            }

            String buttonText = lock.optString("button");
            if (!TextUtils.isEmpty(buttonText)) {
                button.setText(buttonText);
            }

        } catch (Exception e) {
            // ignore
        }
    }

    public GalleryLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryLock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
