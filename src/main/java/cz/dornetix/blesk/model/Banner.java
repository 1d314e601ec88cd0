/*
 * Holds one banner's image size, image URL and click target, built either from a JSON object by
 * fromJson or rebuilt from a Parcel. All four fields are final, so a Banner never changes after
 * construction. The Parcelable methods write and read the fields in one fixed order.
 */
package cz.dornetix.blesk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Banner implements Parcelable {

    private final String clickUrl;
    private final int imageHeight;
    private final String imageUrl;
    private final int imageWidth;

    public Banner(int imageWidth, int imageHeight, String imageUrl, String clickUrl) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    /**
     * Parse banner data from JSON
     *
     * @param json JSON object with banner data
     * @return Parsed banner or null if JSON failed to parse
     */
    public static Banner fromJson(JSONObject json) {
        // getString throws when "img" or "url" is missing, and the catch turns that into a null
        // return. optInt gives 0 for a missing or non-numeric size instead of throwing.
        try {
            String imageUrl = json.getString("img");
            String clickUrl = json.getString("url");
            int width = json.optInt("w");
            int height = json.optInt("h");
            // A zero in either dimension replaces both, so {"w":300} with no "h" yields 640 by 259
            // even though a width was given.
            if (width == 0 || height == 0) {
                width = 640;
                height = 259;
            }
            return new Banner(width, height, imageUrl, clickUrl);
        } catch (Exception e) {
            return null;
        }
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    //region Parcelable

    public static final Parcelable.Creator<Banner> CREATOR
            = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The order here, two ints then two strings, must match the Parcel constructor exactly, since
     * Parcel data carries no field names.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
        out.writeString(imageUrl);
        out.writeString(clickUrl);
    }

    public Banner(Parcel in) {
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        imageUrl = in.readString();
        clickUrl = in.readString();
    }

    //endregion

}
