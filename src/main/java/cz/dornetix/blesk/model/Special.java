/*
 * Builds one home-page special from its JSON object. Every part is optional: a missing banner,
 * menu, feed, live stream or gallery stays null, and the articles list stays empty. The colour
 * falls back to red. The getters return the stored objects themselves, so a caller's change to the
 * articles list or the menu array changes the special.
 */
package cz.dornetix.blesk.model;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A special section of the home page: its colour, a banner, a menu, its articles, and a live
 * feed, live stream or photo gallery.
 *
 * JSON (the keys are the fields' names): {"color": "RRGGBB", "banner": {"imageUrl", "clickUrl"},
 * "menuItems": [{"title", "url"}], "articles": [article...], "feed": {"title", "feedId",
 * "articleId", "magazineId"}, "liveStream": {"title", "articleId", "magazineId"},
 * "gallery": {photo gallery, with "title"}}.
 */
public class Special {
	/**
	 * Stays red when "color" is missing or is not a hex number.
	 */
	private int color = Color.RED;
	private Banner banner;
	private MenuItem[] menuItems;
	private final ArrayList<Article> articles = new ArrayList<>();
	private Feed feed;
	private LiveStream liveStream;
	private PhotoGallery gallery;

	public static class Banner {
		public String imageUrl;
		public String clickUrl;
	}

	/**
	 * Equality compares title and url through String.valueOf, so a null field is treated like the
	 * text "null"; hashCode uses the same values, so the two agree.
	 */
	public static class MenuItem {
		public String title;
		public String url;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MenuItem)) {
				return false;
			}
			MenuItem other = (MenuItem) o;
			return String.valueOf(title).equals(String.valueOf(other.title)) && String.valueOf(url).equals(String.valueOf(other.url));
		}

		@Override
		public int hashCode() {
			return String.valueOf(title).hashCode() * 31 + String.valueOf(url).hashCode();
		}
	}

	public static class Feed {
		public String title;
		public int feedId;
		public int articleId;
		public int magazineId;
	}

	public static class LiveStream {
		public String title;
		public int articleId;
		public int magazineId;
	}

	/** Null for a missing object. */
	public static Special fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		Special special = new Special();
		try {
			// Parses hex and forces full alpha: "00FF00" gives 0xFF00FF00. A missing key yields
			// "", and a leading "#" is not valid hex; both throw and keep red.
			special.color = (int) (0xff000000L | Long.parseLong(json.optString("color"), 16));
		} catch (NumberFormatException ignored) {
			// keeps red
		}
		JSONObject jBanner = json.optJSONObject("banner");
		if (jBanner != null) {
			special.banner = new Banner();
			special.banner.imageUrl = jBanner.optString("imageUrl");
			special.banner.clickUrl = jBanner.optString("clickUrl");
		}
		JSONArray jMenu = json.optJSONArray("menuItems");
		if (jMenu != null) {
			// Sized to the JSON array. An entry that is not an object still becomes an item with
			// an empty title and url, so the positions match the JSON.
			special.menuItems = new MenuItem[jMenu.length()];
			for (int i = 0; i < jMenu.length(); i++) {
				JSONObject jItem = jMenu.optJSONObject(i);
				MenuItem item = new MenuItem();
				item.title = jItem != null ? jItem.optString("title") : "";
				item.url = jItem != null ? jItem.optString("url") : "";
				special.menuItems[i] = item;
			}
		}
		JSONArray jArticles = json.optJSONArray("articles");
		if (jArticles != null) {
			for (int i = 0; i < jArticles.length(); i++) {
				// Entries for which Article.fromJson returns null are left out, so the list can be
				// shorter than the JSON array.
				Article article = Article.fromJson(jArticles.optJSONObject(i));
				if (article != null) {
					special.articles.add(article);
				}
			}
		}
		JSONObject jFeed = json.optJSONObject("feed");
		if (jFeed != null) {
			special.feed = new Feed();
			special.feed.title = jFeed.optString("title");
			special.feed.feedId = jFeed.optInt("feedId");
			special.feed.articleId = jFeed.optInt("articleId");
			// A missing magazine id defaults to 1; a missing feed or article id becomes 0.
			special.feed.magazineId = jFeed.optInt("magazineId", 1);
		}
		JSONObject jStream = json.optJSONObject("liveStream");
		if (jStream != null) {
			special.liveStream = new LiveStream();
			special.liveStream.title = jStream.optString("title");
			special.liveStream.articleId = jStream.optInt("articleId");
			// As in the feed, a missing magazine id defaults to 1.
			special.liveStream.magazineId = jStream.optInt("magazineId", 1);
		}
		JSONObject jGallery = json.optJSONObject("gallery");
		if (jGallery != null) {
			// The gallery's title is read from its own object and passed to PhotoGallery.fromJson
			// separately.
			special.gallery = PhotoGallery.fromJson(jGallery, jGallery.optString("title"));
		}
		return special;
	}

	public int getColor() {
		return color;
	}

	public Banner getBanner() {
		return banner;
	}

	public MenuItem[] getMenuItems() {
		return menuItems;
	}

	public ArrayList<Article> getArticles() {
		return articles;
	}

	public Feed getFeed() {
		return feed;
	}

	public LiveStream getLiveStream() {
		return liveStream;
	}

	public PhotoGallery getGallery() {
		return gallery;
	}
}
