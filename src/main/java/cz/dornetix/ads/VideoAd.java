/*
 * Holds one video ad: the video and click-through URLs, the title, the impression URLs, the
 * duration, the skip offset, and the tracking URLs for playback progress, close, skip and click.
 * Setters fill every field. As a Parcelable it can be passed through a Parcel and rebuilt by
 * CREATOR.
 */
package cz.dornetix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoAd implements Parcelable {
    private String videoUrl;
    private String clickUrl;
    private String title;
    /**
     * Impression URLs in the order they were added. getImpressions returns this same list, so
     * changes made through it change the ad.
     */
    private ArrayList<String> impressions = new ArrayList<>();
    private long duration;
    /**
     * This default applies unless setSkipOffset or a parcel sets another value.
     */
    private long skipOffset = 7000;

    private String eventStart;
    private String eventFirstQuartile;
    private String eventMidpoint;
    private String eventThirdQuartile;
    private String eventComplete;

    private String eventClose;
    private String eventSkip;
    private String eventClick;

    public VideoAd() {
    }

    /**
     * Duplicates and nulls are kept as given; nothing is checked.
     */
    public void addImpressionUrl(String url) {
        impressions.add(url);
    }

    public String getClickEvent() {
        return eventClick;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCloseEvent() {
        return eventClose;
    }

    public String getCompleteEvent() {
        return eventComplete;
    }

    public long getDuration() {
        return duration;
    }

    public String getFirstQuartileEvent() {
        return eventFirstQuartile;
    }

    public ArrayList<String> getImpressions() {
        return impressions;
    }

    public String getMidpointEvent() {
        return eventMidpoint;
    }

    public String getSkipEvent() {
        return eventSkip;
    }

    public long getSkipOffset() {
        return skipOffset;
    }

    public String getStartEvent() {
        return eventStart;
    }

    public String getThirdQuartileEvent() {
        return eventThirdQuartile;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setClickEvent(String url) {
        eventClick = url;
    }

    public void setClickUrl(String url) {
        clickUrl = url;
    }

    public void setCloseEvent(String url) {
        eventClose = url;
    }

    public void setCompleteEvent(String url) {
        eventComplete = url;
    }

    public void setDuration(long value) {
        duration = value;
    }

    public void setFirstQuartileEvent(String url) {
        eventFirstQuartile = url;
    }

    public void setMidpointEvent(String url) {
        eventMidpoint = url;
    }

    public void setSkipEvent(String url) {
        eventSkip = url;
    }

    public void setSkipOffset(long value) {
        skipOffset = value;
    }

    public void setStartEvent(String url) {
        eventStart = url;
    }

    public void setThirdQuartileEvent(String url) {
        eventThirdQuartile = url;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor exactly: eleven strings, then the two longs,
     * then the impression list. Reordering either side shifts and corrupts every value after the
     * change.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(videoUrl);
        out.writeString(clickUrl);
        out.writeString(eventStart);
        out.writeString(eventFirstQuartile);
        out.writeString(eventMidpoint);
        out.writeString(eventThirdQuartile);
        out.writeString(eventComplete);
        out.writeString(eventClose);
        out.writeString(eventSkip);
        out.writeString(eventClick);
        out.writeLong(duration);
        out.writeLong(skipOffset);
        out.writeStringList(impressions);
    }

    /**
     * Android uses this to rebuild a VideoAd from a parcel through the reading constructor below.
     */
    public static final Parcelable.Creator<VideoAd> CREATOR
            = new Parcelable.Creator<VideoAd>() {
        public VideoAd createFromParcel(Parcel in) {
            return new VideoAd(in);
        }

        public VideoAd[] newArray(int size) {
            return new VideoAd[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them. The list read here replaces the
     * empty default impression list.
     */
    public VideoAd(Parcel in) {
        title = in.readString();
        videoUrl = in.readString();
        clickUrl = in.readString();
        eventStart = in.readString();
        eventFirstQuartile = in.readString();
        eventMidpoint = in.readString();
        eventThirdQuartile = in.readString();
        eventComplete = in.readString();
        eventClose = in.readString();
        eventSkip = in.readString();
        eventClick = in.readString();
        duration = in.readLong();
        skipOffset = in.readLong();
        impressions = in.createStringArrayList();
    }
}
