/*
 * Lays out menu buttons in rows that wrap at the screen width. setItems inflates and measures one
 * button per item, then fills a horizontal LinearLayout until the next button no longer fits the
 * remaining width. At that point finalizedLayout closes the row, the row is added to the root
 * layout and a new row starts. Each button reports its item to the listener that is set at click
 * time. A rebind with an array equal to the last one, per Arrays.equals, returns early, so rows
 * are rebuilt only when the items change.
 */
package cz.dornetix.blesk.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Special;
import cz.dornetix.tools.Tools;

import java.util.Arrays;

public class SpecialMenuViewHolder extends RecyclerView.ViewHolder {
  private final LinearLayout rootView;
  /**
   * margin is the outer space at both ends of a row; itemMargin is the gap after each button
   * except the last.
   */
  private final int margin;
  private final int itemMargin;

  private Special.MenuItem[] menuItems;
  private OnClickListener clickListener;

  private SpecialMenuViewHolder(View itemView) {
    super(itemView);
    this.rootView = (LinearLayout) itemView;
    this.margin = (int) itemView.getResources().getDimension(R.dimen.margin_8);
    this.itemMargin = (int) itemView.getResources().getDimension(R.dimen.margin_12);
  }

  public static SpecialMenuViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new SpecialMenuViewHolder(inflater.inflate(R.layout.cell_special_menu, parent, false));
  }

  private LinearLayout createLinearLayout(Context context) {
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    return linearLayout;
  }

  /**
   * Weight 1 on every button shares the row's leftover width among them. For three buttons the
   * margins are (margin, 0, itemMargin), (0, 0, itemMargin) and (0, 0, margin); a single button
   * gets margin on both sides.
   */
  private void finalizedLayout(LinearLayout linearLayout) {
    int count = linearLayout.getChildCount();
    for (int i = 0; i < count; i++) {
      Button button = (Button) linearLayout.getChildAt(i);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      params.setMargins(i == 0 ? margin : 0, 0, i == (count - 1) ? margin : itemMargin, 0);
      button.setLayoutParams(params);
    }
  }

  public SpecialMenuViewHolder setClickListener(OnClickListener clickListener) {
    this.clickListener = clickListener;
    return this;
  }

  public void setItems(Special.MenuItem[] menuItems, int color) {
    // Two null arrays compare equal, so passing null while nothing has been set returns at once.
    if (Arrays.equals(menuItems, this.menuItems)) {
      return;
    }
    this.menuItems = menuItems;

    Context context = rootView.getContext();
    rootView.removeAllViews();

    // A Color.RED row background gets blue buttons; any other background gets the primary colour.
    int buttonBackground = color == Color.RED ? ContextCompat.getColor(context, R.color.blue) : ContextCompat.getColor(context, R.color.primary);

    LayoutInflater inflater = LayoutInflater.from(context);
    // width tracks the room left in the current row, starting from the screen width minus both
    // outer margins.
    int availableWidth = Tools.getScreenWidth(context) - margin * 2;
    int width = availableWidth;

    LinearLayout linearLayout = null;

    for (int i = 0; i < menuItems.length; i++) {
      Special.MenuItem item = menuItems[i];

      if (linearLayout == null) {
        linearLayout = createLinearLayout(context);
        width = availableWidth;
      }

      Button button = (Button) inflater.inflate(R.layout.cell_special_menu_item, linearLayout, false);
      button.setText(item.title);
      // Measuring with 0 specs (UNSPECIFIED) gives the button's natural width for the fit test
      // below.
      button.measure(0, 0);
      button.setBackgroundColor(buttonBackground);
      button.setOnClickListener(view -> {
        if (clickListener != null) {
          clickListener.onSpecialItemClicked(item);
        }
      });

      // The fit test ignores the new button's trailing gap but subtracts it afterwards. With 1000
      // px available and itemMargin 36, a 400 px button leaves 564 and a 500 px button then leaves
      // 28. A following 100 px button does not fit, so it starts a new row with 1000 - 136 = 864
      // left.
      if (width >= button.getMeasuredWidth()) {
        linearLayout.addView(button);
        width -= button.getMeasuredWidth() + itemMargin;
      } else {
        finalizedLayout(linearLayout);
        rootView.addView(linearLayout);
        linearLayout = createLinearLayout(context);
        linearLayout.addView(button);

        width = availableWidth - (button.getMeasuredWidth() + itemMargin);
      }
    }

    // This closes the last, unfinished row; linearLayout is still null only when there were no
    // items.
    if (linearLayout != null) {
      finalizedLayout(linearLayout);
      rootView.addView(linearLayout);
    }

    rootView.setBackgroundColor(color);
  }

  public static interface OnClickListener {
    void onSpecialItemClicked(Special.MenuItem item);
  }
}
