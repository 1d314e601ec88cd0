/*
 * A dropdown-style field that shows either a placeholder text or a chosen item, with a clear
 * button that appears only while something is selected. After the layout is inflated, initialize
 * must run first: it finds the text and clear views, wires their clicks to the SelectionListener
 * and draws the unselected state. setSelected switches between the two looks and, when
 * unselecting, restores the placeholder text. setSelectedItem and the clear button both go through
 * it, and setEnabled dims the whole view.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.R;


public class ItemSelector extends FrameLayout {

    private String originalText;
    private SelectionListener listener;
    private TextView textView;
    private ImageButton button;

    public ItemSelector(Context context) {
        super(context);
    }

    public ItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looks up children by id, so the child layout must already be in place; setEnabled,
     * setSelected and setSelectedItem use the views stored here and fail if called before it.
     */
    public void initialize(String originalText, SelectionListener listener) {
        this.originalText = originalText;
        this.listener = listener;
        textView = findViewById(R.id.selector_text);
        textView.setOnClickListener(v -> {
            if (ItemSelector.this.listener != null) {
                ItemSelector.this.listener.onSelectionClicked(ItemSelector.this);
            }
        });
        button = findViewById(R.id.selector_clear);
        // Clearing is ignored unless the view is both selected and enabled; setSelected(false)
        // puts the placeholder back before the listener hears of it.
        button.setOnClickListener(v -> {
            if (isSelected()) {
                if (isEnabled()) {
                    setSelected(false);
                    if (ItemSelector.this.listener != null) {
                        ItemSelector.this.listener.onSelectionCleared(ItemSelector.this);
                    }
                }
            }
        });
        textView.setText(ItemSelector.this.originalText);
        setSelected(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Applies the normal colour, dropdown icon and hidden clear button whatever the selected
        // flag is; when disabled, the alpha is read from a dimension resource.
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.selector_text_normal));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);
        button.setVisibility(GONE);
        float alpha = enabled ? 1f : getResources().getDimension(R.dimen.selector_disabled_alpha);
        setAlpha(alpha);
        textView.setClickable(enabled); // intercepting click
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A disabled selector keeps its disabled alpha.
        setAlpha(isEnabled() ? 1.0f : getResources().getDimension(R.dimen.selector_disabled_alpha));
        if (selected) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.selector_text_selected));
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_empty, 0);
            button.setVisibility(VISIBLE);
        } else {
            int color = ContextCompat.getColor(getContext(), R.color.selector_text_normal);
            textView.setText(originalText);
            textView.setTextColor(color);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0); // right
            // Index 2 is the right-hand drawable just set, tinted here with the same normal text
            // colour.
            Drawable drawable = textView.getCompoundDrawables()[2];
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            button.setVisibility(GONE);
        }
    }

    public interface SelectionListener {
        void onSelectionClicked(ItemSelector view);

        void onSelectionCleared(ItemSelector view);
    }

    public void setSelectedItem(String selectedItem) {
        setSelectedItem(selectedItem, false);
    }

    /**
     * A null item unselects and restores the placeholder. With isTemporary true the text changes
     * but the selected flag and look stay as they are, so a later setSelected(false) still reverts
     * to the placeholder.
     */
    public void setSelectedItem(String selectedItem, boolean isTemporary) {
        if (selectedItem != null) {
            if (!isTemporary) {
                setSelected(true);
            }
            textView.setText(selectedItem);
        } else {
            setSelected(false);
        }
    }
}
