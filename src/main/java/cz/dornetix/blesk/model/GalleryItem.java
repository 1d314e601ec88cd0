/*
 * Holds one gallery entry: the thumbnail URL, the full photo URL and the caption text. All three
 * are final and set once, either by the constructor or from a Parcel. They travel through a Parcel
 * in the order thumbnail, photo, text.
 */
package cz.dornetix.blesk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model that represents a gallery item
 */
public class GalleryItem implements Parcelable {

    private final String photoUrl;
    private final String text;
    private final String thumbUrl;

    public GalleryItem(String thumbUrl, String photoUrl, String text) {
        this.thumbUrl = thumbUrl;
        this.photoUrl = photoUrl;
        this.text = text;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getText() {
        return text;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    //region Parcelable

    public static final Parcelable.Creator<GalleryItem> CREATOR
            = new Parcelable.Creator<GalleryItem>() {
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads back in this same order. Since all three values are strings,
     * swapping two writes would swap their values with no error.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(thumbUrl);
        out.writeString(photoUrl);
        out.writeString(text);
    }

    public GalleryItem(Parcel in) {
        thumbUrl = in.readString();
        photoUrl = in.readString();
        text = in.readString();
    }

    //endregion

}
