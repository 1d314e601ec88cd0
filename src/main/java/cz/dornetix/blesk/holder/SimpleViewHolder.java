/*
 * Wraps either a given view or a blank placeholder in a RecyclerView holder. The empty factories
 * create a new plain View, optionally full width with a fixed height. The ViewGroup overloads only
 * take the parent's context.
 */
package cz.dornetix.blesk.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
  private final View view;

  private SimpleViewHolder(View itemView) {
    super(itemView);
    this.view = itemView;
  }

  public static SimpleViewHolder empty(Context context) {
    return new SimpleViewHolder(new View(context));
  }

  /**
   * The height is in pixels, as ViewGroup.LayoutParams expects; the width always matches the
   * parent.
   */
  public static SimpleViewHolder empty(Context context, int height) {
    View view = new View(context);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    return new SimpleViewHolder(view);
  }

  public static SimpleViewHolder empty(ViewGroup parent) {
    return empty(parent.getContext());
  }

  public static SimpleViewHolder empty(ViewGroup parent, int height) {
    return empty(parent.getContext(), height);
  }

  public static SimpleViewHolder with(View view) {
    return new SimpleViewHolder(view);
  }

  public View getView() {
    return view;
  }
}
