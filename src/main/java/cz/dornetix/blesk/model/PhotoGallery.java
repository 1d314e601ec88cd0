/*
 * Holds a photo gallery: its id, title, expected photo count, a lock value and an ordered list of
 * gallery items. It can be built from JSON with fromJson, refilled in place with initFromJson,
 * filled item by item, and sent through a Parcel.
 */
package cz.dornetix.blesk.model;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dornetix.blesk.tools.DataManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery implements Parcelable {

	public static int ID_FEED_GALLERY = -1;
	
	private final int id;
	private final String title;
	private final ArrayList<GalleryItem> items;
	private int photoLock;
	private int photosCount;
	
	/**
	 * Requires id, photos and an items array; any missing key or bad item makes this return null
	 * instead of a partial gallery. The title comes from the caller, not the JSON, and lock
	 * defaults to 0.
	 */
	public static PhotoGallery fromJson(JSONObject jObject, String title) {
		if (jObject != null) {
			try {
				int id = jObject.getInt("id");
				int photos = jObject.getInt("photos");
				int lock = jObject.optInt("lock");
				PhotoGallery result = new PhotoGallery(id, title, photos, lock);
				result.addItemsFromJson(jObject.getJSONArray("items"));
				return result;
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public void addItem(String urlThumb, String urlImage, String title) {
		addItem(new GalleryItem(urlThumb, urlImage, title));
	}
	
	/**
	 * Missing thumb, img or text keys become empty strings through optString. A non-object entry
	 * throws and stops the loop after the earlier items were added. A null array adds nothing and
	 * returns 0.
	 */
	public int addItemsFromJson(JSONArray array) throws JSONException {
		int count = 0;
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				addItem(object.optString("thumb"), object.optString("img"), object.optString("text"));
				count++;
			}
		}
		return  count;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Returns null for any position outside 0 to size minus 1 instead of throwing.
	 */
	public GalleryItem getItem(int pos) {
		if ((pos >= 0) && (pos < items.size())) {
			return items.get(pos);
		} else {
			return null;
		}
	}
	
	public ArrayList<GalleryItem> getItems() {
		return items;
	}

	/**
	 * Counts the items loaded, which can differ from getPhotosCount, the count given in the JSON.
	 */
	public int getItemsCount() {
		return items.size();
	}

	public int getPhotoLock() {
		return photoLock;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Returns RESULT_OK or RESULT_PARSE_ERROR. Items are cleared before the "items" array is read, so a missing array
	 * leaves the gallery empty.
	 */
	public int initFromJson(JSONObject jObject) {
		try {
			// Id and title are not changed; a missing photos or lock key resets that value to 0.
			this.photosCount = jObject.optInt("photos");
			this.photoLock = jObject.optInt("lock");
			items.clear();
			addItemsFromJson(jObject.getJSONArray("items"));
			return DataManager.RESULT_OK;
		} catch (Exception e) {
			return DataManager.RESULT_PARSE_ERROR;
		}
	}
	
	/**
	 * Any positive lock value counts as locked.
	 */
	public boolean isLocked() {
		return (photoLock > 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.title);
		out.writeInt(this.photosCount);
		out.writeInt(this.photoLock);
		out.writeTypedList(this.items);
	}
	
	public static final Creator<PhotoGallery> CREATOR = new Creator<PhotoGallery>() {
		@Override
		public PhotoGallery createFromParcel(Parcel in) {
			return new PhotoGallery(in);
		}
		@Override
		public PhotoGallery[] newArray(int size) {
			return new PhotoGallery[size];
		}
	};

	public PhotoGallery(int id, String title, int photos, int lock) {
		this.items = new ArrayList<>();
		this.id = id;
		this.title = title;
		this.photosCount = photos;
		this.photoLock = lock;
	}

	public void addItem(GalleryItem item) {
		items.add(item);
	}

	private PhotoGallery(Parcel in) {
		this.items = new ArrayList<>();
		this.id = in.readInt();
		this.title = in.readString();
		this.photosCount = in.readInt();
		this.photoLock = in.readInt();
		in.readTypedList(this.items, GalleryItem.CREATOR);
	}

}
