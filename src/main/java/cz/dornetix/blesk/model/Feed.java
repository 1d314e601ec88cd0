/*
 * Holds a live feed: its id, magazine, title, current page, its posts, and the commentators and
 * flags that posts point to by id. Feeds come from an Info parsed out of JSON, or from plain
 * values, through the from factories. Post.fromJson turns each JSON post into a Post, and
 * getCommentator and getFlag resolve a post's commentatorId and flag ids against the lists set on
 * the feed. getBodyForPost wraps one post's HTML in a styled page for a WebView. Only the basic
 * fields and each post's id, time and html pass through a Parcel.
 */
package cz.dornetix.blesk.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.webkit.WebView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.holder.FeedPostViewHolder;
import cz.dornetix.blesk.tools.DataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model that represents feed article data and its posts
 */
public class Feed implements Parcelable {

    private ArrayList<Commentator> commentators = new ArrayList<>();
    private ArrayList<Flag> flags = new ArrayList<>();
    /**
     * The page starts at 1 on every Feed made by the constructor, including those built by the
     * from factories.
     */
    private int page = 1;
    private ArrayList<Post> posts = new ArrayList<>();

    private final int id;
    private final int magazineId;
    private String title;

    /**
     * Private, so callers go through the from factories or the Parcel constructor.
     */
    private Feed(int id, int magazineId, String title) {
        this.id = id;
        this.magazineId = magazineId;
        this.title = title;
    }

    /**
     * Creates from minimal feed info to normal feed object
     *
     * @param info feed info with minimal data
     * @return Feed object with normal data
     */
    public static Feed from(Feed.Info info) {
        // The title is taken as given and may be null, unlike in the other factory.
        return new Feed(info.id, info.magazineId, info.title);
    }

    /**
     * Creates from minimal feed info to normal feed object
     *
     * @param feedId feed identifier
     * @param magazineId feed magazine identifier
     * @param title feed title
     * @return Feed object with normal data
     */
    public static Feed from(int feedId, int magazineId, String title) {
        // A null title becomes an empty string, so feeds made here never return null from
        // getTitle.
        return new Feed(feedId, magazineId, title == null ? "" : title);
    }

    /**
     * Creates post body HTML for WebView
     */
    public static String getBodyForPost(Post post, Context context) {
        // The post HTML first goes through DataManager.processHtmlTweets. Each colour comes from a
        // resource as a string that the CSS below prefixes with '#'.
        String text = DataManager.processHtmlTweets(post.html, context);
        String backgroundColor = DataManager.getColorString(R.color.feed_bg, context);
        String textColor = DataManager.getColorString(R.color.text_body, context);
        String highlightColor = DataManager.getColorString(R.color.text_red, context);
        // Tap highlight color with alpha 0x48 appended
        String tapColor = DataManager.getColorString(R.color.selector_web, context) + "48";
        // The style block sets the tap highlight, link, body text and page background colours. The
        // processed post HTML becomes the whole body.
        return "<html><head><style type=\"text/css\">"
                + "* {"
                + "-webkit-tap-highlight-color:#" + tapColor
                + "}"
                + "a {"
                + "color:#" + highlightColor
                + "}"
                + "body {"
                + "margin:0"
                + "}"
                + "body {"
                + "margin:0;"
                + "font-family:'sans-serif';"
                + "font-size:12pt;"
                + "line-height:160%;"
                + "word-wrap:break-word;"
                + "color:#" + textColor + ";"
                + "}"
                + "p {"
                + "margin-bottom:0em"
                + "}"
                + "html {"
                + "background-color:#" + backgroundColor
                + "}"
                + "</style></head>"
                + "<body>"
                + text
                + "</body></html>";
    }

    public Commentator getCommentator(int id) {
        // Linear search by id that returns the first match, or null when no commentator has that
        // id. For example, a post whose JSON had no "commentator" has commentatorId 0.
        for (Commentator commentator : commentators) {
            if (commentator.getId() == id) {
                return commentator;
            }
        }
        return null;
    }

    public ArrayList<Commentator> getCommentators() {
        return commentators;
    }

    public Flag getFlag(String id) {
        // Compares ids with equals and returns the first flag that matches, or null if none does.
        for (Flag flag : flags) {
            if (flag.getId().equals(id)) {
                return flag;
            }
        }
        return null;
    }

    public ArrayList<Flag> getFlags() {
        return flags;
    }

    public int getId() {
        return id;
    }

    public int getMagazineId() {
        return magazineId;
    }

    public int getPage() {
        return page;
    }

    public Post getPost(int index) {
        // An index at or past the end gives null instead of throwing, so with three posts
        // getPost(3) is null.
        return index < posts.size() ? posts.get(index) : null;
    }

    public int getPostCount() {
        return posts.size();
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return posts.size() == 0;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setCommentators(ArrayList<Commentator> commentators) {
        this.commentators = commentators;
    }

    public void setFlags(ArrayList<Flag> flags) {
        this.flags = flags;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    //region Parcelable

    public static final Parcelable.Creator<Feed> CREATOR
            = new Parcelable.Creator<Feed>() {
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, magazineId, title and page, then the post count followed by id, time and html for
     * each post. The Parcel constructor reads in exactly this order. Commentators, flags and the
     * other post fields are not written.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(magazineId);
        out.writeString(title);
        out.writeInt(page);

        out.writeInt(posts.size());
        for (Post p : posts) {
            out.writeInt(p.id);
            out.writeLong(p.time);
            out.writeString(p.html);
        }
    }

    public Feed(Parcel in) {
        id = in.readInt();
        magazineId = in.readInt();
        title = in.readString();
        page = in.readInt();

        // Each post is rebuilt with only id, time and html. updated, commentatorId, flags,
        // gallery, videos and the view fields keep their defaults, and commentators and flags keep
        // their empty initial lists.
        ArrayList<Post> posts = new ArrayList<>();
        Post p;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            p = new Post();
            p.id = in.readInt();
            p.time = in.readLong();
            p.html = in.readString();
            posts.add(p);
        }
        this.posts = posts;
    }

    //endregion

    /**
     * Commentator object tied to a post
     */
    public static class Commentator {

        private final int id;
        private final String name;
        private final String imageUrl;

        public Commentator(int id, String name, String imageUrl) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }

        /**
         * Returns null for a null object, or when "id", "name" or "icon" is missing or of the
         * wrong type, because the getters throw and the catch swallows the exception.
         */
        public static Commentator fromJson(JSONObject json) {
            if (json != null) {
                try {
                    int id = json.getInt("id");
                    String name = json.getString("name");
                    String url = json.getString("icon");
                    return new Commentator(id, name, url);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        public int getId() {
            return id;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Flag object with name and identifier
     */
    public static class Flag {

        private final String id;
        private final String name;

        public Flag(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Both "id" and "text" are required, and the JSON "text" value becomes the flag name. Null
         * input or a missing key gives null.
         */
        public static Flag fromJson(JSONObject json) {
            if (json != null) {
                try {
                    String id = json.getString("id");
                    String name = json.getString("text");
                    return new Flag(id, name);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Minimal object for feed
     */
    public static class Info {

        public final int id;
        public final int magazineId;
        public final String title;

        public Info(int id, int magazineId, String title) {
            this.id = id;
            this.magazineId = magazineId;
            this.title = title;
        }

        /**
         * "id" and "title" are required, while "magid" defaults to 1 when absent, so
         * {"id":5,"title":"X"} gives magazine 1.
         */
        public static Feed.Info fromJson(JSONObject json) {
            if (json != null) {
                try {
                    int id = json.getInt("id");
                    int magazineId = json.optInt("magid", 1);
                    String title = json.getString("title");
                    return new Feed.Info(id, magazineId, title);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

    }

    /**
     * Post object for a feed article
     */
    public static class Post {

        /**
         * HTML text of the post
         */
        public String html;
        public int id;
        /**
         * Post time in milliseconds
         */
        public long time;
        /**
         * Post update time in milliseconds
         */
        public long updated;
        /**
         * Neither fromJson nor the Parcel code sets this field, so it stays null until other code
         * assigns it.
         */
        public WebView webView;
        /**
         * Loaded state of the post
         */
        public boolean isLoaded = false;
        /**
         * Related gallery from post data
         */
        public PhotoGallery gallery;
        public ArrayList<Video> videos;
        /**
         * Flags identifiers related to this post
         */
        public String[] flags;
        /**
         * Related commentator identifier
         */
        public int commentatorId;
        /**
         * Weak reference to be able remove reference from view
         */
        public WeakReference<FeedPostViewHolder> viewHolderRef;

        /**
         * Builds a post from one JSON object. Any exception along the way, such as a missing "id",
         * "html" or "time", discards the partly built post and returns null, and a null object
         * also returns null. feedTitle is used only to name the gallery.
         */
        public static Post fromJson(JSONObject json, String feedTitle) {

            Post post = null;
            if (json != null) {

                try {

                    post = new Post();
                    post.id = json.getInt("id");
                    post.html = json.getString("html");
                    // The JSON times are in seconds, and multiplying by DateUtils.SECOND_IN_MILLIS
                    // (1000) gives milliseconds, so 1700 becomes 1700000. A missing "updated"
                    // gives 0, and a missing "commentator" leaves commentatorId at 0.
                    post.time = json.getLong("time") * DateUtils.SECOND_IN_MILLIS;
                    post.updated = json.optLong("updated") * DateUtils.SECOND_IN_MILLIS;
                    post.commentatorId = json.optInt("commentator");

                    // Flags
                    JSONArray jFlags = json.optJSONArray("flag");
                    if (jFlags != null) {
                        // Each entry is read as a string into an array of the same length. Without
                        // a "flag" array, flags stays null, which hasFlag treats as having no
                        // flags.
                        String[] flags = new String[jFlags.length()];
                        for (int k = 0; k < jFlags.length(); k++) {
                            flags[k] = jFlags.getString(k);
                        }
                        post.flags = flags;
                    }

                    // Gallery
                    JSONArray jImages = json.optJSONArray("image");
                    if (jImages != null) {
                        // The gallery name combines the feed title and post id: feed "Live" and
                        // post 12 give "Online: Live, Post: 12". The item count passed in is the
                        // length of the image array.
                        PhotoGallery gallery = new PhotoGallery(
                                PhotoGallery.ID_FEED_GALLERY,
                                "Online: " + feedTitle + ", Post: " + post.id,
                                jImages.length(),
                                0
                        );
                        gallery.addItemsFromJson(jImages);
                        post.gallery = gallery;
                    }

                    // Videos
                    JSONArray jVideos = json.optJSONArray("video");
                    if (jVideos != null) {
                        // Video.fromJson returns null for entries it cannot parse, and those are
                        // skipped. So videos may be shorter than the JSON array, or empty but
                        // non-null.
                        ArrayList<Video> videos = new ArrayList<>();
                        for (int k = 0; k < jVideos.length(); k++) {
                            Video video = Video.fromJson(jVideos.getJSONObject(k));
                            if (video != null) {
                                videos.add(video);
                            }
                        }
                        post.videos = videos;
                    }

                } catch (Exception e) {
                    return null;
                }

            }

            return post;
        }

        /**
         * Looks for an exact, case-sensitive match among the post's flag ids. A post with no flags
         * array has no flags.
         */
        private boolean hasFlag(String flag) {
            if (flags != null) {
                for (String f : flags) {
                    if (f.equals(flag)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isCzech() {
            return hasFlag("cz");
        }

        public boolean isImportant() {
            return hasFlag("important");
        }

    }

}
