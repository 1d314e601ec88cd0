/*
 * Shows a downloaded issue as a swipeable pager of zoomable page images, each read from a
 * gzip-compressed file named by its page index in a per-issue directory, with a page counter, a
 * seek bar and two panels that a single tap toggles. In portrait each pager position is one page
 * file; in landscape position 0 is file 0 alone and each later position p shows files 2p-1 and 2p
 * side by side. The issue's page index is kept in page units, converted to a pager position on
 * create and on rotation, and written back from onPageSelected; onPause hands the issue to the
 * data manager. Images decode on a background executor, and the adapter recycles a page's bitmap
 * when the pager drops its view.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.blesk.model.Issue;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class IssueActivity extends AppCompatActivity implements Constants, ViewPager.OnPageChangeListener {

	private static final float SCALE_MIN = 1.0f;
	private static final float SCALE_MAX = 4;
	/**
	 * Overwritten in onCreate with the pixel size of page file 0; landscape spreads use it to size
	 * the canvas and to place the right-hand page.
	 */
	private static int IMAGE_WIDTH = 1200;
	private static int IMAGE_HEIGHT = 1735;

	private ViewPager viewPager;
	private Issue issue;
	private TextView pageTextView;
	private SeekBar seekBar;

	private View topPanel;
	private View bottomPanel;
	private View seekBarHint;
	private TextView seekBarHintTextView;
	private File issueDir;
	private boolean landscapeMode = false;
	/**
	 * Pager position that must be built before any other; -1 means no such restriction.
	 */
	private int forcePage = -1;

	private Adapter adapter;

	public class Adapter extends PagerAdapter {

		private Adapter() {
		}

		@Override
		public int getCount() {
			if(landscapeMode) {
				// Position 0 is the lone first page and the rest are pairs; with 10 pages this
				// gives 6 positions, the last holding file 9 alone, while with 11 pages the last
				// holds files 9 and 10.
				return issue.getPagesCount() / 2 + 1;
			} else {
				return issue.getPagesCount();
			}
		}

		@Override
		public View instantiateItem(final ViewGroup container, int position) {
			// While a target is pending, every position except the target and the one before it
			// gets an empty placeholder; building either of those two clears the target so later
			// positions load normally.
			if(forcePage != -1) {
				if(forcePage != position && position != forcePage - 1) {
					return new View(IssueActivity.this);
				} else {
					forcePage = -1;
				}
			}
			final PhotoView photoView = new PhotoView(container.getContext());
			photoView.setId(R.id.image);
			// The third level is SCALE_MAX + 1 so that it lies above the medium level, which is
			// SCALE_MAX.
			photoView.setScaleLevels(SCALE_MIN, SCALE_MAX, SCALE_MAX + 1);

			photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// Despite their names, both calls toggle: a hidden panel slides in, a shown
					// one slides out.
					hideTopPanel();
					hideBottomPanel();
					return true;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Double tap switches between 1x and 4x, centred on the tap point.
					if (photoView.getScale() > SCALE_MIN) {
						photoView.setScale(SCALE_MIN, e.getX(), e.getY(), true);
					} else {
						photoView.setScale(SCALE_MAX, e.getX(), e.getY(), true);
					}
					return true;
				}
			});
			if(landscapeMode) {
				// Maps a position to its first page file: position 0 stays 0, position 3 becomes
				// 5.
				setPageImage(position > 0 ? position * 2 - 1 : position, photoView);
			} else {
				setPageImage(position, photoView);
			}
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// Only PhotoViews carry a bitmap; placeholders are just removed. The image is cleared
			// before recycling so the view is not left holding a recycled bitmap.
			if(object instanceof PhotoView) {
				PhotoView imageView = (PhotoView) object;
				Drawable drawable = imageView.getDrawable();
				imageView.setImageBitmap(null);
				if(drawable != null) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if(bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(final View v, final Object o) {
			// instantiateItem returns the view itself as the key, so identity is enough.
			return v == o;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue);

		View rootView = findViewById(R.id.activity_issue);
		Tools.applyFonts(rootView);

		viewPager = findViewById(R.id.view_pager);
		topPanel = findViewById(R.id.print_navi_panel);
		bottomPanel = findViewById(R.id.seekbar_panel);
		pageTextView = findViewById(R.id.issue_page);
		seekBar = findViewById(R.id.seekbar);
		seekBarHint = findViewById(R.id.seekbar_hint);
		seekBarHintTextView = findViewById(R.id.seekbar_text);

		findViewById(R.id.close).setOnClickListener((view) -> finish());
		seekBarHint.setVisibility(View.GONE);

		// The issue arrives as a parcelable under "iss"; without it, or without an active
		// subscription, the screen closes before any view is wired up.
		issue = getIntent().getParcelableExtra("iss");
		if(issue == null || !CNCData.isSubscriptionActive(IssueActivity.this)) {
			finish();
			return;
		}
		App.getDataManager().loadIssueInfo(issue, this);

		landscapeMode = cz.dornetix.tools.Tools.isOrientationLandscape(this);
		adapter = new Adapter();

		// Internal storage is tried first; external app storage is used only when the internal
		// directory is absent.
		issueDir = new File(getFilesDir().getAbsolutePath() + File.separator + "iss" + File.separator + issue.getId());
		if(!issueDir.exists()) {
			File externalDir = getExternalFilesDir(null);
			if(externalDir != null) {
				issueDir = new File(externalDir.getAbsolutePath() + File.separator + "iss" + File.separator + issue.getId());
			}
		}
		if(!issueDir.exists()) {
			Toast.makeText(this, R.string.error_issue_data_corrupted, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Decodes only the bounds of file 0 to learn the page size; any failure is ignored and the
		// previous values stay in effect.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;
			File file = new File(issueDir.getAbsolutePath() + File.separator + "0");
			GZIPInputStream is = new GZIPInputStream(new FileInputStream(file));
			BitmapFactory.decodeStream(is, new Rect(), options);
			is.close();
			IMAGE_WIDTH = options.outWidth;
			IMAGE_HEIGHT = options.outHeight;
		} catch(Exception e) {
		}
		int pageIndex = issue.getPageIndex();
		// Page index to position: page 5 and page 6 both map to position 3, the spread of files 5
		// and 6.
		if(landscapeMode && pageIndex > 0) {
			pageIndex = (pageIndex + 1) / 2;
		}
		// Set before the adapter so the first layout builds the target position and its
		// predecessor rather than position 0.
		forcePage = pageIndex;
		viewPager.setAdapter(adapter);
		// Keeps one neighbour on each side, so at most three page views hold bitmaps at once.
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(this);

		// The seek bar always counts pages, even in landscape, so its range is 0 to pagesCount -
		// 1.
		seekBar.setMax(issue.getPagesCount() - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					// Shows the 1-based page number under the thumb; the thumb bounds give x =
					// centerX - width / 2, which is the left edge.
					seekBarHintTextView.setText(String.format(Locale.getDefault(), "%d", seekBar.getProgress() + 1));
					Rect rect = seekBar.getThumb().getBounds();
					int x = rect.centerX() - rect.width() / 2;
					seekBarHint.setX(x);
					seekBarHint.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if(landscapeMode && progress > 0) {
					// Converts the chosen page to a landscape position the same way onCreate does,
					// e.g. page 4 to position 2.
					progress = (progress + 1) / 2;
				}
				viewPager.setCurrentItem(progress, false);
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(200);
				seekBarHint.startAnimation(anim);
				// The view is set to GONE straight after the fade starts; the animation still
				// plays on top of that state.
				seekBarHint.setVisibility(View.GONE);
			}
		});

		viewPager.setCurrentItem(pageIndex, false);
		// Called directly because setCurrentItem does not report the first selection, with the
		// pager position (in landscape a spread, not a page number).
		onPageSelected(pageIndex);

		// correct panel offsets for fullscreen + notch
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
			// Returning the insets unchanged leaves them available to child views as well.
			onApplyInsets(insets);
			return insets;
		});

		if(savedInstanceState == null) {
			Analytics.onContentSelected("issue", issue.getId(), issue.getDate());
		}
	}

	/**
	 * Pads the panels away from display cutouts, using the larger side inset on both sides so
	 * content stays centred; a cutout of 0 on the left and 80 on the right gives 80 on each side.
	 */
	private void onApplyInsets(WindowInsetsCompat insets) {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		DisplayCutoutCompat cutout = insets.getDisplayCutout();
		if(cutout != null) {
			left = cutout.getSafeInsetLeft();
			top = cutout.getSafeInsetTop();
			right = cutout.getSafeInsetRight();
			bottom = cutout.getSafeInsetBottom();
		}
		left = Math.max(left, right);
		right = left;
		topPanel.setPadding(left, top, right, 0);
		bottomPanel.setPadding(left, 0, right, bottom);
		int margin = (int) getResources().getDimension(R.dimen.seekbar_hint_margin_plus);
		// The hint is shifted by the left inset plus a fixed margin and lifted by the bottom inset
		// so it lines up with the padded seek bar.
		seekBarHint.setPadding(left + margin, 0, 0, bottom);
	}

	/**
	 * Takes a page index, not a pager position, and sets the bitmap on the view only once decoding
	 * finishes.
	 */
	private void setPageImage(final int page, final PhotoView photoView) {
		new AsyncTask<Void, Bitmap, Bitmap>() {
			@Override
			public Bitmap doInBackground(Void... params) {
				try {
					if(!landscapeMode) {
						File file = new File(issueDir.getAbsolutePath() + File.separator + page);
						if(file.exists()) {
							return loadImage(file);
						}
					} else {
						// Inner pages are drawn as a pair on a canvas twice the page width; the
						// first and last page indices fall through to a single image.
						if(page > 0 && page < issue.getPagesCount() - 1) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inScaled = false;
							options.inSampleSize = 1;
							Bitmap bm = Bitmap.createBitmap(IMAGE_WIDTH * 2, IMAGE_HEIGHT, Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(bm);
							Paint paint = new Paint();
							File file = new File(issueDir.getAbsolutePath() + File.separator + page);
							if(file.exists()) {
								Bitmap bitmap = loadImage(file);
								if(bitmap != null) {
									canvas.drawBitmap(bitmap, 0, 0, paint);
									bitmap.recycle();
								}
							}
							// The right-hand page is drawn at x = IMAGE_WIDTH; a missing or
							// undecodable file leaves that half unpainted.
							file = new File(issueDir.getAbsolutePath() + File.separator + (page + 1));
							if(file.exists()) {
								Bitmap bitmap = loadImage(file);
								if(bitmap != null) {
									canvas.drawBitmap(bitmap, IMAGE_WIDTH, 0, paint);
									bitmap.recycle();
								}
							}
							return bm;
						} else {
							File file = new File(issueDir.getAbsolutePath() + File.separator + page);
							if(file.exists()) {
								return loadImage(file);
							}
						}
					}
				} catch(Exception e) {
				} catch(OutOfMemoryError e) {
				}
				// Any failure, including running out of memory, yields null, and the view stays
				// empty.
				return null;
			}

			@Override
			public void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if(result != null) {
					photoView.setImageBitmap(result);
					// Fades the page in only when a bitmap was produced.
					photoView.startAnimation(AnimationUtils.loadAnimation(IssueActivity.this, android.R.anim.fade_in));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the reader only for a downloaded issue and only when Tools.isClickAllowed permits the
	 * click.
	 */
	public static void openIssue(Issue issue, Activity activity) {
		if(issue.isDownloaded() && Tools.isClickAllowed(activity)) {
			Intent intent = new Intent(activity, IssueActivity.class);
			intent.putExtra("iss", issue);
			activity.startActivity(intent);
		}
	}

	/**
	 * Receives a pager position; stores it back as a page index and shows a 1-based label.
	 */
	private void setPageNumber(int page) {
		if(landscapeMode) {
			if(page > 0) {
				issue.setPageIndex(page * 2 - 1);
			} else {
				issue.setPageIndex(page);
			}
			if(page == 0) {
				// Landscape labels: position 0 reads page 1; with 10 pages position 5 is the lone
				// last page and reads 10; other positions read a pair, e.g. position 1 reads 2 and
				// 3.
				pageTextView.setText(getString(R.string.issue_page, page + 1, issue.getPagesCount()));
			} else if(page == issue.getPagesCount() / 2 && issue.getPagesCount() % 2 == 0) {
				pageTextView.setText(getString(R.string.issue_page, page * 2, issue.getPagesCount()));
			} else {
				pageTextView.setText(getString(R.string.issue_page_double, page * 2, page * 2 + 1, issue.getPagesCount()));
			}
		} else {
			issue.setPageIndex(page);
			pageTextView.setText(getString(R.string.issue_page, page + 1, issue.getPagesCount()));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-reads the orientation and re-sets the adapter so the count and the page layout are
		// rebuilt for the new mode, with forcePage set first, as in onCreate.
		landscapeMode = cz.dornetix.tools.Tools.isOrientationLandscape(IssueActivity.this);
		int page = issue.getPageIndex();
		if(landscapeMode && page > 0) {
			page = (page + 1) / 2;
		}
		forcePage = page;
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(page, false);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setPageNumber(position);
		// Uses the stored page index rather than the position so the seek bar stays in page units
		// in both orientations.
		seekBar.setProgress(issue.getPageIndex());
		seekBar.setSecondaryProgress(issue.getPageIndex());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void hideBottomPanel() {
		// A hidden panel with no running animation slides up from below, becoming visible when the
		// slide starts; otherwise it slides down and is set GONE when the slide ends.
		if(bottomPanel.getVisibility() == View.GONE && bottomPanel.getAnimation() == null) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, bottomPanel.getHeight(), 0);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bottomPanel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomPanel.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			bottomPanel.startAnimation(anim);
		} else {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, bottomPanel.getHeight());
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomPanel.setVisibility(View.GONE);
					bottomPanel.clearAnimation();
				}
			});
			bottomPanel.startAnimation(anim);
		}
	}

	private void hideTopPanel() {
		// Same toggle as the bottom panel, mirrored to slide from above using a negative height.
		if(topPanel.getVisibility() == View.GONE && topPanel.getAnimation() == null) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, -topPanel.getHeight(), 0);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					topPanel.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					topPanel.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			topPanel.startAnimation(anim);
		} else {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -topPanel.getHeight());
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setDuration(250);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					topPanel.setVisibility(View.GONE);
					topPanel.clearAnimation();
				}
			});
			topPanel.startAnimation(anim);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		App.setCurrectActivity(IssueActivity.class.getName());
		Analytics.setScreenName("Issue", this);
		if(issue != null) {
			Gemius.sendScreenHit("Issue: " + issue.getDate(), this);
		}
		// fullscreen
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	public void onPause() {
		// Saves the current page index; issue is null when onCreate closed the screen early.
		if(issue != null) {
			App.getDataManager().saveIssueInfo(issue, this);
		}
		super.onPause();
	}

	/**
	 * Page files are gzip-compressed encoded images, decoded at full size in RGB_565; returns null
	 * on any exception or out-of-memory error.
	 */
	private Bitmap loadImage(final File file) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			options.inSampleSize = 1;
			GZIPInputStream is = new GZIPInputStream(new FileInputStream(file));
			Bitmap bitmap = BitmapFactory.decodeStream(is, new Rect(), options);
			is.close();
			return bitmap;
		} catch(Exception e) {
		} catch(OutOfMemoryError e) {
		}
		return null;
	}
}
