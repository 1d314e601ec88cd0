/*
 * Holds one news article: its list metadata, its loaded content (body, photo gallery, videos,
 * related and linked articles, tags, feed info) and display hints such as layout and category
 * color. Instances come from a server JSON object via fromJson, from a gzip-compressed binary
 * cache file via readFromFile, or from a Parcel. fromJson and the parcel carry only metadata,
 * while the cache file also carries the full content. writeToFile always writes format version 7.
 * readFromFile reads versions 3 and up field by field, gating newer fields on the version byte,
 * and hands older files to readFromFileOld. Reader and writer must keep exactly the same field
 * order, because the file has no field names or markers.
 */
package cz.dornetix.blesk.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.Tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class Article implements Parcelable {

    /**
     * Bits of flag, which can be combined, so a flag of 5 means photo plus premium. The cache file
     * stores flag as an unsigned 16-bit value.
     */
    private static final int FLAG_PHOTO = 1;
    private static final int FLAG_VIDEO = 2;
    private static final int FLAG_PREMIUM = 4;
    private static final int FLAG_FEED = 8;

    /**
     * Layout codes kept in layout; fromJson takes the value from the "layout" key as given and
     * falls back to LAYOUT_NORMAL when the key is absent.
     */
    public static final int LAYOUT_NORMAL = 0;
    public static final int LAYOUT_LARGE = 1;
    public static final int LAYOUT_DOUBLE = 2;
    public static final int LAYOUT_LARGE_NO_TITLE = 3;
    public static final int LAYOUT_DOUBLE_RECTANGLE = 4;

    /**
     * Set once by each constructor. fromJson yields 0 when the key is absent, and getArticle
     * treats 0 as matching nothing.
     */
    private final int id;

    private int magazineId;

    private String title;

    private String perex;

    private String artImageUrl;
    private String imageUrl;

    private String categoryName;
    /**
     * Color.RED doubles as a marker for a color not yet themed, which getCategoryColorThemed swaps
     * for the app's primary color.
     */
    private int categoryColor;

    private int flag;

    private int photosCount;

    /**
     * All three are milliseconds since the epoch. fromJson converts them from seconds, and
     * getDateString treats a time of 0 as no date.
     */
    private long time;
    private long lastEditTime;
    private long updateTime;

    /**
     * Set only by fromJson and carried in the parcel; the cache file does not store it.
     */
    private String link;

    private String author;
    private String body;

    private PhotoGallery gallery;
    private ArrayList<Video> videos;

    /**
     * Matched against Video ids in videos by getTopVideo; 0 or below means no top video.
     */
    private int topVideoId;
    private String topVideoUrl;

    private ArrayList<Article> relatedArticles;
    private ArrayList<Article> linkedArticles;

    private ArrayList<Tag> tags;

    private Feed.Info feedInfo;

    /**
     * Stored in neither the cache file nor the parcel, so only fromJson and setLayout give it a
     * value other than LAYOUT_NORMAL.
     */
    private int layout = LAYOUT_NORMAL;

    /**
     * Runtime state carried through the Parcel but not written to the cache file.
     */
    private boolean premiumData = false;
    private boolean bodyReady = false;

    /**
     * Starts with empty strings for the category and both image URLs and with the Color.RED
     * marker. Title, perex, link and the times stay null or zero until set.
     */
    public Article(int id, int magId) {
        this.id = id;
        magazineId = magId;
        categoryName = "";
        categoryColor = Color.RED;
        imageUrl = "";
        artImageUrl = "";
    }

    /**
     * Called only by fromJson. artImageUrl is left null here, whereas the public constructor sets
     * it to an empty string.
     */
    private Article(int id, String title, String perex, String imageUrl,
                    String categoryName, int categoryColor, int magazineId,
                    int photosCount, int flag, long time, long lastEditTime, long updateTime,
                    String link, int layoutId) {

        this.id = id;
        this.title = title;
        this.perex = perex;

        this.imageUrl = imageUrl;

        this.categoryName = categoryName;
        this.categoryColor = categoryColor;

        this.magazineId = magazineId;
        this.photosCount = photosCount;
        this.flag = flag;

        this.time = time;
        this.lastEditTime = lastEditTime;
        this.updateTime = updateTime;

        this.link = link;

        this.layout = layoutId;
    }

    /**
     * Uses magazine 1 when the JSON has no "magid" key.
     */
    public static Article fromJson(JSONObject json) {
        return fromJson(json, 1);
    }

    /**
     * Returns null for null input, for any exception while reading, and for premium articles of
     * magazine 2. Otherwise every missing key falls back to its optX default: an empty string or
     * 0.
     */
    public static Article fromJson(JSONObject json, int defaultMagazineId) {
        if (json == null) {
            return null;
        }

        try {
            int id = json.optInt("id", 0);

            String title = json.optString("title");
            String perex = json.optString("perex");
            // Server times are in seconds; multiplying by 1000L in long arithmetic gives
            // milliseconds, so a "date" of 60 becomes 60000.
            long date = json.optLong("date") * 1000L;
            long lastEditTime = json.optLong("lastdate") * 1000L;
            long updateTime = json.optLong("updated") * 1000L;

            String catname = json.optString("catname");
            int photos = json.optInt("photos");

            int flag = json.optInt("flag");
            String link = json.optString("link");

            String catcolor = json.optString("catcolor");
            int intColor = Tools.parseColorString(catcolor, R.color.red);

            int magid = json.optInt("magid", defaultMagazineId);

            int layout = json.optInt("layout", LAYOUT_NORMAL);

            String imgUrl = json.optString("img");
            // On small devices a present "img_s" key replaces the "img" URL; has() is checked
            // first, so getString is not reached for a missing key.
            if (App.isSmallDevice() && json.has("img_s")) {
                imgUrl = json.getString("img_s");
            }

            // A missing or zero date becomes the current time, and a missing edit time copies the
            // date. An article fresh from fromJson therefore has a nonzero time, and getDateString
            // does not return null for it.
            if (date == 0) {
                date = System.currentTimeMillis();
            }
            if (lastEditTime == 0) {
                lastEditTime = date;
            }

            // Premium items of magazine 2 are dropped: flag 12 (feed plus premium) with magid 2
            // gives null. The same flag with magid 1 gives an article whose isPremium is true.
            if ((magid == 2) && ((flag & FLAG_PREMIUM) != 0)) {
                return null;
            }

            return new Article(id, title, perex, imgUrl, catname, intColor, magid,
                        photos, flag, date, lastEditTime, updateTime, link, layout);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Body, gallery, videos, related
     * and linked lists, tags, feed info, top video and layout are not parcelled, so they come back
     * null or zero.
     */
    public Article(Parcel in) {
        id = in.readInt();
        title = in.readString();
        perex = in.readString();
        imageUrl = in.readString();
        artImageUrl = in.readString();
        categoryName = in.readString();
        categoryColor = in.readInt();
        magazineId = in.readInt();
        flag = in.readInt();
        photosCount = in.readInt();
        time = in.readLong();
        lastEditTime = in.readLong();
        updateTime = in.readLong();
        link = in.readString();
        author = in.readString();
        premiumData = in.readByte() == 1;
        bodyReady = in.readByte() == 1;
    }

    /**
     * Fills an existing article from a cache file and returns false on any exception, including
     * truncated data. Fields read before the failure stay set on art.
     */
    public static boolean readFromFile(final Article art, final File file) {
        try {
            GZIPInputStream gis = new GZIPInputStream(new FileInputStream(file));
            DataInputStream dis = new DataInputStream(gis);

            // The first byte is the format version. Versions below 3 use a different field order,
            // so these streams are closed and readFromFileOld reopens the file from the start.
            int ver = dis.readUnsignedByte();

            if (ver < 3) {
                dis.close();
                gis.close();
                return readFromFileOld(art, file);
            }

            String title = dis.readUTF();
            art.setTitle(title);

            String perex = dis.readUTF();
            art.setPerex(perex);

            String imgUrl = dis.readUTF();
            art.setImageUrl(imgUrl);

            String artImgUrl = dis.readUTF();
            art.setArtImageUrl(artImgUrl);

            String catName = dis.readUTF();
            art.setCategoryName(catName);
            int catColor = dis.readInt();
            art.setCategoryColor(catColor);

            // Read as unsigned 16-bit values to match writeShort, so values from 0 to 65535
            // round-trip.
            int magazineId = dis.readUnsignedShort();
            art.setMagazineId(magazineId);
            int flag = dis.readUnsignedShort();
            art.setFlag(flag);
            art.setTime(dis.readLong());
            art.setLastEditTime(dis.readLong());
            // Each gate matches the version that added the field: update time from 4, tags from 5,
            // top video URL from 6 and feed info from 7. An older file leaves those fields at
            // whatever art already held.
            if (ver > 3) {
                art.setUpdateTime(dis.readLong());
            }
            art.setAuthor(dis.readUTF());
            int topVideoId = dis.readInt();
            art.setTopVideoId(topVideoId);

            if (ver > 5) {
                String topVideoUrl = dis.readUTF();
                art.setTopVideoUrl(topVideoUrl);
            }

            // The body is a 4-byte byte length followed by that many bytes decoded as UTF-8. A
            // length of 0 gives an empty string, not null.
            int bodySize = dis.readInt();
            byte[] arr = new byte[bodySize];
            dis.readFully(arr);
            String body = new String(arr, StandardCharsets.UTF_8);

            art.setBody(body);

            // A presence byte of 0 means no gallery. Otherwise the id, total photo count, lock
            // value and a 16-bit item count follow.
            int hasPhotoGalery = dis.readByte();
            if (hasPhotoGalery > 0) {
                int galId = dis.readInt();
                int galPhotosCount = dis.readUnsignedShort();
                int photoLock = dis.readUnsignedShort();

                PhotoGallery gal = new PhotoGallery(galId, art.getTitle(), galPhotosCount, photoLock);
                int items = dis.readUnsignedShort();
                for (int i = 0; i < items; i++) {
                    String photo = dis.readUTF();
                    String thumb = dis.readUTF();
                    String galTitle = dis.readUTF();

                    // addItem takes the thumbnail first, while the file stores the full photo URL
                    // first.
                    gal.addItem(thumb, photo, galTitle);
                }
                art.setPhotoGalery(gal);
            }

            // This byte is both the presence flag and the count. Video.readFromFile consumes each
            // record, and a null result is not added, so the list can be shorter than the count.
            int hasVideoGal = dis.readByte();
            if (hasVideoGal > 0) {
                ArrayList<Video> videos = new ArrayList<>();
                for (int i = 0; i < hasVideoGal; i++) {
                    Video video = Video.readFromFile(dis);
                    if (video != null) {
                        videos.add(video);
                    }
                }
                art.setVideos(videos);
            }

            // Related and linked lists share the short record layout of readRelatedArticle. Each
            // count is an unsigned byte, so a list holds 0 to 255 entries.
            int relArticles = dis.readUnsignedByte();
            if (relArticles > 0) {
                ArrayList<Article> related = new ArrayList<>();

                for (int i = 0; i < relArticles; i++) {
                    Article relArt = readRelatedArticle(dis, ver);
                    related.add(relArt);
                }
                art.setRelatedArticles(related);
            }

            int linkArticles = dis.readUnsignedByte();
            if (linkArticles > 0) {
                ArrayList<Article> linked = new ArrayList<>();

                for (int i = 0; i < linkArticles; i++) {
                    Article linkArt = readRelatedArticle(dis, ver);
                    linked.add(linkArt);
                }
                art.setLinkedArticles(linked);
            }

            // Each tag is stored as a title string followed by a URL string.
            if (ver >= 5) {
                int tagsCount = dis.readUnsignedByte();
                if (tagsCount > 0) {
                    ArrayList<Tag> tags = new ArrayList<>();

                    for (int i = 0; i < tagsCount; i++) {
                        String title1 = dis.readUTF();
                        String url = dis.readUTF();
                        Tag tag = new Tag(title1, url);
                        tags.add(tag);
                    }
                    art.setTags(tags);
                }
            }

            // A feed id of 0 or below means no feed info, and no further feed fields follow.
            if (ver >= 7) {
                int feedId = dis.readInt();
                if (feedId > 0) {
                    int magId = dis.readUnsignedShort();
                    String title1 = dis.readUTF();

                    Feed.Info info = new Feed.Info(feedId, magId, title1);
                    art.setFeedInfo(info);
                }
            }

            dis.close();
            gis.close();

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Reads the pre-3 layout: author before category, top video and gallery ids as strings, and
     * the body before the image URLs. Two string fields are read and discarded. The gallery's
     * photo count comes from art's current photosCount, because this format does not store it, and
     * its lock is 0.
     */
    @Deprecated
    private static boolean readFromFileOld(Article art, File file) {
        try {
            GZIPInputStream gis = new GZIPInputStream(new FileInputStream(file));
            DataInputStream dis = new DataInputStream(gis);

            int ver = dis.readUnsignedByte();

            String title = dis.readUTF();
            art.setTitle(title);

            // skipped field
            dis.readUTF();

            String perex = dis.readUTF();
            art.setPerex(perex);

            // skipped field
            dis.readUTF();

            art.setAuthor(dis.readUTF());

            String catName = dis.readUTF();
            art.setCategoryName(catName);

            int catColor = dis.readInt();
            art.setCategoryColor(catColor);

            // The top video id string is stored only from version 2 on.
            if (ver >= 2) {
                try {
                    art.setTopVideoId(Integer.decode(dis.readUTF()));
                } catch (Exception e) {
                    // keep the current top video id when the stored one is unreadable
                }
            }

            int bodySize = dis.readInt();

            byte[] arr = new byte[bodySize];
            dis.readFully(arr);
            String body = new String(arr, StandardCharsets.UTF_8);

            art.setBody(body);

            String imgUrl1 = dis.readUTF();
            art.setImageUrl(imgUrl1);

            String artImgUrl = dis.readUTF();
            art.setArtImageUrl(artImgUrl);

            int hasPhotoGalery = dis.readByte();

            if (hasPhotoGalery > 0) {
                // Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "0x1A" gives
                // id 26. A string it cannot parse throws and fails the whole read.
                PhotoGallery gal = new PhotoGallery(Integer.decode(dis.readUTF()), art.getTitle(), art.getPhotosCount(), 0);
                int items = dis.readUnsignedShort();
                for (int i = 0; i < items; i++) {
                    String photo = dis.readUTF();
                    String thumb = dis.readUTF();
                    String galArt = dis.readUTF();

                    gal.addItem(thumb, photo, galArt);
                }
                art.setPhotoGalery(gal);
            }

            int hasVideoGal = dis.readByte();

            if (hasVideoGal > 0) {
                ArrayList<Video> video = new ArrayList<>();
                for (int i = 0; i < hasVideoGal; i++) {
                    // Version 1 and later store an id string plus two strings per video. Version 0
                    // stores just two strings and uses the two-argument Video constructor.
                    if (ver >= 1) {
                        int id = Integer.decode(dis.readUTF());
                        Video vid = new Video(id, "", dis.readUTF(), dis.readUTF());
                        video.add(vid);
                    } else {
                        Video vid = new Video(dis.readUTF(), dis.readUTF());
                        video.add(vid);
                    }
                }
                art.setVideoGalery(video);
            }

            dis.close();
            gis.close();

        } catch (Exception e) {
            return false;
        }

        return true;

    }

    /**
     * Reads the short record that writeRelatedArticle writes: id, magazine id and photo count as
     * unsigned bytes, flag as 16 bits, the times, then the strings and color. Update time is
     * present only from version 4, matching the main record.
     */
    private static Article readRelatedArticle(DataInputStream dis, int ver) throws IOException {
        int id = dis.readInt();
        int magId = dis.readUnsignedByte();

        Article related = new Article(id, magId);

        int flag = dis.readUnsignedShort();
        related.setFlag(flag);

        int photos = dis.readUnsignedByte();
        related.setPhotosCount(photos);

        related.setTime(dis.readLong());
        related.setLastEditTime(dis.readLong());
        if (ver > 3) {
            related.setUpdateTime(dis.readLong());
        }
        related.setImageUrl(dis.readUTF());
        related.setTitle(dis.readUTF());
        related.setPerex(dis.readUTF());
        related.setCategoryName(dis.readUTF());
        related.setCategoryColor(dis.readInt());
        return related;
    }

    /**
     * Private alias of setVideos used by the old-format reader.
     */
    private void setVideoGalery(ArrayList<Video> video) {
        this.videos = video;
    }

    /**
     * The JSON keys are video ids as strings, looked up through getVideo(String). Keys with no
     * matching video are skipped, and each match is updated in place by Video.updateData, so art
     * needs its videos loaded beforehand.
     */
    public static void updateVideoData(Article art, JSONObject videos) {
        Iterator<String> iter = videos.keys();
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                Video vid = art.getVideo(key);
                if (vid != null) {
                    JSONObject res = videos.getJSONObject(key);
                    Video.updateData(vid, res);
                }
            } catch (Exception e) {
                // skip entries that cannot be applied
            }
        }
    }

    /**
     * Magazine id and photo count go out as single bytes and are read back unsigned, so only 0 to
     * 255 round-trip; a count of 300, for example, reads back as 44.
     */
    private static void writeRelatedArticle(Article related, DataOutputStream dos) throws IOException {
        dos.writeInt(related.getId());
        dos.writeByte(related.getMagazineId());
        dos.writeShort(related.getFlag());
        dos.writeByte(related.getPhotosCount());

        dos.writeLong(related.getTime());
        dos.writeLong(related.getLastEditTime());
        dos.writeLong(related.getUpdateTime());

        dos.writeUTF(related.getImageUrl());
        dos.writeUTF(related.getTitle());
        dos.writeUTF(related.getPerex());
        dos.writeUTF(related.getCategoryName());
        dos.writeInt(related.getCategoryColor());
    }

    /**
     * Writes the version 7 layout that readFromFile expects, field for field. Returns true only
     * after both streams are closed, and false on any exception.
     */
    public static boolean writeToFile(final Article art, final File file) {
        try {
            GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(file));
            DataOutputStream dos = new DataOutputStream(gos);

            dos.writeByte(7); // verze

            // writeUTF throws on null, so a string the reply lacked is written as empty.
            dos.writeUTF(Objects.toString(art.getTitle(), ""));
            dos.writeUTF(Objects.toString(art.getPerex(), ""));
            dos.writeUTF(Objects.toString(art.getImageUrl(), ""));
            dos.writeUTF(Objects.toString(art.getArtImageUrl(), ""));
            dos.writeUTF(Objects.toString(art.getCategoryName(), ""));
            dos.writeInt(art.getCategoryColor());

            // Written as 16 bits and read back unsigned.
            dos.writeShort(art.getMagazineId());
            dos.writeShort(art.getFlag());

            dos.writeLong(art.getTime());
            dos.writeLong(art.getLastEditTime());
            dos.writeLong(art.getUpdateTime());

            dos.writeUTF(Objects.toString(art.getAuthor(), ""));
            dos.writeInt(art.getTopVideoId());
            dos.writeUTF(Objects.toString(art.getTopVideoUrl(), ""));

            String body = art.getBody();
            if (body != null) {
                // The length written is the byte count, not the character count, so the reader can
                // readFully exactly that many bytes.
                byte[] arr = body.getBytes();
                dos.writeInt(arr.length);
                dos.write(arr);
            } else {
                dos.writeInt(0);
            }

            // Mirrors the reader: presence byte, id, photo count, lock, item count, then photo,
            // thumbnail and text for each item.
            PhotoGallery gallery = art.getPhotogaGallery();
            if (gallery != null) {
                dos.writeByte(1);
                dos.writeInt(gallery.getId());
                dos.writeShort(gallery.getPhotosCount());
                dos.writeShort(gallery.getPhotoLock());
                ArrayList<GalleryItem> galleryItems = gallery.getItems();
                int itemCount = galleryItems.size();
                dos.writeShort(itemCount);
                for (int i = 0; i < itemCount; i++) {
                    GalleryItem item = galleryItems.get(i);
                    dos.writeUTF(item.getPhotoUrl());
                    dos.writeUTF(item.getThumbUrl());
                    dos.writeUTF(item.getText());
                }
            } else {
                dos.writeByte(0);
            }

            ArrayList<Video> videos = art.getVideos();
            if (videos != null) {
                int videoCount = videos.size();
                // The count doubles as the presence byte, so an empty list writes 0, the same as
                // null.
                dos.writeByte(videoCount);

                for (int i = 0; i < videoCount; i++) {
                    // A failing video write closes the streams and returns false, leaving a partly
                    // written file.
                    if (!Video.writeToFile(videos.get(i), dos)) {
                        dos.close();
                        return false;
                    }
                }
            } else {
                dos.writeByte(0);
            }

            ArrayList<Article> relArticles = art.getRelatedArticles();
            if (relArticles != null) {
                int articleCount = relArticles.size();
                dos.writeByte(articleCount);
                for (Article related : relArticles) {
                    writeRelatedArticle(related, dos);
                }
            } else {
                dos.writeByte(0);
            }

            ArrayList<Article> linked = art.getLinkedArticles();
            if (linked != null) {
                int articleCount = linked.size();
                dos.writeByte(articleCount);
                for (Article linkedArt : linked) {
                    writeRelatedArticle(linkedArt, dos);
                }
            } else {
                dos.writeByte(0);
            }

            ArrayList<Tag> tags = art.getTags();
            if (tags != null) {
                int tagCount = tags.size();
                dos.writeByte(tagCount);
                for (Tag tag : tags) {
                    dos.writeUTF(tag.getTitle());
                    dos.writeUTF(tag.getUrl());
                }
            } else {
                dos.writeByte(0);
            }

            // Feed info has no presence byte, unlike the other optional parts. An id of 0 stands
            // for none, which is why the reader requires an id above 0.
            Feed.Info feedInfo = art.getFeedInfo();
            if ((feedInfo != null)) {
                dos.writeInt(feedInfo.id);
                dos.writeShort(feedInfo.magazineId);
                dos.writeUTF(feedInfo.title);
            } else {
                dos.writeInt(0);
            }

            dos.close();
            gos.close();


            return true;
        } catch (Exception e) {
            // fall through to failure result
        }

        return false;
    }

    public String getArtImageUrl() {
        return artImageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public int getCategoryColor() {
        return categoryColor;
    }

    /**
     * Replaces the Color.RED marker with the theme's primary color and stores it back in the
     * field. Later getCategoryColor calls and file writes then return the themed value too.
     */
    public int getCategoryColorThemed(Context ctx) {
        if (categoryColor == Color.RED) {
            categoryColor = ContextCompat.getColor(ctx, R.color.primary);
        }
        return categoryColor;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns null when no time is known; otherwise Tools.formatDate receives both the publish
     * time and the update time.
     */
    public String getDateString(Context context) {
        if (time == 0)
            return null;

        return Tools.formatDate(time, updateTime, context);
    }

    public Feed.Info getFeedInfo() {
        return feedInfo;
    }

    public int getFlag() {
        return flag;
    }

    public int getId() {
        return id;
    }

    public String getIdString() {
        return Integer.toString(id);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getLastEditTime() {
        return lastEditTime;
    }

    public int getLayout() {
        return layout;
    }

    public String getLink() {
        return link;
    }

    /**
     * The id is parsed as decimal only. An unparsable string or a missing list gives null.
     */
    public Article getLinkedArticle(String id) {
        try {
            int articleId = Integer.parseInt(id);
            return getArticle(articleId, linkedArticles);
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Article> getLinkedArticles() {
        return linkedArticles;
    }

    public int getMagazineId() {
        return magazineId;
    }

    public String getPerex() {
        return perex;
    }

    public PhotoGallery getPhotogaGallery() {
        return gallery;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public ArrayList<Article> getRelatedArticles() {
        return relatedArticles;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the top video id is 0 or no loaded video has that id.
     */
    public Video getTopVideo() {
        return getVideo(getTopVideoId());
    }

    private int getTopVideoId() {
        return topVideoId;
    }

    public String getTopVideoUrl() {
        return topVideoUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Linear search where the first video with a matching id wins. Ids of 0 or below never match.
     */
    public Video getVideo(int id) {
        if (id > 0) {
            if (videos != null) {
                for (Video video : videos) {
                    if (video.getId() == id) {
                        return video;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Integer.decode also accepts hex such as "0x10" (16). Parse errors and null input are caught
     * and return null.
     */
    public Video getVideo(String id) {
        try {
            int videoId = Integer.decode(id);
            return getVideo(videoId);
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    /**
     * True when the flag bit is set or feed info has been loaded. An article fresh from fromJson
     * has no feed info, so for it only the bit counts.
     */
    public boolean hasFeed() {
        return ((flag & FLAG_FEED) != 0) || feedInfo != null;
    }

    /**
     * A loaded gallery counts only if it reports at least one photo.
     */
    public boolean hasPhotogallery() {
        return (((flag & FLAG_PHOTO) != 0)
                || ((gallery != null) && (gallery.getPhotosCount() > 0)));
    }

    public boolean hasPremiumData() {
        return premiumData;
    }

    public boolean isBodyReady() {
        return bodyReady;
    }

    public boolean isPremium() {
        return ((flag & FLAG_PREMIUM) != 0);
    }

    /**
     * Drops body, gallery, videos and the related and linked lists. Metadata, tags, feed info and
     * the bodyReady flag are kept as they are.
     */
    public void releaseData() {
        body = null;
        gallery = null;
        videos = null;
        relatedArticles = null;
        linkedArticles = null;
    }

    public void setArtImageUrl(String artImageUrl) {
        this.artImageUrl = artImageUrl;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyReady(boolean ready) {
        this.bodyReady = ready;
    }

    public void setCategoryColor(int categoryColor) {
        this.categoryColor = categoryColor;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setFeedInfo(Feed.Info feedInfo) {
        this.feedInfo = feedInfo;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastEditTime(long lastEditTime) {
        this.lastEditTime = lastEditTime;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setLinkedArticles(ArrayList<Article> linkedArticles) {
        this.linkedArticles = linkedArticles;
    }

    public void setMagazineId(int magazineId) {
        this.magazineId = magazineId;
    }

    public void setPerex(String perex) {
        this.perex = perex;
    }

    public void setPhotoGalery(PhotoGallery gallery) {
        this.gallery = gallery;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public void setPremiumData(boolean premium) {
        this.premiumData = premium;
    }

    public void setRelatedArticles(ArrayList<Article> relatedArticles) {
        this.relatedArticles = relatedArticles;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopVideoId(int topVideoId) {
        this.topVideoId = topVideoId;
    }

    public void setTopVideoUrl(String topVideoUrl) {
        this.topVideoUrl = topVideoUrl;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    /**
     * Returns the first article in the list with that id; an id of 0 or a null list yields null.
     */
    private Article getArticle(int articleId, ArrayList<Article> articles) {
        if ((articleId != 0) && (articles != null)) {
            for (Article related : articles) {
                if (related.getId() == articleId) {
                    return related;
                }
            }
        }

        return null;
    }

    /**
     * No file descriptors are parcelled, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Article> CREATOR
            = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Field order must match the Parcel constructor exactly; the booleans are written as single
     * bytes, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(perex);
        parcel.writeString(imageUrl);
        parcel.writeString(artImageUrl);
        parcel.writeString(categoryName);
        parcel.writeInt(categoryColor);
        parcel.writeInt(magazineId);
        parcel.writeInt(flag);
        parcel.writeInt(photosCount);
        parcel.writeLong(time);
        parcel.writeLong(lastEditTime);
        parcel.writeLong(updateTime);
        parcel.writeString(link);
        parcel.writeString(author);
        parcel.writeByte((byte) (premiumData ? 1 : 0));
        parcel.writeByte((byte) (bodyReady ? 1 : 0));
    }

}
