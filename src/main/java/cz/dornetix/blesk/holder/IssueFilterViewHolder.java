/*
 * Keeps two filter views as a toggle where one of them is selected, starting with the first.
 * Tapping the unselected view swaps the selection and reports the new state to an
 * IssueFilterListener, false for the first view and true for the second; tapping the selected view
 * does nothing. setFilterEnabled sets the same state from outside without calling the listener.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.Tools;

public class IssueFilterViewHolder extends RecyclerView.ViewHolder {

  private IssueFilterListener filterListener;
  private final View filter1;
  private final View filter2;

  private IssueFilterViewHolder(View rootView) {
    super(rootView);

    Tools.applyFonts(rootView);

    filter1 = rootView.findViewById(R.id.filter_1);
    filter2 = rootView.findViewById(R.id.filter_2);

    filter1.setSelected(true);
    filter2.setSelected(false);

    // The listener is read at click time, so one set after create still receives the change.
    filter1.setOnClickListener(v -> {
        if (!filter1.isSelected()) {
            filter1.setSelected(true);
            filter2.setSelected(false);

            if (filterListener != null) {
                filterListener.onIssueFilterStateChanged(false);
            }
        }
    });

      filter2.setOnClickListener(v -> {
          if (!filter2.isSelected()) {
              filter2.setSelected(true);
              filter1.setSelected(false);

              if (filterListener != null) {
                  filterListener.onIssueFilterStateChanged(true);
              }
          }
      });
  }

  public static IssueFilterViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    View rootView = inflater.inflate(R.layout.cell_issue_filter, parent, false);
    return new IssueFilterViewHolder(rootView);
  }

  /**
   * Sets the selection without calling the listener, so syncing from the adapter does not echo
   * back as a user change.
   */
  public void setFilterEnabled(boolean expirationFilterEnabled) {
    if (!expirationFilterEnabled) {
      filter1.setSelected(true);
      filter2.setSelected(false);
    } else {
      filter1.setSelected(false);
      filter2.setSelected(true);
    }
  }

  /**
   * Returns this so the call can be chained after create.
   */
  public IssueFilterViewHolder setListener(IssueFilterListener listener) {
    this.filterListener = listener;
    return this;
  }

  public interface IssueFilterListener {
    void onIssueFilterStateChanged(boolean isExpirationFilterEnabled);
  }
}
