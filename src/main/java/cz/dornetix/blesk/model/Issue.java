/*
 * Describes one downloadable issue with its date, number, thumbnail, page position and download
 * state, and can be passed between Android components as a Parcelable. Download progress is stored
 * on the issue and pushed, on the main thread, to a circular progress bar bound with
 * setProgressBar. IssueComparator orders issues by time, newest first.
 */
package cz.dornetix.blesk.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dornetix.blesk.ui.CirclePercentProgressbar;

import java.lang.ref.WeakReference;
import java.util.Comparator;

public class Issue implements Parcelable {

	private final String id;
	private String date;
	private String number;
	private String year;
	private String thumbUrl;
	private int pagesCount;
	private int pageIndex;
	private long time;
	private long dataSize;
	private boolean downloaded;
	private boolean downloading;
	private int progress;
	/**
	 * Held weakly so an issue does not keep the view alive; the bar is also tagged with the issue
	 * id so that a reused view can be recognized.
	 */
	private WeakReference<CirclePercentProgressbar> progressBarRef;
	public static final int DATA_VERSION = 1;

	public static final int SMALL_IMAGE_WIDTH = 300;
	public static final int SMALL_IMAGE_HEIGHT = 434;
	
	public long getDataSize() {
		return dataSize;
	}
	
	public String getDate() {
		return date;
	}

	public String getId() {
		return id;
	}
	
	public String getNumber() {
		return number;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPagesCount() {
		return pagesCount;
	}

	public int getProgress() {
		return progress;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}
	
	public long getTime() {
		return time;
	}
	
	public String getYear() {
		return year;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	}
	
	/**
	 * Always stores the value, but updates the bar only when the bar still exists and its tag
	 * equals this issue's id. This skips a bar that has since been retagged for another issue. The
	 * update is posted to the main looper, so this may be called from a background thread and the
	 * bar changes later.
	 */
	public void setProgress(final int progress, boolean animated) {
		this.progress = progress;
		if (progressBarRef != null) {
			CirclePercentProgressbar progressbar = progressBarRef.get();
			if (progressbar != null) {
				if (progressbar.getTag() != null) {
					String tag = (String) progressbar.getTag();
					if (this.id.equals(tag)) {
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(() -> progressbar.setProgress(progress, animated));
					}
				}
			}
		}
	}
	
	/**
	 * Tags the bar with this id and replaces any bar bound earlier; the argument must not be null.
	 */
	public void setProgressBar(CirclePercentProgressbar progressBar) {
		progressBar.setTag(this.getId());
		this.progressBarRef = new WeakReference<>(progressBar);
	}
	
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(date);
		out.writeString(number);
		out.writeString(year);
		out.writeString(thumbUrl);
		out.writeLong(time);
		out.writeByte((byte) (downloaded ? 1 : 0));
		out.writeLong(dataSize);
		out.writeInt(pagesCount);
		out.writeInt(pageIndex);
	}
	
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}
		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};

	private Issue(Parcel in) {
		this.id = in.readString();
		this.date = in.readString();
		this.number = in.readString();
		this.year = in.readString();
		this.thumbUrl = in.readString();
		this.time = in.readLong();
		this.downloaded = in.readByte() != 0;
		this.dataSize = in.readLong();
		this.pagesCount = in.readInt();
		this.pageIndex = in.readInt();
	}
	
	public Issue(String id) {
		this.id = id;
	}
	
	public Issue(String id, String date, String number, String year, String thumbUrl, long time) {
		this.id = id;
		this.date = date;
		this.number = number;
		this.year = year;
		this.thumbUrl = thumbUrl;
		this.time = time;
	}
	
	/**
	 * Compares time in reverse: an issue with time 200 sorts before one with time 100, and equal
	 * times give 0.
	 */
	public static class IssueComparator implements Comparator<Issue> {

		@Override
		public int compare(Issue e1, Issue e2) {
			if (e1.time < e2.time) {
				return 1;
			} else if (e1.time > e2.time) {
				return -1;
			} else {
				return 0;
			}
		}	
		
	}

	

}
