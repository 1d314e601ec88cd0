/*
 * Binds one list row that shows two issues side by side, each half with a cover thumbnail, date,
 * size label, action button, download panel and circular progress bar. The constructor looks up
 * both halves' views once, sizes both cover panels from the screen width and wires the clicks.
 * setIssues stores the two issues that the click lambdas read, and passes each non-null one to
 * setIssue. A click goes to buttonPressed or cellImagePressed, which pick one IssueListener
 * callback from the issue's downloaded state and CNCData.isArchiveSubscriptionActive. Clicks do
 * nothing until setListener has been called, because both handlers return while the listener is
 * null.
 */
package cz.dornetix.blesk.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Issue;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.ui.CirclePercentProgressbar;
import cz.dornetix.tools.Image;


public class IssueViewHolder extends RecyclerView.ViewHolder {
  private final ImageView image1, image2;
  private final ImageView animatedIcon1, animatedIcon2;
  private final ImageView staticIcon1, staticIcon2;
  private final CirclePercentProgressbar progressBar1, progressBar2;
  private final TextView dateView1, dateView2;
  private final TextView size1, size2;
  private final ImageButton button1, button2;
  private final View panel1, panel2, downloadPanel1, downloadPanel2, coverView1, coverView2;

  /**
   * These hold the currently bound issues and are read by the click lambdas at click time.
   * Rebinding through setIssues therefore redirects clicks without registering new listeners. A
   * null value means that half is hidden and its clicks are ignored.
   */
  private Issue issue1, issue2;
  private IssueListener issueListener;

  private IssueViewHolder(View itemView) {
    super(itemView);

    Tools.applyFonts(itemView);

    Context context = itemView.getContext();

    panel1 = itemView.findViewById(R.id.issue_panel_l);
    panel2 = itemView.findViewById(R.id.issue_panel_r);

    image1 = itemView.findViewById(R.id.imageview1);
    image2 = itemView.findViewById(R.id.imageview2);

    dateView1 = itemView.findViewById(R.id.issue_date_1);
    dateView2 = itemView.findViewById(R.id.issue_date_2);

    button1 = itemView.findViewById(R.id.button_1);
    button2 = itemView.findViewById(R.id.button_2);

    downloadPanel1 = itemView.findViewById(R.id.download_panel_1);
    downloadPanel2 = itemView.findViewById(R.id.download_panel_2);

    coverView1 = itemView.findViewById(R.id.cover_1);
    coverView2 = itemView.findViewById(R.id.cover_2);

    animatedIcon1 = itemView.findViewById(R.id.download_1);
    animatedIcon2 = itemView.findViewById(R.id.download_2);
    staticIcon1 = itemView.findViewById(R.id.download_3);
    staticIcon2 = itemView.findViewById(R.id.download_4);

    progressBar1 = itemView.findViewById(R.id.issue_progressbar_1);
    progressBar2 = itemView.findViewById(R.id.issue_progressbar_2);

    size1 = itemView.findViewById(R.id.issue_size_1);
    size2 = itemView.findViewById(R.id.issue_size_2);

    float touchSize = context.getResources().getDimension(R.dimen.margin_8);
    Resources resources = context.getResources();

    Tools.setTouchMargin(button1, touchSize);
    Tools.setTouchMargin(button2, touchSize);

    // Two covers share the screen width minus three gaps: left, middle and right. With margin_16
    // at 48 px on a 1080 px screen, (1080 - 144) / 2 = 468 px per cover.
    int imageWidth = (int) (cz.dornetix.tools.Tools.getScreenWidth(context) - resources.getDimension(R.dimen.margin_16) * 3) / 2;
    // Keeps the 300:434 aspect of the small cover; 468 px wide gives 468 * 434 / 300 = 677 px
    // tall. Multiplying before dividing keeps integer precision.
    int imageHeight = imageWidth * Issue.SMALL_IMAGE_HEIGHT / Issue.SMALL_IMAGE_WIDTH;

    View issuePanel1 = itemView.findViewById(R.id.image_panel1);
    issuePanel1.getLayoutParams().height = imageHeight;

    View issuePanel2 = itemView.findViewById(R.id.image_panel2);
    issuePanel2.getLayoutParams().height = imageHeight;

    int progressSize = (int) itemView.getResources().getDimension(R.dimen.circle_percent_progress_size);
    progressBar1.init(null, progressSize);
    progressBar2.init(null, progressSize);

    // The null guard covers rows bound with only one issue, or not bound yet.
    button1.setOnClickListener(view -> {
      if (issue1 != null) {
        buttonPressed(issue1);
      }
    });

    // A tap on the cover panel rather than the button takes the cellImagePressed path.
    issuePanel1.setOnClickListener(view -> {
      if (issue1 != null) {
        cellImagePressed(issue1, context);
      }
    });

    button2.setOnClickListener(view -> {
      if (issue2 != null) {
        buttonPressed(issue2);
      }
    });

    issuePanel2.setOnClickListener(view -> {
      if (issue2 != null) {
        cellImagePressed(issue2, context);
      }
    });

  }

  public static IssueViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new IssueViewHolder(inflater.inflate(R.layout.cell_issue, parent, false));
  }

  /**
   * A downloaded issue's button asks for deletion; any other issue's button asks for purchase.
   */
  private void buttonPressed(Issue issue) {
    if (issueListener != null) {
      if (issue.isDownloaded()) {
        issueListener.onDeletePressed(issue);
      } else {
        issueListener.onPurchasePressed(issue);
      }
    }
  }

  /**
   * With an active archive subscription, a tap opens a downloaded issue or starts downloading one
   * that is not downloaded. Without the subscription, every tap asks for purchase, whatever the
   * download state. The context is the one captured in the constructor.
   */
  private void cellImagePressed(Issue issue, Context context) {
    if (issueListener != null) {
      if (CNCData.isArchiveSubscriptionActive(context)) {
        if (issue.isDownloaded()) {
          issueListener.onOpenPressed(issue);
        } else {
          issueListener.onDownloadPressed(issue);
        }
      } else {
        issueListener.onPurchasePressed(issue);
      }
    }
  }

  /**
   * The downloaded branch picks the size label, trash button and cover overlay. The downloading
   * branch then overrides the button and switches between the animated and static icons. This
   * covers the case where both flags are true.
   */
  private void setIssue(Issue issue, ImageButton button, View downloadPanel, View coverView, CirclePercentProgressbar progressBar, ImageView animatedIcon, ImageView staticIcon, TextView size, boolean showButton) {
    issue.setProgressBar(progressBar);

    if (issue.isDownloaded()) {
      downloadPanel.setVisibility(View.GONE);

      size.setVisibility(View.VISIBLE);
      size.setText(cz.dornetix.tools.Tools.formatSize(issue.getDataSize()));
      coverView.setVisibility(showButton ? View.VISIBLE : View.GONE);

      button.setImageResource(R.drawable.ic_trash);
      button.setVisibility(View.VISIBLE);
    } else {
      coverView.setVisibility(View.VISIBLE);
      downloadPanel.setVisibility(View.VISIBLE);

      button.setVisibility(View.GONE);
      // INVISIBLE rather than GONE keeps the size label's space in the layout.
      size.setVisibility(View.INVISIBLE);

      button.setImageResource(R.drawable.ic_purchase);
      button.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    // This check runs after the downloaded branch, so a downloading issue never shows its action
    // button.
    if (issue.isDownloading()) {
      button.setVisibility(View.GONE);

      progressBar.setProgress(issue.getProgress(), false);
      progressBar.setTag(issue.getId());

      animatedIcon.setVisibility(View.VISIBLE);
      staticIcon.setVisibility(View.GONE);

      // Only drawables that implement Animatable are started; any other drawable is simply shown.
      Drawable drawable = animatedIcon.getDrawable();
      if (drawable instanceof Animatable) {
        ((Animatable) drawable).start();
      }
    } else {
      // Stopping the animation matters on recycled rows: a half that last showed a downloading
      // issue would otherwise keep animating.
      progressBar.clearAnimation();
      progressBar.setProgress(100, false);

      animatedIcon.setVisibility(View.GONE);
      staticIcon.setVisibility(View.VISIBLE);

      Drawable drawable = animatedIcon.getDrawable();
      if (drawable instanceof Animatable) {
        ((Animatable) drawable).stop();
      }
    }
  }

  public void setIssues(Issue issue1, Issue issue2) {
    this.issue1 = issue1;
    this.issue2 = issue2;

    Context context = image1.getContext();
    // Subscribers get no purchase button, and for downloaded issues no cover overlay either.
    boolean showActionButton = !CNCData.isArchiveSubscriptionActive(context);

    if (issue1 != null) {
      panel1.setVisibility(View.VISIBLE);
      Image.set(issue1.getThumbUrl()).to(image1);
      dateView1.setText(issue1.getDate());
      setIssue(issue1, button1, downloadPanel1, coverView1, progressBar1, animatedIcon1, staticIcon1, size1, showActionButton);
    } else {
      // INVISIBLE keeps the empty half's space, so a row with a single issue still lays out both
      // halves.
      panel1.setVisibility(View.INVISIBLE);
    }

    if (issue2 != null) {
      panel2.setVisibility(View.VISIBLE);
      Image.set(issue2.getThumbUrl()).to(image2);
      dateView2.setText(issue2.getDate());
      setIssue(issue2, button2, downloadPanel2, coverView2, progressBar2, animatedIcon2, staticIcon2, size2, showActionButton);
    } else {
      panel2.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Returns this so the call can be chained after create.
   */
  public IssueViewHolder setListener(IssueListener listener) {
    this.issueListener = listener;
    return this;
  }

  /**
   * The four actions chosen by buttonPressed and cellImagePressed.
   */
  public static interface IssueListener {
    void onDownloadPressed(Issue issue);
    void onDeletePressed(Issue issue);
    void onOpenPressed(Issue issue);
    void onPurchasePressed(Issue issue);
  }
}
