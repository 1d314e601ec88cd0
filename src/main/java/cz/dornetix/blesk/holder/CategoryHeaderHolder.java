/*
 * Renders a category header row in a RecyclerView and reports taps on the whole row with the
 * position given at bind time. setCategory stores that position and colours the line and the
 * uppercased title with the category's themed colour. It also shows or hides the subtitle.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.tools.Tools;

import java.util.Locale;

public class CategoryHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by setCategory; a click before the first bind reports 0.
     */
    private int index;
    private final View line;
    private final TextView title;
    private final TextView subTitle;
    private OnClickListener clickListener;

    public static CategoryHeaderHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new CategoryHeaderHolder(inflater.inflate(R.layout.header_homepage, parent, false));
    }

    private CategoryHeaderHolder(View itemView) {
        super(itemView);
        Tools.applyFonts(itemView);
        line = itemView.findViewById(R.id.header_line);
        title = itemView.findViewById(R.id.header_title);
        subTitle = itemView.findViewById(R.id.header_subtitle);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onCategoryHeaderClicked(index);
    }

    public void setCategory(Category category, int position) {
        index = position;
        int color = category.getColorThemed(line.getContext());

        // Uppercasing uses the device's default locale, so the result can vary by language, as
        // with the Turkish dotted i.
        title.setText(category.getName().toUpperCase(Locale.getDefault()));
        line.setBackgroundColor(color);
        // INVISIBLE below keeps the subtitle's space, so the header layout doesn't shift between
        // empty and non-empty categories.
        title.setTextColor(color);

        // Hide the subtitle for an empty category
        if (category.isEmpty())
            subTitle.setVisibility(View.INVISIBLE);
        else
            subTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Set click listener to {@link CategoryHeaderHolder.OnClickListener}.
     *
     * @param listener Click listener, may be null
     */
    public CategoryHeaderHolder setClickListener(OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public interface OnClickListener {
        void onCategoryHeaderClicked(int position);
    }
}
