/*
 * Fetches, caches and prepares the app's content: home pages, category and tag article lists, live
 * feeds, photo galleries, article bodies and downloadable print issues. Most requests carry login
 * headers through DataUtil, and results come back as integer codes. Article data flows from
 * downloadArticleData into a cache file registered in ArticleCache, and initDataForArticle chooses
 * between that file and a fresh download; getBodyForArticle then turns body placeholders into
 * styled HTML using CSS built once in the constructor. Issues are kept as page files plus a binary
 * info file in per-issue directories, written by downloadIssue and saveIssueInfo and read by
 * loadIssueInfo. The nested GoOfflineTask refreshes the home pages and categories, then downloads
 * each unique article on a thread pool.
 */
package cz.dornetix.blesk.tools;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.MainActivity;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.CachedArticle;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.HomePage;
import cz.dornetix.blesk.model.Issue;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.model.Special;
import cz.dornetix.blesk.model.Tag;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataManager extends cz.dornetix.tools.DataManager {
	private static final String URL_SERVER_BPZ = "https://women.news.example/";
	/**
	 * Source for the second HomePage instance (homePageBpz); URL_HOME_PAGE feeds the main one.
	 */
	public static final String URL_HOME_PAGE_BPZ = "https://women.news.example/app_export/difflayout/mobilapp2";

	public static final String URL_HOME_PAGE = "https://www.news.example/app_export/difflayout/mobilapp5";

	public static final String URL_SERVER_BLESK = "https://www.news.example/";
	/**
	 * Feed URLs already end in a query parameter, so callers append the feed id directly and add
	 * any further parameters with "&".
	 */
	public static final String URL_FEED_DATA_BLESK = "https://www.news.example/kategorie/8401?online-report=";
	public static final String URL_FEED_POSTS_BLESK = "https://www.news.example/kategorie/8402?online-report=";
	private static final String URL_ARTICLE_DATA_BLESK = "https://www.news.example/app_export/difflayout/mobilapp5/clanek/";
	private static final String URL_ARTICLE_BODY_BLESK = "https://www.news.example/app_export/difflayout/mobilapp5body/clanek/";

	private static final String URL_SERVER_SPORT = "https://sport.news.example/";
	public static final String URL_FEED_DATA_SPORT = "https://sport.news.example/kategorie/8337?online-report=";
	public static final String URL_FEED_POSTS_SPORT = "https://sport.news.example/kategorie/8338?online-report=";
	private static final String URL_ARTICLE_DATA_SPORT = "https://sport.news.example/app_export/difflayout/mobilapp4/clanek/";
	private static final String URL_ARTICLE_BODY_SPORT = "https://sport.news.example/app_export/difflayout/mobilapp4body/clanek/";
	private static final String URL_CATEGORY_SPORT = "https://sport.news.example/app_export/difflayout/mobilapp4/kategorie/";
	private static final String URL_CATEGORY_BLESK = "https://www.news.example/app_export/difflayout/mobilapp5/kategorie/";
	private static final String URL_CATEGORY_FLASH_NEWS = "https://www.news.example/app_export/difflayout/mobilapp5p";

	private static final String URL_SERVER_RECEPTY = "https://recipes.news.example/";
	private static final String URL_CATEGORY_RECEPTY = "https://recipes.news.example/app_export/difflayout/mobilapp/kategorie/";

	/**
	 * Callers append comma-separated video ids; downloadArticleData passes a list that ends with a
	 * comma.
	 */
	public static final String URL_VIDEO_DATA = "https://www.news.example/embed/0/getVideoUrl?format=json&ids=";

	private static final String URL_PHOTOGALLERY = "https://www.news.example/app_export/difflayout/mobilapp5/galerie/";

	/**
	 * %1 and %2 are plain text markers, not format specifiers; getArticlesForTag replaces them
	 * with the tag name and the page number.
	 */
	private static final String URL_TAG_ARTICLES = "https://www.news.example/tag/%1/%2?format=json";

	private static final String URL_ISSUE_LIST = "https://www.news.example/kategorie/3464?mode=list&idtitul=29";
	/**
	 * %1 and %2 are replaced by downloadIssue with the issue's year and number.
	 */
	private static final String URL_ISSUE_DATA = "https://www.news.example/archiv-vydani/fpf/29/%1/%2/0?content";

	public static final String URL_IKIOSEK = "https://www.ikiosek.cz/vydani/1041-blesk";

	public static final String URL_TERMS_BLESK_PREMIUM = "https://www.publisher.example/podminky-premium";

	public static final String URL_ARTICLE_BASE = "https://www.news.example";

	/**
	 * Category id whose list comes from URL_CATEGORY_FLASH_NEWS instead of the usual category URL
	 * plus id.
	 */
	public static final int FLASH_NEWS_ID = 7721;

	public static final int CATEGORY_BLESK_SPORT_ID = 4363;
	public static final int CATEGORY_BPZ_ID = 305;
	public static final int CATEGORY_ISPORT_ID = 54;

	/**
	 * Magazine ids stored on articles, feeds and categories; MAGAZINE_SPORT selects the sport URLs
	 * and JSON shape, and any other value uses the non-sport URLs.
	 */
	public static final int MAGAZINE_UNKNOWN = 0;
	public static final int MAGAZINE_BLESK = 1;
	public static final int MAGAZINE_SPORT = 2;
	public static final int MAGAZINE_HOROSKOPY = 101;
	public static final int MAGAZINE_BPZ = 102;

	/**
	 * Negative app-specific result codes; getErrorMessage maps each of them except
	 * RESULT_LOGIN_EXPIRED and RESULT_CONFIRM_TERMS to a string, and leaves those two to the base
	 * class.
	 */
	public static final int RESULT_ERROR_UNKNOWN = -100;
	public static final int RESULT_WRONG_PASSWORD = -101;
	public static final int RESULT_ACCOUNT_BLOCKED = -102;
	public static final int RESULT_WRITE_ERROR = -103;
	public static final int RESULT_AUTHORIZE_ERROR = -104;
	public static final int RESULT_FILE_NOT_FOUND = -105;
	public static final int RESULT_NO_LOGIN_EMAIL = -106;
	public static final int RESULT_NO_LOGIN_ID = -107;
	public static final int RESULT_LOGIN_EXPIRED = -108;
	public static final int RESULT_DATA_CORRUPTED = -109;
	public static final int RESULT_CONFIRM_TERMS = -110;

	/**
	 * Names of cache files; category cache files append the category id to FILE_CATEGORY, so
	 * category 12 is stored as "c12".
	 */
	public static final String FILE_HOMEPAGE = "hp";
	public static final String FILE_HOMEPAGE_BPZ = "hp_bpz";
	public static final String FILE_CATEGORY = "c";

	public static final String FILE_ISSUE_LIST = "is";
	/**
	 * Issue directory under the files root, internal or external; each issue has a subdirectory
	 * named by its id holding numbered page files and an info file that again carries the id as
	 * its name.
	 */
	public static final String DIR_ISSUES = "iss";

	/**
	 * Saved articles go to this directory under the files root, which keeps their files out of the
	 * cache directory.
	 */
	public static final String DIR_SAVED_ARTICLES = "sav";

	private static final String URL_ARTICLE_FULL_SPORT = "https://sport.news.example/clanek/";
	private static final String URL_ARTICLE_FULL_BLESK = "https://www.news.example/clanek/";

	/**
	 * Index of article files written by downloadArticleData; initDataForArticle looks entries up
	 * here before deciding whether to download.
	 */
	private final ArticleCache articleCache;

	/**
	 * Built once in the constructor from the screen size and resources; getBodyForArticle puts it
	 * before the per-theme color rules.
	 */
	private final String articleCSS;
	/**
	 * Left and right body margin in CSS pixels; it is written into the body rule and also
	 * subtracted twice in getBodyMaxWidth, so both uses have to change together.
	 */
	private static final int HTML_BODY_MARGIN = 13;

	/**
	 * Each home page keeps its data in a cache file, FILE_HOMEPAGE or FILE_HOMEPAGE_BPZ, set up in
	 * the constructor.
	 */
	private final HomePage homePage;
	private final HomePage homePageBpz;

	private final Context context;

	/**
	 * Issues being downloaded right now; parseIssueList reuses these instances so a refreshed list
	 * keeps their progress state.
	 */
	private final ArrayList<Issue> downloadingIssues = new ArrayList<>();

	/**
	 * Current offline task, or null once cancelOfflineDownload has run; downloadingOffline is the
	 * flag the UI reads.
	 */
	private GoOfflineTask offlineTask;
	private boolean downloadingOffline = false;

	/**
	 * Builds both HomePage objects over cache files, the article cache and the article CSS. Its
	 * sizes depend on the device: phones get smaller related-article and category fonts, and
	 * screens of 320 dp or less clamp related titles to three lines instead of four.
	 */
	public DataManager(final Context context) {
		super(context);
		// Only the application context is stored, so an activity passed in is not retained by this
		// field.
		this.context = context.getApplicationContext();
		final String separator = File.separator;
		final String homePagePath = context.getCacheDir().getAbsolutePath() + separator + FILE_HOMEPAGE;
		homePage = new HomePage(URL_HOME_PAGE, new File(homePagePath));
		final String homePageBpzPath = context.getCacheDir().getAbsolutePath() + separator + FILE_HOMEPAGE_BPZ;
		homePageBpz = new HomePage(URL_HOME_PAGE_BPZ, new File(homePageBpzPath));
		articleCache = new ArticleCache(context);
		final float bodyMaxWidth = getBodyMaxWidth(context);
		final float relatedTitleFontSize;
		if (cz.dornetix.tools.Tools.isPhoneDevice(context)) {
			relatedTitleFontSize = 13.5f;
		} else {
			relatedTitleFontSize = 15.0f;
		}
		final float relatedCategoryFontSize;
		if (cz.dornetix.tools.Tools.isPhoneDevice(context)) {
			relatedCategoryFontSize = 10.5f;
		} else {
			relatedCategoryFontSize = 12.0f;
		}
		final int descriptionNumLines;
		if (cz.dornetix.tools.Tools.getScreenWidthDp(context) <= 320) {
			descriptionNumLines = 3;
		} else {
			descriptionNumLines = 4;
		}
		// Converts the corner radius dimension from pixels back to dp for use as CSS px, e.g. 12
		// px at density 2 gives 6.
		final int cornerRadius = (int)(context.getResources().getDimension(R.dimen.corner_radius) / context.getResources().getDisplayMetrics().density);

		// Numbers are concatenated as float text, e.g. "13.5pt". The .description width is the
		// body width minus its 5px padding on both sides, so the padded box fits exactly: a 360px
		// body gives 350px.
		final String css =
				"@font-face {font-family:'TabletGothic';src:url('file:///android_asset/font_title.ttf');}iframe, object, embed {width:100%!important;min-width:100%!important;max-width:100%!important;border:0}img {max-width:100%!important;height:auto}.placeholder img {height:inherit}table {width:100%!important}h1, h2, h3, h4, h5, h6 {line-height:140%}h2 {line-height:140%;font-size:14pt}body {margin:10 " + HTML_BODY_MARGIN + " 0 " + HTML_BODY_MARGIN + ";font-family:'sans-serif';font-size:12pt;line-height:160%;word-wrap:break-word;}.related-title {overflow:hidden;text-overflow:ellipsis;display: -webkit-box;-webkit-line-clamp:" + descriptionNumLines + ";-webkit-box-orient:vertical;font-family:'TabletGothic';font-size:" + relatedTitleFontSize + "pt;line-height:125%;font-style:normal;}.related-category {font-family:'TabletGothic';font-size:" + relatedCategoryFontSize + "pt;padding: 4 0 0 4;line-height:120%;font-style:normal;border-top-left-radius:" + cornerRadius + "px;}.premium-tag {font-family:'TabletGothic';font-size:" + relatedCategoryFontSize + "pt;padding: 5 5 2 5;line-height:120%;font-style:normal;color:#fff;border-radius: 2px;overflow: hidden;background-color:#" + getColorString(R.color.premium, context) + "}.description {padding: 5px 5px 5px 5px;width:" + (bodyMaxWidth - 10) + "px;font-size:80%;line-height:140%}.description,.description b,.description strong,.description i,.description em {font-style:normal;font-weight:normal}a .description {text-decoration:none;display:inline-block;}.cardview, .image-in-article, .match-overview, .sportmod-team-link, table,.mall-embed,.splayerContainer {box-shadow: 0 2px 4px 0 rgba(0, 0, 0, 0.25);border-radius:" + cornerRadius + "px;overflow:hidden;}";
		articleCSS = css.replace("[width]", Float.toString(bodyMaxWidth));
	}

	/**
	 * Clears the flag first and then cancels the task, whose running flag turns false so the
	 * queued article tasks stop at their next check.
	 */
	public void cancelOfflineDownload() {
		setDownloadingOffline(false);
		if (offlineTask != null) {
			offlineTask.cancel();
			offlineTask = null;
		}
	}

	/**
	 * Rewrites old "[cnc-video:ID]" markers into the "<!--cnc-video:ID-->" comments that
	 * processBodyVideos searches for. Index 11 skips the "[cnc-video:" prefix, so "[cnc-video:42]"
	 * yields the id "42".
	 */
	@Deprecated
	private String bodyVideoPlaceholdersCompatibilityFix(String body) {
		int pos = 0;
		while (pos < body.length()) {
			int pos1 = body.indexOf("[cnc-video:", pos);
			if (pos1 < 0) {
				break;
			}
			// pos ends just past the old marker; the new comment is longer, so the next search
			// starts inside it, where "[cnc-video:" cannot match.
			pos = body.indexOf("]", pos1) + 1;
			String placeholder = body.substring(pos1, pos);
			String body1 = body.substring(0, pos1);
			String body2 = body.substring(pos);
			String id = placeholder.substring(11, placeholder.length() - 1);
			String placeholderNew = "<!--cnc-video:" + id + "-->";
			body = body1 + placeholderNew + body2;
		}
		return body;
	}

	/**
	 * Deletes issue directories whose info file records a time more than seven days back, and any
	 * directory without a readable info file; plain files at this level are kept. The info file
	 * has the directory's name and starts with the version byte and the time that saveIssueInfo
	 * writes.
	 */
	private void cleanIssueDir(File issueDir) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// minus 7 days
		calendar.add(Calendar.DATE, -7);
		// Cutoff is now minus seven calendar days; an issue dated exactly at the cutoff or later
		// survives, because before() is strict.
		final Date last7DaysDate = calendar.getTime();
		final File[] files = issueDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// adresar bez citelneho info souboru se maze
				boolean remove = true;
				if (file.isDirectory()) {
					final File idFile = new File(file, file.getName());
					if (idFile.exists()) {
						try {
							// Only the first two fields are read; a short or unreadable file
							// throws, which leaves remove true and deletes the directory.
							DataInputStream dis = new DataInputStream(new FileInputStream(idFile));
							final int version = dis.readUnsignedByte();
							final long time = dis.readLong();
							dis.close();
							final Date issueDate = new Date(time);
							remove = issueDate.before(last7DaysDate);
						} catch (Exception e) {
							// problem with reading issue
						}
					}
				} else {
					remove = false;
				}
				if (remove) {
					cz.dornetix.tools.Tools.deleteRecursive(file);
				}
			}
		}
	}

	/**
	 * Downloads an article's metadata JSON and its body from separate endpoints, fills the
	 * Article, processes the body, writes everything to a cache file and registers it in
	 * articleCache. Returns RESULT_OK only after a successful write, RESULT_WRITE_ERROR when
	 * writing fails, the body response's code when the body download fails, RESULT_NO_CONNECTION
	 * offline, and RESULT_ERROR for a missing JSON reply or any exception.
	 */
	private int downloadArticleData(Article article, boolean noCache, Context context) {
		String url = URL_ARTICLE_DATA_BLESK + article.getId();
		String urlBody = URL_ARTICLE_BODY_BLESK + article.getId();
		if (noCache) {
			url += "?__log";
			urlBody += "?__log";
		}
		// Sport articles use the sport endpoints; this replaces both URLs built above.
		if (article.getMagazineId() == MAGAZINE_SPORT) {
			url = URL_ARTICLE_DATA_SPORT + article.getId();
			urlBody = URL_ARTICLE_BODY_SPORT + article.getId();
		}
		final int result = RESULT_ERROR;
		if (cz.dornetix.tools.Tools.isConnected(context)) {
			try {
				// Runs before the requests, so the headers from getUserParams are taken after the
				// session refresh.
				CNCData.refreshLoginSession(context);
				DataResponse dataResponse = DataUtil.download(url).withHeadParams(getUserParams()).asJSONObject();
				final JSONObject response = dataResponse.getJSONObject();
				if (response != null) {
					// optString with the current value as default keeps what the article already
					// held, e.g. from a list item, when a key is absent.
					article.setTitle(response.optString("title", article.getTitle()));
					article.setPerex(response.optString("perex", article.getPerex()));
					article.setAuthor(response.optString("author", article.getAuthor()));
					article.setMagazineId(response.optInt("magid", article.getMagazineId()));
					article.setCategoryName(response.optString("catname", article.getCategoryName()));
					article.setFlag(response.optInt("flag", article.getFlag()));
					// Unlike the fields above, the top video values are reset when absent: the id
					// becomes 0 and the URL an empty string.
					article.setTopVideoId(response.optInt("topvideo", 0));
					article.setTopVideoUrl(response.optString("topvideo_url"));
					article.setCategoryColor(Tools.parseColorString(response.optString("catcolor"), R.color.red));
					// Image precedence is "image", then "img_s" on small devices only, then "img";
					// a small device with all three keys still gets "image".
					String url1 = response.optString("img");
					if (App.isSmallDevice() && response.has("img_s")) {
						url1 = response.getString("img_s");
					}
					if (response.has("image")) {
						url1 = response.getString("image");
					}
					article.setArtImageUrl(url1);
					// Unix time
					long time = response.optLong("date") * 1000L;
					// Seconds become milliseconds, e.g. 1700000000 becomes 1700000000000; a
					// missing key gives 0 and leaves the article's current time unchanged.
					if (time != 0) {
						article.setTime(time);
					}
					time = response.optLong("lastdate") * 1000L;
					if (time != 0) {
						article.setLastEditTime(time);
					}
					time = response.optLong("updated") * 1000L;
					if (time != 0) {
						article.setUpdateTime(time);
					}

					// gallery
					final JSONArray jsonGalleryArr = response.optJSONArray("gallery");
					// The gallery comes either as an array of items, sized by its length and given
					// the article's id and title, or as an object passed to PhotoGallery.fromJson.
					if (jsonGalleryArr != null) {
						final PhotoGallery photogGallery = new PhotoGallery(article.getId(), article.getTitle(), jsonGalleryArr.length(), 0);
						photogGallery.addItemsFromJson(jsonGalleryArr);
						article.setPhotoGalery(photogGallery);
					} else {
						final PhotoGallery photoGallery = PhotoGallery.fromJson(response.optJSONObject("gallery"), article.getTitle());
						article.setPhotoGalery(photoGallery);
					}

					// videos
					final JSONArray jsonVideosArr = response.optJSONArray("video");
					// Entries that Video.fromJson turns into null are dropped; the list is
					// replaced only when the key is present.
					if (jsonVideosArr != null) {
						final ArrayList<Video> videos = new ArrayList<>();
						for (int j = 0; j < jsonVideosArr.length(); j++) {
							final Video video = Video.fromJson(jsonVideosArr.getJSONObject(j));
							if (video != null) {
								videos.add(video);
							}
						}
						article.setVideos(videos);
					}

					// related articles
					final JSONArray jsonRelatedArticles = response.optJSONArray("related");
					// Related and linked lists follow the same rule: null results from
					// Article.fromJson are skipped and absent keys keep the current lists.
					if (jsonRelatedArticles != null) {
						final ArrayList<Article> relatedArticles = new ArrayList<>();
						for (int j = 0; j < jsonRelatedArticles.length(); j++) {
							final Article relatedArticle = Article.fromJson(jsonRelatedArticles.getJSONObject(j));
							if (relatedArticle != null) {
								relatedArticles.add(relatedArticle);
							}
						}
						article.setRelatedArticles(relatedArticles);
					}

					// linked articles
					final JSONArray jsonLinkedArticles = response.optJSONArray("linked");
					if (jsonLinkedArticles != null) {
						final ArrayList<Article> linkedArticles = new ArrayList<>();
						for (int j = 0; j < jsonLinkedArticles.length(); j++) {
							final Article linkedArticle = Article.fromJson(jsonLinkedArticles.getJSONObject(j));
							if (linkedArticle != null) {
								linkedArticles.add(linkedArticle);
							}
						}
						article.setLinkedArticles(linkedArticles);
					}

					// tags
					final JSONArray jsonTags = response.optJSONArray("tags");
					// Every tag entry is kept; a missing title or url becomes an empty string.
					if (jsonTags != null) {
						final ArrayList<Tag> tags = new ArrayList<>();
						for (int j = 0; j < jsonTags.length(); j++) {
							final JSONObject jsonTag = jsonTags.getJSONObject(j);
							tags.add(new Tag(jsonTag.optString("title"), jsonTag.optString("url")));
						}
						article.setTags(tags);
					}

					// feed
					final JSONObject jsonFeedInfo = response.optJSONObject("online");
					// Set even when "online" is absent, in which case Feed.Info.fromJson receives
					// null.
					article.setFeedInfo(Feed.Info.fromJson(jsonFeedInfo));

					final long bodyDownloadStart = System.currentTimeMillis();
					final DataResponse bodyResponse = DataUtil.download(urlBody).withHeadParams(getUserParams()).asString();
					// A failed body download returns before anything is written, so no cache entry
					// is created for this article.
					if (bodyResponse.failed()) {
						return bodyResponse.getResultCode();
					}
					String body = bodyResponse.getString();
					if (body == null) {
						body = "";
					}
					// The lock marker is checked on the raw body, before processing rewrites it;
					// it later decides the cache entry's premium flag.
					final boolean isCencCommentBodyPayWall = body.contains("<!--cnc-lock-->");
					// Order: iframes are resized or replaced first, then art-object placeholders
					// are stripped, then old video markers are converted.
					body = processBodyIframes(body, context);
					body = processBodyArtObjects(body);
					body = bodyVideoPlaceholdersCompatibilityFix(body);
					article.setBody(body);

					// video - objectId,objectId,
					final StringBuilder buffer = new StringBuilder();
					// Collects the ids of premium videos without files as "id1,id2," for one extra
					// request, made only with an active subscription; Article.updateVideoData
					// merges the reply into the article.
					final ArrayList<Video> videos = article.getVideos();
					if (videos != null) {
						for (final Video video : videos) {
							if (video.isPremium()) {
								if (!video.hasVideoFiles()) {
									buffer.append(video.getId()).append(",");
								}
							}
						}
					}
					final String objectIds = buffer.toString();
					if (!TextUtils.isEmpty(objectIds) && CNCData.isSubscriptionActive(context)) {
						CNCData.refreshLoginSession(context);
						final JSONObject videoJsonArr = DataUtil.download(URL_VIDEO_DATA + objectIds).withHeadParams(getUserParams()).asJSONObject().getJSONObject();
						if (videoJsonArr != null) {
							Article.updateVideoData(article, videoJsonArr);
						}
					}

					// Cache files go to the external cache when isMemoryCard() is true;
					// removeSavedArticle makes the same choice.
					File cacheDir = context.getCacheDir();
					if (cz.dornetix.tools.Tools.isMemoryCard()) {
						cacheDir = context.getExternalCacheDir();
					}

					// The file is named by the article's id string, so a new download of the same
					// article replaces the previous file.
					final File cacheFile = new File(cacheDir, article.getIdString());
					final boolean successFromWrite = Article.writeToFile(article, cacheFile);
					if (successFromWrite) {
						// v cachi nechci mit telo clanku ulozene
						article.setBody(null);
						// An entry counts as premium only for a premium article whose body lacks
						// the lock marker; initDataForArticle compares this flag with the
						// subscription state to decide on a re-download.
						final boolean isSubscriptionArticle = article.isPremium() && !isCencCommentBodyPayWall;
						final CachedArticle cachedArticle = new CachedArticle(article.getIdString(), article.getMagazineId(), cacheFile.toString(), System.currentTimeMillis(), article.getLastEditTime(), isSubscriptionArticle);
						articleCache.add(cachedArticle);
						return RESULT_OK;
					} else {
						return RESULT_WRITE_ERROR;
					}
				}
			} catch (Exception ignored) {
			}
		} else {
			return RESULT_NO_CONNECTION;
		}
		return result;
	}

	/**
	 * Result is in CSS pixels: 1080 px at density 2.625 is 411.4 dp, minus 26 for the two margins
	 * and, with a 16 dp article margin resource, 369.4. Several layout steps divide by this width.
	 */
	private float getBodyMaxWidth(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The body width in CSS pixels is the screen width in dp minus both HTML body margins and
		// the article margin resource, whose pixels are turned into dp too.
		return metrics.widthPixels / metrics.density - HTML_BODY_MARGIN * 2 - context.getResources().getDimension(R.dimen.article_margin) / metrics.density;
	}

	/**
	 * Masks off the alpha byte and pads to six hex digits, e.g. 0xFF0A0B0C becomes "0a0b0c";
	 * callers put "#" in front.
	 */
	public static String getColorString(int colorRes, Context context) {
		return String.format("%06x", ContextCompat.getColor(context, colorRes) & 0xffffff);
	}

	/**
	 * Maps the app's own negative codes to strings and passes every other code, including the
	 * shared RESULT_ codes, to the base class.
	 */
	public static String getErrorMessage(int errorCode, Context context) {
		switch (errorCode) {
			case RESULT_DATA_CORRUPTED:
				return context.getString(R.string.error_data_corrupted);
			case RESULT_NO_LOGIN_ID:
				return context.getString(R.string.error_no_login_id);
			case RESULT_NO_LOGIN_EMAIL:
				return context.getString(R.string.error_no_login_email);
			case RESULT_FILE_NOT_FOUND:
				return context.getString(R.string.error_file_not_found);
			case RESULT_AUTHORIZE_ERROR:
				return context.getString(R.string.error_authorization);
			case RESULT_WRITE_ERROR:
				return context.getString(R.string.error_write_file);
			case RESULT_ACCOUNT_BLOCKED:
				return context.getString(R.string.error_account_blocked);
			case RESULT_WRONG_PASSWORD:
				return context.getString(R.string.error_wrong_pass);
			case RESULT_ERROR_UNKNOWN:
				return context.getString(R.string.error_unknown);
			default:
				return cz.dornetix.tools.DataManager.getErrorMessage(errorCode, context);
		}
	}

	/**
	 * Sport articles link to the sport host; every other magazine id links to the main host.
	 */
	public static String getFullLinkForArticle(Article article) {
		if (article.getMagazineId() == MAGAZINE_SPORT) {
			return URL_ARTICLE_FULL_SPORT + article.getId();
		} else {
			return URL_ARTICLE_FULL_BLESK + article.getId();
		}
	}

	/**
	 * @return Map obsahujici hlavicky pro api
	 */
	private Map<String, String> getUserParams() {
		// Headers come from CNCData for the stored application context, so they reflect the login
		// state at the time of the call.
		return CNCData.getUserParams(context);
	}

	/**
	 * An issue counts as downloaded when the byte total of its directory, without the info file
	 * named by the id, equals issue.getDataSize(). External storage is checked first, and if its
	 * issue directory can be listed that answer is final; otherwise internal storage is tried, and
	 * with no directory in either place the result is false.
	 */
	private boolean isIssueDownloaded(Issue issue, Context context) {
		// kontrola, jestli je vydani ulozene - podle velikosti adresare s obrazky
		long currentFileSize = 0;
		File rootDir = context.getExternalFilesDir(null);
		if (rootDir != null) {
			final String separator = File.separator;
			rootDir = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
			final File issueDir = new File(rootDir.getAbsolutePath() + separator + issue.getId());
			final File[] files = issueDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!file.getName().equals(issue.getId())) { // issue id file
						currentFileSize += file.length();
					}
				}
				return issue.getDataSize() == currentFileSize;
			}
		}
		if (currentFileSize == 0) {
			rootDir = context.getFilesDir();
			final String separator = File.separator;
			rootDir = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
			final File issueDir = new File(rootDir.getAbsolutePath() + separator + issue.getId());
			final File[] files = issueDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!file.getName().equals(issue.getId())) { // issue id file
						currentFileSize += file.length();
					}
				}
				return issue.getDataSize() == currentFileSize;
			}
		}
		return false;
	}

	/**
	 * Builds Issue objects from "vydani" elements. "date_unix" is parsed with the "yyyy-MM-dd
	 * HH:mm:ss" pattern and formatted for display with weekday and full month name in the default
	 * locale. Phones get the "thumb" image, other devices "image". A date that fails to parse
	 * throws ParseException to the caller and ends the loop.
	 */
	private void parseIssueList(final NodeList nodeList, ArrayList<Issue> issues, Context context) throws ParseException {
		final SimpleDateFormat sdfXml = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		final SimpleDateFormat sdf = new SimpleDateFormat("EE, d. MMMM yyyy", Locale.getDefault());

		for (int i = 0; i < nodeList.getLength(); i++) {
			final Element element = (Element) nodeList.item(i);
			final String id = element.getAttribute("id");
			final String unixTimeStamp = element.getAttribute("date_unix");
			final String number = element.getAttribute("vydani_cislo");
			final String year = element.getAttribute("vydani_rok");
			final String thumbUrl;
			if (cz.dornetix.tools.Tools.isPhoneDevice(context)) {
				thumbUrl = element.getAttribute("thumb");
			} else {
				thumbUrl = element.getAttribute("image");
			}

			final Date date = sdfXml.parse(unixTimeStamp);
			if (date != null) {
				final String dateStr = sdf.format(date);
				// prave stahovane vydani se pouzije misto noveho
				Issue existingIssue = getDownloadingIssue(id);
				// A new issue loads any saved info file, which may fill in the thumbnail and size,
				// and then checks its files on disk; a downloading issue is reused as it is.
				if (existingIssue == null) {
					existingIssue = new Issue(id, dateStr, number, year, thumbUrl, date.getTime());
					loadIssueInfo(existingIssue, context);
					existingIssue.setDownloaded(isIssueDownloaded(existingIssue, context));
				}
				issues.add(existingIssue);
			}
		}
	}

	/**
	 * Strips the LINK, MINIGALLERY and VIDEO IN ART placeholders, then paragraphs that hold only a
	 * non-breaking space.
	 */
	private String processBodyArtObjects(String body) {
		body = removeArtObjectPlaceholder(body, "LINK");
		body = removeArtObjectPlaceholder(body, "MINIGALLERY");
		body = removeArtObjectPlaceholder(body, "VIDEO IN ART");
		body = body.replace("<p>\u00A0</p>", "");
		return body;
	}

	/**
	 * Replaces each "<!--cnc-article:ID-->" comment with a card for the matching linked article:
	 * image on the left, bold title on the right, category label and an optional premium tag.
	 * Placeholders without a linked article are removed. The result is stored back in the article;
	 * an empty or null body is left alone.
	 */
	private void processBodyArticles(Article article, Context context) {
		String body = article.getBody();
		if (!TextUtils.isEmpty(body)) {
			final float bodyMaxWidth = getBodyMaxWidth(context);
			final float relatedArticlesGap = 6.5f;
			// For a 360px body on a phone the image is (360 - 6.5) / 2 = 176 wide after truncation
			// and 176 * 170 / 280 = 106 high; tablets divide by 3.025, giving a narrower image.
			final int relatedArticleWidth;
			if (cz.dornetix.tools.Tools.isPhoneDevice(context)) {
				relatedArticleWidth = (int) ((bodyMaxWidth - relatedArticlesGap) / 2);
			} else {
				relatedArticleWidth = (int) ((bodyMaxWidth - relatedArticlesGap) / 3.025f);
			}
			final int relatedArticleHeight = relatedArticleWidth * 170 / 280;

			// With that 176px image the title starts at 182.5, is 360 - 176 - 13 = 171 wide, and
			// the category label sits 360 - 182.5 + 6.5 = 184 from the right edge, below the
			// image.
			final float placeholderLeft = relatedArticleWidth + 6.5f;
			final float relatedArticleTitleWidth = bodyMaxWidth - relatedArticleWidth - HTML_BODY_MARGIN;
			final float relatedArticleCategoryRight = bodyMaxWidth - placeholderLeft + relatedArticlesGap;

			int pos = 0;
			while (pos < body.length()) {
				int pos1 = body.indexOf("<!--cnc-article:", pos);
				if (pos1 < 0) {
					break;
				}
				// pos moves past "-->"; 16 is the length of "<!--cnc-article:", so
				// "<!--cnc-article:123-->" yields the id "123". The card contains no
				// "<!--cnc-article:" text, so searching on from pos cannot match it again.
				pos = body.indexOf("-->", pos1) + 3;
				String placeholder = body.substring(pos1, pos);
				String body1 = body.substring(0, pos1);
				String body2 = body.substring(pos);
				String id = placeholder.substring(16, placeholder.length() - 3);
				String replacement = "";
				final Article articleData = article.getLinkedArticle(id);
				if (articleData != null) {
					// The themed category color is written as six hex digits, as in
					// getColorString; the category name is upper-cased with toUpperCase() and its
					// default locale.
					final String categoryColor = String.format("%06x", articleData.getCategoryColorThemed(context) & 0xffffff);
					replacement += "<p>" +
							"<div class=\"cardview\">" +
							"<a href=\"cnc-article:" + id + "\" style=\"position:relative;display:block;text-decoration:none;\">" +
							"<div class=\"related-article\" style=\"width:100%;height:" + relatedArticleHeight + "px;overflow: hidden\">" +
							"<img src=\"" + articleData.getImageUrl() + "\" width=\"" + relatedArticleWidth + "\" height=\"" + relatedArticleHeight + "\" " +
							"style=\"position:relative;z-index:1;top:0;left:0;object-fit:cover;overflow:hidden;min-height:" + relatedArticleHeight + ";max-height:" + relatedArticleHeight + "\"" +
							" onerror=\"this.style.visibility='hidden'\"/>" +
							"<span class=\"related-category\" style=\"position:absolute;bottom:0;right:" + relatedArticleCategoryRight + ";z-index:1;color:#" + categoryColor + "\">" + articleData.getCategoryName().toUpperCase() + "</span>";
					if (articleData.isPremium()) {
						replacement += "<span class=\"premium-tag\" style=\"position:absolute;top:0;left:0;z-index:1\">" + context.getString(R.string.premium) + "</span>";
					}
					replacement += "<div class=\"related-title\" style=\"position:absolute;top:0;padding-top:5;left:" + placeholderLeft + ";width:" + relatedArticleTitleWidth + ";\"><strong>" + articleData.getTitle() + "</strong></div>" +
							// placeholder - jenom kvuli zachovani velikosti boxiku umistenemu nad nim
							"<div class=\"related-placeholder\" style=\"position:absolute;z-index:0;top:0;left:0;width:" + relatedArticleWidth + "px;height:" + relatedArticleHeight + "px\"></div>" +
							"</div>" +
							"</a>" +
							"</div>" +
							"</p>";
				} else {
					// placeholder se odstrani, hleda se dal od stejneho mista
					pos = pos1;
				}
				body = body1 + replacement + body2;
			}
			article.setBody(body);
		}
	}

	private String processBodyIframes(String body, Context context) {
		final float bodyMaxWidth = getBodyMaxWidth(context);
		// 16:9
		final float boxHeight = bodyMaxWidth * 180 / 320;

		// Percent offsets that center the 61x43 play image: for a 360px body the box is 360 * 180
		// / 320 = 202.5 high, left is (100 - 6100/360) / 2 = 41.5 and top is (100 - 4300/202.5) /
		// 2 = 39.4.
		final float ytLogoLeft = (100 - 6100 / bodyMaxWidth) / 2;
		final float ytLogoTop = (100 - 4300 / boxHeight) / 2;

		int pos = 0;
		while (pos < body.length()) {
			int pos1 = body.indexOf("<iframe", pos);
			if (pos1 < 0) {
				break;
			}
			pos = body.indexOf("</iframe>", pos1);
			if (pos > 0) {
				pos = pos + 9;
			} else {
				pos = body.indexOf("/>", pos1);
				if (pos > 0) {
					pos = pos + 2;
				} else {
					return body;
				}
			}
			String iframe = body.substring(pos1, pos);
			String body1 = body.substring(0, pos1);
			String body2 = body.substring(pos);

			// first check if it's a youtube video
			final String urlYoutubeEmbed = "www.youtube.com/embed/";
			final int ytVideoIdStart = iframe.indexOf(urlYoutubeEmbed);
			if (ytVideoIdStart >= 0) {
				final int ytVideoIdEnd = iframe.indexOf("\"", ytVideoIdStart);
				// The id runs from the embed path to the next double quote and is cut to 11
				// characters, so "abcdefghijk?rel=0" becomes "abcdefghijk".
				String videoId = iframe.substring(ytVideoIdStart + urlYoutubeEmbed.length(), ytVideoIdEnd);
				if (videoId.length() > 11) {
					videoId = videoId.substring(0, 11);
				}
				//https://img.youtube.com/vi/[video-id]/mqdefault.jpg
				iframe = "<p>" +
						"<div class=\"cardview\">" +
						"<a href=\"youtube:" + videoId + "\" style=\"position:relative;display:block\">" +
						"<div class=\"placeholder\" style=\"width:100%;height:" + boxHeight + "px\">" +
						"<img src=\"https://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\" style=\"position:relative;z-index:1;width:100%!important;height:" + boxHeight + "!important\" onerror=\"this.style.visibility='hidden'\"/>" +
						"<img src=\"file:///android_asset/play_yt.png\" width=\"61\" style=\"position:absolute;z-index:2;left:" + ytLogoLeft + "%;top:" + ytLogoTop + "%;height:43;\"/>" +
						"</div>" +
						"</a>" +
						"</div>" +
						"<p>";
			} else {
				// jenom sirka a vyska
				float urlWidth = bodyMaxWidth;
				// Integer.decode turns "640" into 640, while a value like "100%" fails and keeps
				// the body width; 0 also falls back to it. The written width is capped, so 640
				// becomes "360.0" on a 360px body.
				int widthPos = iframe.indexOf(" width=\"");
				if (widthPos > 0) {
					widthPos += 8;
					int widthPosEnd = iframe.indexOf('\"', widthPos);
					final String widthStr = iframe.substring(widthPos, widthPosEnd);
					try {
						urlWidth = Integer.decode(widthStr);
					} catch (Exception ignored) {
					}
					if (urlWidth == 0) {
						urlWidth = bodyMaxWidth;
					}
					final float boxWidth = urlWidth > bodyMaxWidth ? bodyMaxWidth : urlWidth;
					iframe = iframe.substring(0, widthPos) + boxWidth + iframe.substring(widthPosEnd);
				}

				// Height is scaled by body width over the original width, not the capped one:
				// height 360 with width 640 becomes 360 * 360 / 640 = 202.5. Without a width
				// attribute the factor is 1. Heights that are zero or can't be decoded stay as
				// they are.
				int heightPos = iframe.indexOf(" height=\"");
				if (heightPos > 0) {
					heightPos += 9;
					int heightPosEnd = iframe.indexOf('\"', heightPos);
					final String heightStr = iframe.substring(heightPos, heightPosEnd);
					int urlHeightPx = 0;
					try {
						urlHeightPx = Integer.decode(heightStr);
					} catch (Exception ignored) {
					}
					if (urlHeightPx > 0) {
						float urlHeight = urlHeightPx * bodyMaxWidth / urlWidth;
						iframe = iframe.substring(0, heightPos) + urlHeight + iframe.substring(heightPosEnd);
					}
				}
			}
			body = body1 + iframe + body2;
		}
		return body;
	}

	/**
	 * Replaces each "<!--cnc-video:ID-->" comment with a card for the article's video of that id:
	 * thumbnail, optional premium tag, centered play image and, when the video has text, a
	 * description box below. Unknown ids remove the placeholder, and the search resumes at the
	 * same spot.
	 */
	private void processBodyVideos(Article article, Context context) {
		final String placeHolderPrefix = "<!--cnc-video:";
		final String placeHolderPostfix = "-->";
		String body = article.getBody();
		if (!TextUtils.isEmpty(body)) {
			final float bodyMaxWidth = getBodyMaxWidth(context);
			final int videoWidth = 620;
			final int videoHeight = 400;
			// 155:100
			final float boxHeight = bodyMaxWidth * videoHeight / videoWidth;

			// The box uses a 620:400 ratio, 232.3 high for a 360px body; the 58x58 play image then
			// sits at left (100 - 5800/360) / 2 = 41.9% and top (100 - 5800/232.3) / 2 = 37.5%.
			final float playLogoLeft = (100.0f - 5800.f / bodyMaxWidth) / 2;
			final float playLogoTop = (100.0f - 5800.f / boxHeight) / 2;

			final String placeHolderClass = "related-placeholder";

			int pos = 0;
			while (pos < body.length()) {
				int pos1 = body.indexOf(placeHolderPrefix, pos);
				if (pos1 < 0) {
					break;
				}
				pos = body.indexOf(placeHolderPostfix, pos1) + placeHolderPostfix.length();
				String placeholder = body.substring(pos1, pos);
				String body1 = body.substring(0, pos1);
				String body2 = body.substring(pos);
				String id = placeholder.substring(placeHolderPrefix.length(), placeholder.length() - placeHolderPostfix.length());
				String replacement = "";
				final Video video = article.getVideo(id);
				if (video != null) {
					// Videos with text use the related-placeholder class, whose light background
					// belongs with the description box; others get the plain placeholder color.
					final boolean usePlaceHolderRelatedClass = !TextUtils.isEmpty(video.getText());
					replacement += "<div class=\"cardview\">" +
							"<a href=\"cnc-video:" + id + "\" style=\"position:relative;display:block\">" +
							"<div class=\"" + (usePlaceHolderRelatedClass ? placeHolderClass : "placeholder") + "\" style=\"width:" + ("100%") + ";height:" + boxHeight + "px\">" +
							// video thumb
							"<img src=\"" + video.getImageUrl() + "\" style=\"position:relative;z-index:1;width:" + "100%!important;height:" + boxHeight + "!important;object-fit:cover\" onerror=\"this.style.visibility='hidden'\"/>";
					if (video.isPremium()) {
						replacement += "<span class=\"premium-tag\" style=\"position:absolute;top:0;left:0;z-index:1\">" + context.getString(R.string.premium) + "</span>";
					}
					// play logo
					replacement += "<img src=\"file:///android_asset/play.png\" style=\"position:absolute;z-index:2;left:" + playLogoLeft + "%;top:" + playLogoTop + "%;width:58;height:58\"/>" +
							"</div>" +
							"</a>";
					if (usePlaceHolderRelatedClass) {
						final String description = video.getText();
						replacement += "<div class=\"description\">" + description + "</div>";
					}
					replacement += "</div>";
				} else {
					// placeholder se odstrani, hleda se dal od stejneho mista
					pos = pos1;
				}
				body = body1 + replacement + body2;
			}
			article.setBody(body);
		}
	}

	/**
	 * Wraps each "<div id=\"embed-" element, up to the first closing div after it, in a
	 * "mall-embed" div that picks up the card styling. pos then jumps past the whole wrapper,
	 * which keeps the same element from being wrapped again.
	 */
	private void processBodyVideosMallTv(Article article, Context context) {
		String body = article.getBody();
		if (TextUtils.isEmpty(body)) {
			return;
		}
		int pos = 0;
		while (pos < body.length()) {
			int pos1 = body.indexOf("<div id=\"embed-", pos);
			if (pos1 < 0) {
				break;
			}
			pos = body.indexOf("</div>", pos1) + "</div>".length();
			String mallTvVideo = body.substring(pos1, pos);
			String body1 = body.substring(0, pos1);
			String body2 = body.substring(pos);
			String replacement = "<div class=\"mall-embed\">" + mallTvVideo + "</div>";
			body = body1 + replacement + body2;
			pos = pos1 + replacement.length();
		}
		article.setBody(body);
	}

	/**
	 * With the dark theme on, adds data-theme="dark" right after the class attribute of each tweet
	 * blockquote; pos moves past the class text, so each blockquote is changed once. A null body
	 * or the light theme returns the input unchanged.
	 */
	public static String processHtmlTweets(String body, Context context) {
		// v tmavem motivu se tweety zobrazi tmave
		if (body != null && Tools.isDarkThemeEnabled(context)) {
			StringBuilder html = new StringBuilder(body);
			int pos = 0;
			while (pos < html.length()) {
				final int blockquotePos = html.indexOf("<blockquote class=\"twitter-tweet\"", pos);
				if (blockquotePos < 0) {
					break;
				}
				pos = blockquotePos + "<blockquote class=\"twitter-tweet\"".length();
				html.insert(pos, " data-theme=\"dark\"");
			}
			return html.toString();
		}
		return body;
	}

	/**
	 * The paragraph-wrapped forms are removed before the bare comment; removing the comment first
	 * would leave empty "<p></p>" paragraphs behind.
	 */
	private String removeArtObjectPlaceholder(String body, String artObjectId) {
		return body.replace("<p><!--" + artObjectId + "--></p>", "").replace("<p> <!--" + artObjectId + "--></p>", "").replace("<!--" + artObjectId + "-->", "");
	}

	/**
	 * Runs cleanIssueDir on the issue root of internal storage and, when it exists, of external
	 * storage.
	 */
	public void cleanIssues(Context context) {
		final File rootDir = context.getFilesDir();
		final String separator = File.separator;
		final File rootDirIssues = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
		if (rootDirIssues.exists()) {
			cleanIssueDir(rootDirIssues);
		}
		final File rootExternalDir = context.getExternalFilesDir(null);
		if (rootExternalDir != null) {
			final File rootExternalDirIssues = new File(rootExternalDir.getAbsolutePath() + separator + DIR_ISSUES);
			if (rootExternalDirIssues.exists()) {
				cleanIssueDir(rootExternalDirIssues);
			}
		}
	}

	/**
	 * Removes each entry under both issue roots; the roots themselves remain.
	 */
	public void deleteAllIssues(Context context) {
		final File rootDir = context.getFilesDir();
		final File[] files = new File(rootDir.getAbsolutePath() + File.separator + DIR_ISSUES).listFiles();
		if (files != null) {
			for (File file : files) {
				cz.dornetix.tools.Tools.deleteRecursive(file);
				file.delete();
			}
		}
		final File rootExternalDir = context.getExternalFilesDir(null);
		if (rootExternalDir != null) {
			final File[] externalFiles = new File(rootExternalDir.getAbsolutePath() + File.separator + DIR_ISSUES).listFiles();
			if (externalFiles != null) {
				for (File file : externalFiles) {
					cz.dornetix.tools.Tools.deleteRecursive(file);
					file.delete();
				}
			}
		}
	}

	/**
	 * Deletes the issue's directory from the current storage root and then recomputes the
	 * downloaded flag, which looks at both roots, so a complete copy on the other root still
	 * counts.
	 */
	public void deleteIssue(Issue issue) {
		// The same storage root that downloadIssue wrote the pages to.
		final File rootExternalDir = cz.dornetix.tools.Tools.isMemoryCard() ? context.getExternalFilesDir(null) : context.getFilesDir();
		if (rootExternalDir != null) {
			final String separator = File.separator;
			final File rootDirIssues = new File(rootExternalDir.getAbsolutePath() + separator + DIR_ISSUES);
			final File issueDir = new File(rootDirIssues.getAbsolutePath() + separator + issue.getId());
			if (issueDir.exists()) {
				cz.dornetix.tools.Tools.deleteRecursive(issueDir);
			}
			issue.setDownloaded(isIssueDownloaded(issue, context));
		}
	}

	/**
	 * Downloads a print issue in three stages, each with its own error code: preparing directories
	 * and the page-list URL (RESULT_ERROR), fetching and parsing the XML page list (the response
	 * code or RESULT_PARSE_ERROR), and saving each page as a numbered file (the response code or
	 * RESULT_ERROR). A failure part way leaves the pages written so far on disk.
	 */
	public int downloadIssue(Issue issue, Context context) {
		File issueDir;
		String url;
		ArrayList<String> pageUrls;
		try {
			if (!cz.dornetix.tools.Tools.isConnected(context)) {
				return RESULT_NO_CONNECTION;
			}
			File rootDir = context.getFilesDir();
			if (cz.dornetix.tools.Tools.isMemoryCard()) {
				rootDir = context.getExternalFilesDir(null);
			}
			if (rootDir == null) {
				return RESULT_WRITE_ERROR;
			}
			final String separator = File.separator;
			final File rootDirIssues = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
			if (!rootDirIssues.exists()) {
				rootDirIssues.mkdir();
			}
			issueDir = new File(rootDirIssues.getAbsolutePath() + separator + issue.getId());
			if (!issueDir.exists()) {
				issueDir.mkdir();
			}
			CNCData.refreshLoginSession(context);
			issue.setProgress(5, true);
			// Fills the %1 and %2 markers with the issue's year and number.
			url = URL_ISSUE_DATA.replace("%1", issue.getYear()).replace("%2", issue.getNumber());
			pageUrls = new ArrayList<>();
		} catch (Exception e) {
			return RESULT_ERROR;
		}

		// seznam stranek vydani
		try {
			final DataResponse response = DataUtil.download(url).withHeadParams(getUserParams()).asByteArray();
			if (response.failed()) {
				return response.getResultCode();
			}
			final byte[] data = response.getByteArray();
			if (data == null) {
				return RESULT_PARSE_ERROR;
			}
			// A reply starting with the nine bytes "No access" means no rights to the issue; a
			// reply shorter than nine bytes makes arraycopy throw and ends as RESULT_PARSE_ERROR.
			final byte[] header = new byte[9];
			System.arraycopy(data, 0, header, 0, 9);
			if (new String(header, StandardCharsets.UTF_8).startsWith("No access")) {
				return RESULT_AUTHORIZE_ERROR;
			}
			// Each "page" element's src attribute is one page URL; elements without it are
			// skipped, so the file numbering follows the kept URLs.
			final NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(data))).getElementsByTagName("page");
			for (int i = 0; i < nodeList.getLength(); i++) {
				final String pageUrl = ((Element) nodeList.item(i)).getAttribute("src");
				if (!TextUtils.isEmpty(pageUrl)) {
					pageUrls.add(pageUrl);
				}
			}
		} catch (Exception e) {
			return RESULT_PARSE_ERROR;
		}

		// stranky samotne
		try {
			issue.setProgress(10, true);
			long dataSize = 0;
			for (int i = 0; i < pageUrls.size(); i++) {
				// Pages are named 0, 1, 2 and so on; their summed sizes become the issue's data
				// size, which isIssueDownloaded later compares.
				final File pageFile = new File(issueDir.getAbsolutePath() + File.separator + i);
				final DataResponse response = DataUtil.download(pageUrls.get(i)).withHeadParams(getUserParams()).toZipFile(pageFile);
				if (response.failed()) {
					return response.getResultCode();
				}
				dataSize += pageFile.length();
				// Progress after page i is i * 90 / n + 10 in integer arithmetic: 20 pages give 10
				// after the first and 95 after the last, then 100 once the info file is saved.
				issue.setProgress(i * 90 / pageUrls.size() + 10, true);
			}
			issue.setDataSize(dataSize);
			issue.setPagesCount(pageUrls.size());
			// Size and page count are set before saveIssueInfo so the info file carries them for
			// loadIssueInfo and cleanIssueDir.
			issue.setDownloaded(isIssueDownloaded(issue, context));
			saveIssueInfo(issue, context);
			issue.setProgress(100, true);
			return RESULT_OK;
		} catch (Exception e) {
			return RESULT_ERROR;
		}
	}

	public ArticleCache getArticleCache() {
		return articleCache;
	}

	/**
	 * Fetches one page of articles for a tag whose name comes from category.getName(); a non-zero
	 * category color overrides each article's color. Returns RESULT_ERROR when the reply is not a
	 * JSON array and RESULT_PARSE_ERROR on any exception, with articles parsed before it left in
	 * the list.
	 */
	public int getArticlesForTag(Category category, ArrayList<Article> additionalArticles, int page) {
		String url = URL_TAG_ARTICLES;
		url = url.replace("%1", category.getName());
		url = url.replace("%2", Integer.toString(page));
		if (cz.dornetix.tools.Tools.isConnected(context)) {
			try {
				final DataResponse serverResult = DataUtil.download(url).withHeadParams(getUserParams()).asJSONArray();
				final JSONArray jsonObjects = serverResult.getJSONArray();
				if (jsonObjects != null) {
					for (int j = 0; j < jsonObjects.length(); j++) {
						final Article newArticle = Article.fromJson(jsonObjects.getJSONObject(j));
						if (newArticle != null) {
							if (category.getColor() != 0) {
								newArticle.setCategoryColor(category.getColor());
							}
							additionalArticles.add(newArticle);
						}
					}
				} else {
					return RESULT_ERROR;
				}
			} catch (Exception e) {
				return RESULT_PARSE_ERROR;
			}
		} else {
			return RESULT_NO_CONNECTION;
		}
		return RESULT_OK;
	}

	/**
	 * Applies the card rewrites to the stored body in a fixed order (linked articles, videos,
	 * embeds), then the tweet theming, and wraps the result in a full HTML page. Each call
	 * rewrites the body held in the article. A null body shows the error string and marks the body
	 * ready only for premium articles.
	 */
	public String getBodyForArticle(Article article, Context context) {
		processBodyArticles(article, context);
		processBodyVideos(article, context);
		processBodyVideosMallTv(article, context);
		final String body = processHtmlTweets(article.getBody(), context);
		final String bgColor = DataManager.getColorString(R.color.background, context);
		final String titleColor = DataManager.getColorString(R.color.text, context);
		final String bodyTextColor = DataManager.getColorString(R.color.text_body, context);
		final String placeholderColor = DataManager.getColorString(R.color.placeholder, context);
		final String placeholderLightColor = DataManager.getColorString(R.color.placeholder_light, context);
		final String secondaryTextColor = DataManager.getColorString(R.color.text_secondary, context);
		final String cellBgColor = DataManager.getColorString(R.color.cell_bg, context);
		final String linkColor = DataManager.getColorString(R.color.text_red, context);
		// Two extra hex digits make an eight-digit #RRGGBBAA color with alpha 0x48, about 28%
		// opacity, for the tap highlight.
		final String touchColor = DataManager.getColorString(R.color.selector_web, context) + "48";
		final String res;
		if (body == null) {
			res = context.getString(R.string.article_data_error);
			article.setBodyReady(article.isPremium());
		} else {
			res = body;
			article.setBodyReady(true);
		}
		return "<html>" +
				"<head>" +
				"<style type=\"text/css\">" + articleCSS +
				"* {-webkit-tap-highlight-color:#" + touchColor + "}" +
				"a {color:#" + linkColor + "}" +
				"body {color:#" + bodyTextColor + "}" +
				"h1, h2, h3, h4, h5 {color:#" + titleColor + "}" +
				".related-title {color:#" + titleColor + "}" +
				".placeholder {background-color:#" + placeholderColor + ";}" +
				".related-placeholder {background-color:#" + placeholderLightColor + ";}" +
				".related-article, .related-category, .match-overview, table, .vp-embed-wrapper, .embed-mall-tv, .splayerContainer {background-color:#" + cellBgColor + ";}" +
				".description {color:#" + secondaryTextColor + ";background-color:#" + cellBgColor + "}" +
				"html {background-color:#" + bgColor + "}" +
				"</style>" +
				"</head>" +
				"<body>" + res + "</body>" +
				"</html>";
	}

	/**
	 * Lists issues found on disk under both storage roots: each subdirectory holding an info file
	 * of its own name becomes an Issue loaded from that file, marked downloaded and dated from its
	 * stored time. The list is sorted with Issue.IssueComparator.
	 */
	public ArrayList<Issue> getDownloadedIssues(Context context) {
		final ArrayList<Issue> issues = new ArrayList<>();
		final SimpleDateFormat sdf = new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault());
		// 1 - internal storage
		File rootDir = context.getFilesDir();

		// The literal "iss" has the same value as DIR_ISSUES.
		File rootDirIssues = new File(rootDir.getAbsolutePath() + File.separator + "iss");
		if (rootDirIssues.exists()) {
			final File[] files = rootDirIssues.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						final File indexFile = new File(f, f.getName());
						if (indexFile.exists()) {
							// kniha ulozena
							final Issue issue = new Issue(f.getName());
							loadIssueInfo(issue, context);
							issue.setDate(sdf.format(new Date(issue.getTime())));
							issue.setDownloaded(true);
							issues.add(issue);
						}
					}
				}
			}
		}
		// 2 - external storage
		rootDir = context.getExternalFilesDir(null);
		if (rootDir != null) {
			rootDirIssues = new File(rootDir.getAbsolutePath() + File.separator + "iss");
			if (rootDirIssues.exists()) {
				final File[] files = rootDirIssues.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isDirectory()) {
							final File indexFile = new File(f, f.getName());
							if (indexFile.exists()) {
								// kniha ulozena
								final Issue issue = new Issue(f.getName());
								loadIssueInfo(issue, context);
								issue.setDate(sdf.format(new Date(issue.getTime())));
								issue.setDownloaded(true);
								issues.add(issue);
							}
						}
					}
				}
			}
		}

		Collections.sort(issues, new Issue.IssueComparator());
		return issues;
	}

	/**
	 * Searches from the newest entry backwards and returns the first issue whose id matches, or
	 * null.
	 */
	public Issue getDownloadingIssue(String id) {
		final int c = downloadingIssues.size();
		for (int i = c - 1; i >= 0; i--) {
			Issue issue = downloadingIssues.get(i);
			if (issue.getId().equals(id)) {
				return issue;
			}
		}
		return null;
	}

	public HomePage getHomePage() {
		return homePage;
	}

	public HomePage getHomePageBpz() {
		return homePageBpz;
	}

	/**
	 * Reads the issue list from a cache file, first refreshing that file with a limit of 14 when
	 * download is true. After a successful parse the download's result code is returned, so
	 * callers get the saved list together with a failed refresh code; a missing or broken file
	 * gives RESULT_PARSE_ERROR.
	 */
	public int getIssueList(boolean download, ArrayList<Issue> issues, Context context) {
		final File xmlFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + FILE_ISSUE_LIST);
		// i pri chybe stahovani se nacte posledni ulozeny seznam
		int result = RESULT_OK;
		if (download) {
			final DataResponse dataResponse = DataUtil.download(URL_ISSUE_LIST + "&limit=14").withHeadParams(getUserParams()).toFile(xmlFile);
			result = dataResponse.getResultCode();
		}

		try {
			final DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			final Document doc = docBuilder.parse(xmlFile);
			final NodeList nodeList = doc.getElementsByTagName("vydani");
			parseIssueList(nodeList, issues, context);
			return result;
		} catch (Exception e) {
			return RESULT_PARSE_ERROR;
		}
	}

	/**
	 * Fetches one page of a category's articles. Sport categories reply with an object holding
	 * "articles", the others with a bare array; FLASH_NEWS_ID replaces the whole URL before the
	 * page parameter is added. Articles without a category name get the category's upper-cased
	 * name, a non-zero category color overrides theirs, and premium sport articles are left out.
	 * Returns 0 unless an exception occurs, also when no data came back.
	 */
	public int getMoreArticlesForCategory(Category category, ArrayList<Article> articles, int page) {
		int res = RESULT_ERROR;
		try {
			final int magazineId = category.getMagazine();
			String url;
			switch (magazineId) {
				case MAGAZINE_SPORT:
					url = URL_CATEGORY_SPORT;
					break;
				case MAGAZINE_BLESK:
				default:
					url = URL_CATEGORY_BLESK;
					break;
			}
			url += category.getId();
			if (category.getId() == FLASH_NEWS_ID) {
				url = URL_CATEGORY_FLASH_NEWS;
			}
			url += "?page=" + page;

			DataResponse result;
			JSONArray jsonArray = null;
			if (magazineId == MAGAZINE_SPORT) {
				JSONObject jsonObject = DataUtil.download(url).withHeadParams(getUserParams()).asJSONObject().getJSONObject();
				if (jsonObject != null) {
					jsonArray = jsonObject.getJSONArray("articles");
				}
			} else {
				result = DataUtil.download(url).withHeadParams(getUserParams()).asJSONArray();
				jsonArray = result.getJSONArray();
			}
			if (jsonArray != null) {
				for (int j = 0; j < jsonArray.length(); j++) {
					final Article newArticle = Article.fromJson(jsonArray.getJSONObject(j), magazineId);
					if (newArticle != null) {
						if (TextUtils.isEmpty(newArticle.getCategoryName())) {
							newArticle.setCategoryName(category.getName().toUpperCase(Locale.getDefault()));
						}
						if (category.getColor() != 0) {
							newArticle.setCategoryColor(category.getColor());
						}
						if (newArticle.getMagazineId() != MAGAZINE_SPORT || !newArticle.isPremium()) {
							articles.add(newArticle);
						}
					}
				}
			}
			res = 0;
		} catch (Exception e) {
			// nothing to do here
		}
		return res;
	}

	/**
	 * Appends issues fetched from the given offset and limit; a failed response returns its code
	 * and anything unparsable gives RESULT_PARSE_ERROR.
	 */
	public int getMoreIssueList(int offset, int limit, ArrayList<Issue> issues, Context context) {
		if (cz.dornetix.tools.Tools.isConnected(context)) {
			try {
				final DataResponse response = DataUtil.download(URL_ISSUE_LIST + "&offset=" + offset + "&limit=" + limit).withHeadParams(getUserParams()).asByteArray();
				final byte[] result = response.getByteArray();
				if (response.failed()) {
					return response.getResultCode();
				}
				final DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				final Document doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(result)));
				final NodeList nodeList = doc.getElementsByTagName("vydani");
				parseIssueList(nodeList, issues, context);
				return RESULT_OK;
			} catch (Exception e) {
				return RESULT_PARSE_ERROR;
			}
		}
		return RESULT_NO_CONNECTION;
	}

	public GoOfflineTask getOfflineTask() {
		return offlineTask;
	}

	/**
	 * Fetches one page of live posts, optionally filtered by flag and by commentator; these
	 * requests carry no user headers and page 0 adds no page parameter. Returns RESULT_PARSE_ERROR
	 * for a successful reply that is not an array, the response code for a failed one and
	 * RESULT_ERROR for exceptions.
	 */
	public int getPostsForFeed(Feed feed, int postPage, ArrayList<Feed.Post> posts, Feed.Flag flag, Feed.Commentator commentator) {
		try {
			String url = URL_FEED_POSTS_BLESK + feed.getId();
			if (feed.getMagazineId() == MAGAZINE_SPORT) {
				url = URL_FEED_POSTS_SPORT + feed.getId();
			}
			if (postPage > 0) {
				url += "&reportPage=" + postPage;
			}
			if (flag != null) {
				url += "&filter=" + flag.getId();
			}
			if (commentator != null) {
				url += "&commentator[0]=" + commentator.getId();
			}
			DataResponse dataResponse = DataUtil.download(url).asJSONArray();
			final JSONArray response = dataResponse.getJSONArray();
			if (response != null) {
				for (int i = 0; i < response.length(); i++) {
					final Feed.Post newPost = Feed.Post.fromJson(response.getJSONObject(i), feed.getTitle());
					if (newPost != null) {
						posts.add(newPost);
					}
				}
				return RESULT_OK;
			} else {
				if (dataResponse.isSuccessful()) {
					return RESULT_PARSE_ERROR;
				} else {
					return dataResponse.getResultCode();
				}
			}
		} catch (Exception e) {
			return RESULT_ERROR;
		}
	}

	/**
	 * Rebuilds an Article for each saved cache entry, loads it through initDataForArticle without
	 * forcing a refresh and then calls releaseData; an empty list image falls back to the article
	 * image. Load errors are ignored, and the result is always RESULT_OK.
	 */
	public int getSavedArticles(ArrayList<Article> articles) {
		final ArrayList<CachedArticle> cachedArticles = articleCache.getSavedArticles();
		for (int i = 0; i < cachedArticles.size(); i++) {
			final CachedArticle cachedArticle = cachedArticles.get(i);
			if (cachedArticle.isSaved()) {
				final Article article = new Article(Integer.decode(cachedArticle.getId()),  cachedArticle.getMagazineId());
				article.setLastEditTime(cachedArticle.getLastEditTime());
				initDataForArticle(article, false, context);
				article.releaseData();
				if (TextUtils.isEmpty(article.getImageUrl())) {
					article.setImageUrl(article.getArtImageUrl());
				}
				articles.add(article);
			}
		}
		return RESULT_OK;
	}

	/**
	 * Starts a new offline download on the shared thread pool; the task's constructor already
	 * marks the manager as downloading.
	 */
	public void goOffline(MainActivity activity) {
		offlineTask = new GoOfflineTask(activity);
		offlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Nahraje data o clanku.
	 * Predpoklada, ze clanek ma vyplnene vsechny atributy.
	 * Jestli uz byl dostupny v cachi, data neaktualizuje, jinak je nahraje.
	 *
	 * @param article clanek
	 * @param noCache pokud je true, data se stahuji znovu a zaznam v cachi se odstrani
	 * @param context kontext
	 * @return chybovy stav
	 */
	public int initDataForArticle(Article article, boolean noCache, Context context) {
		// Clearing the ready flag first means every early return below leaves it false;
		// getBodyForArticle sets it later. A body already in memory is reused unless noCache is
		// true.
		article.setBodyReady(false);
		if (article.getBody() != null && !noCache) {
			return RESULT_OK;
		}
		CachedArticle cachedArticle = articleCache.get(article);
		// clanek ulozen
		boolean isArticleSaved = false;
		// clanek je potreba stahnout znovu
		boolean forceRefreshArticle = noCache;
		// platnost clanku vyprsela
		boolean isLastEditDateExpired = false;
		// An entry is stale when the article's last edit time is later than the cached one, e.g.
		// 10:05 against 10:00. For premium articles, a mismatch between the entry's premium flag
		// and the current subscription forces a refresh.
		if (cachedArticle != null) {
			isArticleSaved = cachedArticle.isSaved();
			//porovnani data posledni editace, pokud je na serveru novejsi pak smazat a stahnou se nova data
			final Date lastEditServer = new Date(article.getLastEditTime());
			final Date lastEditClient = new Date(cachedArticle.getLastEditTime());
			isLastEditDateExpired = lastEditServer.after(lastEditClient);
			if (article.isPremium()) {
				if ((!cachedArticle.isPremium() && CNCData.isSubscriptionActive(context)) || (cachedArticle.isPremium() && !CNCData.isSubscriptionActive(context))) {
					forceRefreshArticle = true;
				}
			}
		}
		// Stale entries are dropped only while online; offline, the old file is still read.
		if (isLastEditDateExpired && cz.dornetix.tools.Tools.isConnected(context)) {
			articleCache.remove(cachedArticle);
			cachedArticle = null;
		}

		boolean articleFound = false;
		// A forced refresh needs a connection; without one RESULT_NO_CONNECTION is returned and
		// the cache is left untouched.
		if (forceRefreshArticle) {
			if (cz.dornetix.tools.Tools.isConnected(context)) {
				if (cachedArticle != null) {
					articleCache.remove(cachedArticle);
				}
			} else {
				return RESULT_NO_CONNECTION;
			}
		} else {
			if (cachedArticle != null) {
				articleFound = true;
			}
		}
		// pokud jsou data v cachi, pouziju je - jinak stahuju online
		int result = RESULT_OK;
		// A missing cache entry after the download means it did not complete, and its result is
		// returned.
		if (!articleFound) {
			result = downloadArticleData(article, false, context);
			cachedArticle = articleCache.get(article);
			if (cachedArticle == null) {
				return result;
			}
			// premiovy clanek s aktivnim predplatnym, ale v cachi je verze bez predplatneho - stahnout znovu
			if (article.isPremium() && CNCData.isSubscriptionActive(context) && !cachedArticle.isPremium()) {
				final Bundle bundle = Analytics.bundleArticle(article);
				bundle.putString("error_type", "1");
				Analytics.logEvent("article_dataError", bundle);
				result = downloadArticleData(article, true, context);
				cachedArticle = articleCache.get(article);
				if (cachedArticle == null) {
					return result;
				}
			}
		}
		// ulozeny clanek prenesu do slozky sav a pripravim data pro offline
		if (isArticleSaved) {
			saveArticle(article, context);
			// hledam novy soubor s clankem
			cachedArticle = articleCache.get(article);
			if (cachedArticle == null) {
				return RESULT_FILE_NOT_FOUND;
			}
		}

		final File cacheFile = new File(cachedArticle.getFile());
		// Body and other fields come from the file; premium data is marked only for premium
		// articles while the subscription is active.
		final boolean successFromRead = Article.readFromFile(article, cacheFile);
		if (successFromRead) {
			article.setPremiumData(article.isPremium() && CNCData.isSubscriptionActive(context));
		} else {
			return RESULT_ERROR;
		}

		return RESULT_OK;
	}

	/**
	 * Loads the gallery's items and returns the initFromJson result, the response code when no
	 * JSON came back, RESULT_ERROR on an exception or RESULT_NO_CONNECTION offline.
	 */
	public int initDataForPhotoGallery(PhotoGallery photoGallery) {
		int result = RESULT_ERROR;
		if (cz.dornetix.tools.Tools.isConnected(context)) {
			CNCData.refreshLoginSession(context);
			try {
				DataResponse dataResponse = DataUtil.download(URL_PHOTOGALLERY + photoGallery.getId()).withHeadParams(getUserParams()).asJSONObject();
				final JSONObject jsonGallery = dataResponse.getJSONObject();
				if (jsonGallery != null) {
					result = photoGallery.initFromJson(jsonGallery);
				} else {
					result = dataResponse.getResultCode();
				}
			} catch (Exception ignored) {
			}
		} else {
			return RESULT_NO_CONNECTION;
		}
		return result;
	}

	public boolean isArticleSaved(Article article) {
		final CachedArticle cachedArticle = articleCache.get(article);
		return cachedArticle != null && cachedArticle.isSaved();
	}

	public boolean isDownloadingOffline() {
		return downloadingOffline;
	}

	/**
	 * Reads the binary info file written by saveIssueInfo: version byte, time, page index and page
	 * count as unsigned shorts, data size, and from version 1 on the thumbnail URL, which only
	 * fills an empty thumbnail. Internal storage is tried first, then external; a missing file
	 * leaves the issue unchanged.
	 */
	public void loadIssueInfo(Issue issue, Context context) {
		try {
			File rootDir = context.getFilesDir();
			final String separator = File.separator;
			rootDir = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
			File issueDir = new File(rootDir.getAbsolutePath() + separator + issue.getId());
			File issueInfoFile = new File(issueDir.getAbsolutePath() + separator + issue.getId());
			if (!issueInfoFile.exists()) {
				rootDir = context.getExternalFilesDir(null);
				if (rootDir != null) {
					rootDir = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
					issueDir = new File(rootDir.getAbsolutePath() + separator + issue.getId());
					issueInfoFile = new File(issueDir.getAbsolutePath() + separator + issue.getId());
				}
			}
			if (issueInfoFile.exists()) {
				DataInputStream dis = new DataInputStream(new FileInputStream(issueInfoFile));
				final int version = dis.readUnsignedByte();
				final long time = dis.readLong();
				final int pageIndex = dis.readUnsignedShort();
				final int pagesCount = dis.readUnsignedShort();
				final long dataSize = dis.readLong();
				if (version >= 1) {
					final String thumbUrl = dis.readUTF();
					if (TextUtils.isEmpty(issue.getThumbUrl())) {
						issue.setThumbUrl(thumbUrl);
					}
				}
				dis.close();
				issue.setTime(time);
				issue.setDataSize(dataSize);
				issue.setPagesCount(pagesCount);
				issue.setPageIndex(pageIndex);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Moves a saved article's file back into the cache directory and registers the entry again
	 * with the current time as last use; if the rename fails, nothing changes.
	 */
	public void removeSavedArticle(Article article, Context context) {
		final CachedArticle cachedArticle = articleCache.get(article);
		if (cachedArticle != null) {
			File cacheDir = context.getCacheDir();
			if (cz.dornetix.tools.Tools.isMemoryCard()) {
				cacheDir = context.getExternalCacheDir();
			}
			try {
				final File newCacheFile = new File(cacheDir, cachedArticle.getFileName());
				if (new File(cachedArticle.getFile()).renameTo(newCacheFile)) {
					cachedArticle.setFile(newCacheFile.toString());
					cachedArticle.setLastUsedTime(System.currentTimeMillis());
					articleCache.add(cachedArticle);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Moves the cached file into the saved directory of the current storage and registers the
	 * entry again with the new absolute path and a last-use time of 1. Returns false when there is
	 * no cache entry, the directory can't be created or the rename fails.
	 */
	public boolean saveArticle(Article article, Context context) {
		final CachedArticle cachedArticle = articleCache.get(article);
		if (cachedArticle != null) {
			File savedArticlesDir;
			if (cz.dornetix.tools.Tools.isMemoryCard()) {
				savedArticlesDir = new File(context.getExternalFilesDir(null) + File.separator + DIR_SAVED_ARTICLES);
			} else {
				savedArticlesDir = new File(context.getFilesDir() + File.separator + DIR_SAVED_ARTICLES);
			}
			if (!savedArticlesDir.exists()) {
				if (!savedArticlesDir.mkdir()) {
					return false;
				}
			}
			try {
				final File newCacheFile = new File(savedArticlesDir, cachedArticle.getFileName());
				if (new File(cachedArticle.getFile()).renameTo(newCacheFile)) {
					cachedArticle.setFile(newCacheFile.getAbsolutePath());
					cachedArticle.setLastUsedTime(1);
					articleCache.add(cachedArticle);
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Writes the info file in the layout loadIssueInfo reads. writeShort keeps only the low 16
	 * bits, so page values above 65535 do not survive the round trip. The issue directory has to
	 * exist already, as downloadIssue creates it; otherwise the stream fails and the error is
	 * ignored.
	 */
	public void saveIssueInfo(Issue issue, Context context) {
		try {
			File rootDir = context.getFilesDir();
			final String separator = File.separator;
			rootDir = new File(rootDir.getAbsolutePath() + separator + DIR_ISSUES);
			// The info goes beside the pages: external storage when downloadIssue used it, otherwise
			// internal storage; loadIssueInfo checks internal first and then external.
			File rootExternalDir = cz.dornetix.tools.Tools.isMemoryCard() ? context.getExternalFilesDir(null) : null;
			if (rootExternalDir != null) {
				rootExternalDir = new File(rootExternalDir.getAbsolutePath() + separator + DIR_ISSUES);
			} else {
				rootExternalDir = rootDir;
			}
			final File issueDir = new File(rootExternalDir.getAbsolutePath() + separator + issue.getId());
			final File issueInfoFile = new File(issueDir.getAbsolutePath() + separator + issue.getId());
			final DataOutputStream dos = new DataOutputStream(new FileOutputStream(issueInfoFile));
			final int version = 1;
			dos.writeByte(version);
			dos.writeLong(issue.getTime());
			dos.writeShort(issue.getPageIndex());
			dos.writeShort(issue.getPagesCount());
			dos.writeLong(issue.getDataSize());
			dos.writeUTF(issue.getThumbUrl());
			dos.close();
		} catch (Exception ignored) {
		}
	}

	public void setDownloadingOffline(boolean downloadingOffline) {
		this.downloadingOffline = downloadingOffline;
	}

	/**
	 * Adds an issue at most once while it downloads and removes it otherwise; contains and remove
	 * rely on Issue's equals.
	 */
	public void setIssueDownloading(Issue issue, boolean isDownloading) {
		if (isDownloading) {
			if (!downloadingIssues.contains(issue)) {
				downloadingIssues.add(issue);
			}
		} else {
			downloadingIssues.remove(issue);
		}
	}

	/**
	 * Optionally downloads a category into its zip cache file, then always parses that file,
	 * filtering articles as getMoreArticlesForCategory does. The download's code is returned: with
	 * download false it is RESULT_CANCELED even when cached articles were read, and when reading
	 * fails after a successful download the read's code replaces it. JSON errors give
	 * RESULT_PARSE_ERROR, keeping articles already added.
	 */
	public int updateCategory(Category category, boolean download, ArrayList<Article> articles) {
		DataResponse dataResponse = DataResponse.create(RESULT_CANCELED);
		final int magazineId = category.getMagazine();
		String url;
		switch (magazineId) {
			case MAGAZINE_SPORT:
				url = URL_CATEGORY_SPORT;
				break;
			case MAGAZINE_BLESK:
			default:
				url = URL_CATEGORY_BLESK;
				break;
		}
		url += category.getId();
		if (category.getId() == FLASH_NEWS_ID) {
			url = URL_CATEGORY_FLASH_NEWS;
		}
		final File cacheFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + FILE_CATEGORY + category.getId());
		if (download) {
			dataResponse = DataUtil.download(url).withHeadParams(getUserParams()).toZipFile(cacheFile);
		}
		try {
			final DataResponse readResponse = DataUtil.readZipFile(cacheFile).asString();
			final String response = readResponse.getString();
			if (readResponse.isSuccessful() && response != null) {
				JSONArray jsonArray;
				if (magazineId == MAGAZINE_SPORT) {
					jsonArray = new JSONObject(response).getJSONArray("articles");
				} else {
					jsonArray = new JSONArray(readResponse.getString());
				}
				// new article
				for (int j = 0; j < jsonArray.length(); j++) {
					Article article = Article.fromJson(jsonArray.getJSONObject(j), magazineId);
					if (article != null) {
						if (TextUtils.isEmpty(article.getCategoryName())) {
							article.setCategoryName(category.getName().toUpperCase(Locale.getDefault()));
						}
						if (category.getColor() != 0) {
							article.setCategoryColor(category.getColor());
						}
						if (article.getMagazineId() != MAGAZINE_SPORT || !article.isPremium()) {
							articles.add(article);
						}
					}
				}
			} else if (dataResponse.isSuccessful()) {
				dataResponse = readResponse;
			}
		} catch (Exception e) {
			return RESULT_PARSE_ERROR;
		}
		return dataResponse.getResultCode();
	}

	/**
	 * Loads the feed's title, commentators and flags; both lists are replaced even when their keys
	 * are missing, becoming empty. Result codes follow getPostsForFeed.
	 */
	public int updateFeedData(Feed feed) {
		try {
			String url = URL_FEED_DATA_BLESK + feed.getId();
			if (feed.getMagazineId() == MAGAZINE_SPORT) {
				url = URL_FEED_DATA_SPORT + feed.getId();
			}
			DataResponse dataResponse = DataUtil.download(url).asJSONObject();
			final JSONObject response = dataResponse.getJSONObject();
			if (response != null) {
				feed.setTitle(response.optString("title", feed.getTitle()));
				// komentatori
				final ArrayList<Feed.Commentator> commentators = new ArrayList<>();
				final JSONArray jsonArray = response.optJSONArray("commentator");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						final Feed.Commentator commentator = Feed.Commentator.fromJson(jsonArray.getJSONObject(i));
						if (commentator != null) {
							commentators.add(commentator);
						}
					}
				}
				feed.setCommentators(commentators);
				// flagy
				final ArrayList<Feed.Flag> flags = new ArrayList<>();
				final JSONArray jsonFlags = response.optJSONArray("flag");
				if (jsonFlags != null) {
					for (int i = 0; i < jsonFlags.length(); i++) {
						final Feed.Flag flag = Feed.Flag.fromJson(jsonFlags.getJSONObject(i));
						if (flag != null) {
							flags.add(flag);
						}
					}
				}
				feed.setFlags(flags);

				return RESULT_OK;
			} else {
				if (dataResponse.isSuccessful()) {
					return RESULT_PARSE_ERROR;
				} else {
					return dataResponse.getResultCode();
				}
			}
		} catch (Exception e) {
			return RESULT_ERROR;
		}
	}

	/**
	 * Refreshes the main home page.
	 */
	public int updateHomePage(boolean download) {
		return updateHomePage(homePage, download);
	}

	/**
	 * Downloads when asked, then parses the file only if the download succeeded or was skipped; a
	 * failed download returns its code without calling updateData.
	 */
	public int updateHomePage(HomePage homePage, boolean download) {
		if (download && !cz.dornetix.tools.Tools.isConnected(context)) {
			return RESULT_NO_CONNECTION;
		} else {
			final File homePageFile = homePage.getFile();
			int result = RESULT_OK;
			try {
				if (download) {
					final DataResponse dataResponse = DataUtil.download(homePage.getUrl()).withHeadParams(getUserParams()).toZipFile(homePageFile);
					result = dataResponse.getResultCode();
				}
				if (result == RESULT_OK) {
					result = homePage.updateData(homePageFile);
				}
				return result;
			} catch (Exception e) {
				return RESULT_ERROR;
			}
		}
	}

	/**
	 * Offline download of the whole app in two phases: doInBackground refreshes both home pages
	 * and each visible category and builds a list of unique articles, then onPostExecute queues
	 * one ArticleOfflineDownloadTask per article on a private pool. Each finished task reports to
	 * onArticleDownloaded, which counts successes toward 100% or stops the download at the first
	 * failure. Progress goes to the running activity and, in the background, to a notification.
	 */
	public static class GoOfflineTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * One id for the progress, completion and error notifications, so each replaces the
		 * previous one.
		 */
		public final static int OFFLINE_NOTIFICATION_ID = 1;

		/**
		 * Percentage taken by the refresh phase; article progress fills the rest up to 100.
		 */
		private int progressBase;
		private int progress = 0;

		private final WeakReference<Context> contextRef;

		private ThreadPoolExecutor executor;

		private WeakReference<MainActivity> activityRef;

		/**
		 * Cleared by cancel() or by the first failure; every article task checks it between steps
		 * and then stops.
		 */
		private boolean running = true;

		// mapovani ID clanku na URL doplnkoveho obrazku
		private final SparseArray<String> extraImages = new SparseArray<>();

		/**
		 * Counts only successful articles; completion is declared when it equals the list size.
		 */
		private int articlesDownloaded = 0;

		/**
		 * Deduplicated download list, filled at the end of doInBackground and read as tasks
		 * finish.
		 */
		private ArrayList<Article> articles;

		private NotificationCompat.Builder builder;
		private NotificationManager notificationManager;

		/**
		 * Decides whether progress and results go to the notification; changed through
		 * setIsInBackground.
		 */
		private boolean isInBackground = false;

		private final long startTime;

		/**
		 * Runs on the caller's thread, marks the manager as downloading right away and resets the
		 * activity's progress display.
		 */
		public GoOfflineTask(MainActivity mainActivity) {
			activityRef = new WeakReference<>(mainActivity);
			contextRef = new WeakReference<>(mainActivity.getApplicationContext());
			activityRef = new WeakReference<>(mainActivity);
			startTime = System.currentTimeMillis();
			App.getDataManager().setDownloadingOffline(true);
			mainActivity.refreshOfflinePanel();
			mainActivity.setOfflineProgress(0, false);
		}

		/**
		 * @param article          clanek, jehoz data byly stazeny
		 * @param resultOfDownload navratovy kod funkce initDataForArticle() z DataManager
		 */
		private void onArticleDownloaded(final Article article, int resultOfDownload) {
			// Progress is (100 - base) * done / total + base, so with base 24 and 50 articles, 25
			// done gives 76 * 25 / 50 + 24 = 62. When all succeed, a post to the main thread after
			// 1250 ms clears the manager's download state, refreshes the panel and, in the
			// background, turns the notification into a tappable completion message.
			if (resultOfDownload == RESULT_OK) {
				++articlesDownloaded;
				setProgress(((100 - progressBase) * articlesDownloaded) / articles.size() + progressBase);
				if (articlesDownloaded == articles.size()) {
					setProgress(100);
					final Context context = contextRef.get();
					if (context != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
							App.getDataManager().cancelOfflineDownload();
							final MainActivity mainActivity = activityRef.get();
							if (cz.dornetix.tools.Tools.isActivityRunning(mainActivity)) {
								mainActivity.refreshOfflinePanel();
							}
							if (isInBackground) {
								// The PendingIntent to launch our activity if the user selects
								// this notification
								final PendingIntent contentIntent = cz.dornetix.tools.Tools.createPendingIntent(context, 0, new Intent(context, MainActivity.class), 0);
								builder.setContentText(context.getString(R.string.offline_complete))
										.setSmallIcon(R.drawable.ic_notification)
										.setContentIntent(contentIntent)
										.setProgress(0, 0, false)
										.setOngoing(false)
										.setAutoCancel(true);
								// From Android 7 on the notification is tinted with the red color;
								// older versions show the launcher icon as the large icon instead.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									builder.setColor(ContextCompat.getColor(context, R.color.red));
								} else {
									builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
								}
								notificationManager.notify(OFFLINE_NOTIFICATION_ID, builder.build());
							}
						}, 250L * 5);
					}
				}
			} else {
				// chyba
				if (running) {
					running = false;
					executor.shutdown();
					final Context context = contextRef.get();
					if (context != null) {
						App.getDataManager().cancelOfflineDownload();
						final String errorMessage = DataManager.getErrorMessage(resultOfDownload, context);
						final String title = context.getString(R.string.offline_error);
						String message = context.getString(R.string.offline_article_error, errorMessage, resultOfDownload);
						// No connection gets its own message instead of the generic one with the
						// error code.
						if (resultOfDownload == RESULT_NO_CONNECTION) {
							message = context.getString(R.string.offline_not_available);
						}
						if (isInBackground) {
							final PendingIntent contentIntent = cz.dornetix.tools.Tools.createPendingIntent(context, 0, new Intent(context, MainActivity.class), 0);
							builder.setContentTitle(title)
									.setContentText(message)
									.setSmallIcon(android.R.drawable.stat_sys_warning)
									.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
									.setContentIntent(contentIntent)
									.setProgress(0, 0, false)
									.setOngoing(false)
									.setAutoCancel(true);
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
							}
							notificationManager.notify(OFFLINE_NOTIFICATION_ID, builder.build());
						}

						final MainActivity mainActivity = activityRef.get();
						if (cz.dornetix.tools.Tools.isActivityRunning(mainActivity)) {
							mainActivity.cancelDownloadPressed();
							// In the foreground the notification is removed and a dialog shows the
							// error instead.
							if (!isInBackground) {
								notificationManager.cancel(OFFLINE_NOTIFICATION_ID);
								Tools.showMessage(title, message, mainActivity);
							}
						}
					}
				}
			}
		}

		/**
		 * Stores the value for getProgress even after stopping, but pushes it to the notification
		 * and the UI only while running.
		 */
		private void setProgress(final int newProgress) {
			progress = newProgress;
			if (running) {
				if (isInBackground) {
					builder.setProgress(100, newProgress, false);
					notificationManager.notify(OFFLINE_NOTIFICATION_ID, builder.build());
				}
				final MainActivity mainActivity = activityRef.get();
				if (cz.dornetix.tools.Tools.isActivityRunning(mainActivity)){
					mainActivity.runOnUiThread(() -> mainActivity.setOfflineProgress(newProgress, true));
				}
			}
		}

		/**
		 * Cancels this task, makes the article tasks stop at their next check and removes the
		 * notification.
		 */
		public void cancel() {
			super.cancel(true);
			running = false;
			notificationManager.cancel(OFFLINE_NOTIFICATION_ID);
		}

		public int getProgress() {
			return progress;
		}

		/**
		 * Sets up the notification channel and builder and the article thread pool before
		 * doInBackground runs; onPostExecute and onArticleDownloaded use them later.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			final Context context = contextRef.get();
			if (context != null) {
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					final CharSequence name = context.getString(R.string.channel_low_name);
					// A low-importance channel keeps the progress notification quiet on Android 8
					// and later.
					final NotificationChannel mChannel = new NotificationChannel("low", name, NotificationManager.IMPORTANCE_LOW);
					notificationManager.createNotificationChannel(mChannel);
				}
				final PendingIntent contentIntent = cz.dornetix.tools.Tools.createPendingIntent(context, 0, new Intent(context, MainActivity.class), 0);
				builder = new NotificationCompat.Builder(context, "low");
				builder.setContentTitle(context.getString(R.string.app_name))
						.setContentText(context.getString(R.string.downloading_offline))
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentIntent(contentIntent)
						.setOngoing(true)
						.setProgress(100, 0, false);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
				}
				if (isInBackground) {
					notificationManager.notify(OFFLINE_NOTIFICATION_ID, builder.build());
				}
				final int numCpu = Runtime.getRuntime().availableProcessors();
				// Pool size is twice the processor count, e.g. 8 threads on 4 cores; the queue is
				// unbounded, so all article tasks can be queued at once.
				executor = new ThreadPoolExecutor(numCpu * 2, numCpu * 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
				// Its threads end after 60 idle seconds, once the download is over.
				executor.allowCoreThreadTimeOut(true);
			}
		}

		/**
		 * Going to the background posts the current progress notification right away; coming back
		 * does not cancel it, and calls after cancellation are ignored.
		 */
		public void setIsInBackground(Activity activity, boolean isInBackground) {
			if (!isCancelled()) {
				this.isInBackground = isInBackground;
				final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					if (isInBackground) {
						builder.setProgress(100, getProgress(), false);
						notificationManager.notify(OFFLINE_NOTIFICATION_ID, builder.build());
					}
				}
			}
		}

		/**
		 * Lets a recreated activity receive later progress updates.
		 */
		public void setMainActivity(MainActivity mainActivity) {
			this.activityRef = new WeakReference<>(mainActivity);
		}

		/**
		 * Refreshes the main home page and notifies the activity, then the second home page, then
		 * each non-hidden category of the main home page, updating each category fragment on the
		 * UI thread. Progress goes 2, 4, then 2 more per visible category, and RESULT_CANCELED is
		 * returned as soon as running turns false.
		 */
		@Override
		public Integer doInBackground(Void... params) {
			final HomePage homePage = App.getDataManager().getHomePage();
			final HomePage homePageBpz = App.getDataManager().getHomePageBpz();
			App.getDataManager().updateHomePage(homePage, true);
			final MainActivity mainActivity = activityRef.get();
			if (cz.dornetix.tools.Tools.isActivityRunning(mainActivity)) {
				mainActivity.runOnUiThread(() -> {
					mainActivity.onHomePageUpdated();
					mainActivity.refreshHomePageFragment();
				});
			}

			// refresh homepage
			setProgress(2);
			if (!running) return RESULT_CANCELED;
			App.getDataManager().updateHomePage(homePageBpz, true);
			setProgress(4);
			if (!running) return RESULT_CANCELED;

			// update category articles
			final ArrayList<Category> categories = App.getDataManager().getHomePage().getCategories();
			final ArrayList<Article> allCategoryArticles = new ArrayList<>();
			int visible = 0;
			for (int i = 0; i < categories.size(); i++) {
				final Category category = categories.get(i);
				if(!category.isHidden()) {
					final ArrayList<Article> categoryArticles = new ArrayList<>();
					App.getDataManager().updateCategory(category, true, categoryArticles);
					allCategoryArticles.addAll(categoryArticles);
					final MainActivity activity = activityRef.get();
					// The fragment's pager position: the home page, then the visible categories.
					final int _i = ++visible;
					// Any visible category fragment is updated on the UI thread while the activity
					// is alive.
					if (activity != null) {
						activity.runOnUiThread(() -> {
							category.setArticlesFull(categoryArticles);
							activity.refreshCategoryFragment(_i);
						});
					}
				}
				// Each visible category adds two percent, matching progressBase below.
				setProgress(4 + visible * 2);
				if (!running) return RESULT_CANCELED;
			}

			// all articles to download
			final ArrayList<Article> articles = new ArrayList<>();
			// Articles are gathered from the main home page, its specials, each category's own
			// list and the freshly downloaded category lists, then from the second home page and
			// its categories.
			if (homePage.getArticles() != null) {
				articles.addAll(homePage.getArticles());
			}
			for (int i = 0; i < homePage.specials.length; i++) {
				final Special special = homePage.getSpecial(i);
				if (special != null) {
					articles.addAll(special.getArticles());
				}
			}
			for (Category category : categories) {
				articles.addAll(category.getArticles());
			}
			articles.addAll(allCategoryArticles);

			if (homePageBpz.getArticles() != null) {
				articles.addAll(homePageBpz.getArticles());
			}
			for (Category category : homePageBpz.getCategories()) {
				articles.addAll(category.getArticles());
			}

			// a potom clanky samotne
			this.articles = new ArrayList<>();
			// Keeps the first occurrence of each id among articles without a link; when a later
			// duplicate has a different non-empty image URL, that URL is recorded in extraImages
			// so it is downloaded as well.
			for (final Article a1 : articles) {
				if (TextUtils.isEmpty(a1.getLink())) { // an article can be on homepage and inside some category (with different data)
					boolean isAdded = false;
					for (final Article a2 : this.articles) {
						if (a1.getId() == a2.getId()) {
							isAdded = true;
							final String articleImage = a1.getImageUrl();
							if (!TextUtils.isEmpty(articleImage)) {
								if (!articleImage.equals(a2.getImageUrl())) {
									extraImages.put(a1.getId(), articleImage);
								}
							}
							break;
						}
					}
					if (!isAdded) {
						this.articles.add(a1);
					}
				}
			}
			// Article progress starts at 4 plus two per home-page category as counted by
			// getCategoriesCount.
			progressBase = 4 + homePage.getCategoriesCount() * 2;
			return RESULT_OK;
		}

		/**
		 * On success queues every article, with its extra image if any, on the pool; otherwise
		 * removes the notification.
		 */
		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == RESULT_OK) {
				// download articles :)
				for (int i = 0; i < articles.size(); i++) {
					final Article article = articles.get(i);
					final String extraImage = extraImages.get(article.getId());
					new ArticleOfflineDownloadTask(article, extraImage).executeOnExecutor(executor);
				}
			} else {
				notificationManager.cancel(OFFLINE_NOTIFICATION_ID);
			}
		}

		/**
		 * Loads one article's data and images for offline reading; its result goes to
		 * onArticleDownloaded.
		 */
		public class ArticleOfflineDownloadTask extends AsyncTask<Void, Void, Integer> {
			private final Article article;
			private final String extraImage;

			public ArticleOfflineDownloadTask(Article article, String extraImage) {
				this.article = article;
				this.extraImage = extraImage;
			}

			/**
			 * Checks running between the slow steps so a cancel takes effect quickly. Returns the
			 * load result on failure and RESULT_OK once all steps have run; image download results
			 * are not checked.
			 */
			@Override
			public Integer doInBackground(Void... voids) {
				final Context context = contextRef.get();
				if (context == null || !running) {
					return RESULT_CANCELED;
				}
				int res = App.getDataManager().initDataForArticle(article, false, context);
				article.releaseData();
				if (res != RESULT_OK) {
					// Any failure except offline (RESULT_NO_CONNECTION) is retried once with a forced
					// refresh.
					if (res != RESULT_NO_CONNECTION) {
						// The retry passes noCache true, so initDataForArticle drops the cache
						// entry and downloads again.
						if (running) {
							res = App.getDataManager().initDataForArticle(article, true, context);
							article.releaseData();
						}
					}
				}
				if (res != RESULT_OK) {
					return res;
				}
				if (!running) {
					return RESULT_CANCELED;
				}

				// The list image, the article image and the extra image are each fetched only when
				// Image reports them missing.
				if (!Image.isDownloaded(article.getImageUrl())) {
					Image.download(article.getImageUrl());
				}
				if (!running) {
					return RESULT_CANCELED;
				}

				if (!Image.isDownloaded(article.getArtImageUrl())) {
					Image.download(article.getArtImageUrl());
				}
				if (!running) {
					return RESULT_CANCELED;
				}

				if (!TextUtils.isEmpty(extraImage)) {
					if (!Image.isDownloaded(extraImage)) {
						Image.download(extraImage);
					}
				}
				if (!running) {
					return RESULT_CANCELED;
				}

				return RESULT_OK;
			}

			/**
			 * Passes the result to the outer task, which counts it or stops the whole download.
			 */
			@Override
			public void onPostExecute(Integer _result) {
				super.onPostExecute(_result);
				onArticleDownloaded(article, _result);
			}
		}
	}
}
