/*
 * Fetches an ad definition XML over HTTP on a background thread and turns each Ad element into a
 * VideoAd, choosing an mp4 media file to suit the connection type and screen size. Wrapper ads are
 * followed one level by fetching their VASTAdTagURI. Parsed ads are handed out in round-robin
 * order by getNextAd. The ads list, adIndex and updateNeeded flag are shared between the fetch
 * thread and callers. When the list is exhausted or empty, updateNeeded makes the next
 * updateIfNeeded fetch again. initApp must run before getInstance, and sendEvent fires tracking
 * URLs on throwaway threads.
 */
package cz.dornetix.ads;

import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cz.dornetix.tools.Constants;
import cz.dornetix.tools.HttpClient;
import cz.dornetix.tools.Tools;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton that holds the current ad list and a cursor into it; the list is replaced wholesale on
 * each successful fetch.
 */
@SuppressWarnings("unused")
public class VideoAdManager {
	/**
	 * Created lazily by getInstance; volatile so other threads see the published instance.
	 */
	private static volatile VideoAdManager instance;
	/**
	 * Static so the deprecated constructor and initApp share it; any %%RANDOM%% placeholder in it
	 * is replaced on every fetch.
	 */
	private static String adDefinitionUrl;
	private static Context applicationContext;
	
	/**
	 * Event codes passed to sendEvent to select which tracking URLs of a VideoAd are requested.
	 */
	public static final int EVENT_AD_START = 0;
	public static final int EVENT_AD_FIRST_QUARTILE = 1;
	public static final int EVENT_AD_MIDPOINT = 2;
	public static final int EVENT_AD_THIRD_QUARTILE = 3;
	public static final int EVENT_AD_COMPLETE = 4;
	public static final int EVENT_AD_CLOSE = 5;
	public static final int EVENT_AD_SKIP = 6;
	public static final int EVENT_AD_CLICK = 7;
	public static final int EVENT_IMPRESSION = 8;
	
	/**
	 * Replaced by the fetch thread with a fully built list, so readers never see a list while it
	 * is being filled.
	 */
	private volatile ArrayList<VideoAd> ads = new ArrayList<>();
	/**
	 * Set when the list runs out or is empty, and read by updateIfNeeded to decide whether to
	 * fetch again.
	 */
	private volatile boolean updateNeeded = false;
	/**
	 * Position of the ad that getNextAd returns next; reset to 0 whenever a new list is published.
	 */
	private volatile int adIndex = 0;
	
	/**
	 * Use methods with application parameters instead.
	 */
	@Deprecated
	public VideoAdManager(String adDefinitionUrl) {
		// Sets only the URL, not the context, so getInstance still throws until initApp has run.
		VideoAdManager.adDefinitionUrl = adDefinitionUrl;
	}
	
	private VideoAdManager() {
	}
	
	private static void checkIfInitialized() {
		if (applicationContext == null || adDefinitionUrl == null) {
			throw new NullPointerException("VideoAdManager not initialized, make sure to call VideoAdManager.initApp first!");
		}
	}
	
	/**
	 * Method which should be called before getting instance for the first time.
	 */
	public static synchronized void initApp(Application application, String adDefinitionUrl) {
		// Keeps the application context rather than the Application object passed in.
		applicationContext = application.getApplicationContext();
		VideoAdManager.adDefinitionUrl = adDefinitionUrl;
	}
	
	/**
	 * @throws NullPointerException when not initialized
	 */
	public static synchronized VideoAdManager getInstance() {
		if (instance == null) {
			// Checked only when the instance is first created; later calls return the existing
			// instance without checking.
			checkIfInitialized();
			instance = new VideoAdManager();
		}
		return instance;
	}
	
	/**
	 * Same as {@link #updateIfNeeded(Context)} but uses Application singleton set in {@link #initApp(Application, String)}.
	 */
	public void updateIfNeeded() {
		// No fetch happens while ads remain unserved.
		if (updateNeeded) {
			updateData(applicationContext);
		}
	}
	
	/**
	 * Invokes {@link #updateData(Context)} for fetching new ads when an update is needed.
	 * @param context Context for using Tools.isConnected.
	 * @deprecated Use the parameterless methods with context set in {@link #initApp(Application, String)} instead.
	 */
	@Deprecated
	public void updateIfNeeded(Context context) {
		if (updateNeeded) {
			updateData(context);
		}
	}
	
	/**
	 * Same as {@link #updateData(Context)}, context will be used from application.
	 */
	public void updateData() {
		updateData(applicationContext);
	}
	
	/**
	 * Method fetches and parses ad definition xml and stores it to private ads collection.
	 * When no usable ad is found, updateNeeded is set so updateIfNeeded() will invoke this method again.
	 * @param context Context for checking connectivity and choosing video quality.
	 */
	@Deprecated
	public void updateData(final Context context) {
		// Returns without starting a thread when the URL is empty or the device is offline;
		// updateNeeded is left as it was, so a later updateIfNeeded can retry.
		if (!TextUtils.isEmpty(adDefinitionUrl) && Tools.isConnected(context)) {
			// Replaces the placeholder with a fresh random int, possibly negative, so each request
			// URL differs, e.g. "...&r=%%RANDOM%%" becomes "...&r=-81234".
			final String url = adDefinitionUrl.replace("%%RANDOM%%", Integer.toString(new Random().nextInt()));
			// Each call starts its own thread, so overlapping calls each publish their list when
			// they finish.
			new Thread() {
				@Override
				public void run() {
					try {
						ArrayList<VideoAd> tempAds = new ArrayList<>();
						Response response = HttpClient.getInstance().execute(url);
						ResponseBody responseBody = response.body();
						if (response.isSuccessful() && responseBody != null) {
							DocumentBuilder builder = newDocumentBuilder();
							Document document = builder.parse(responseBody.byteStream());
							NodeList adElements = document.getElementsByTagName("Ad");
							for (int i = 0; i < adElements.getLength(); i++) {
								Element adElement = (Element)adElements.item(i);
								// For Wrapper ads this makes a further blocking HTTP request on
								// this same thread.
								VideoAd ad = parseAdElement(adElement, context);
								// Ads for which no mp4 file was chosen are dropped here.
								if (!TextUtils.isEmpty(ad.getVideoUrl())) {
									tempAds.add(ad);
								}
							}
							// An empty result sets updateNeeded so the fetch is retried; the index
							// is reset before the new list is published.
							updateNeeded = tempAds.size() == 0;
							adIndex = 0;
							ads = tempAds;
						}
						// Any exception during fetch or parse is swallowed, leaving the previous
						// ads and flag unchanged.
						response.close();
					} catch (Exception e) {}
				}
			}.start();
		}
	}
	
	/**
	 * Returns the current ad and advances the cursor. After the last ad the cursor wraps to 0 and
	 * updateNeeded is raised, e.g. with 3 ads and index 2 the third ad is returned, index becomes
	 * 0 and a refresh is requested. Returns null and requests a refresh when there are no ads.
	 */
	public VideoAd getNextAd() {
		if (ads.size() > 0 && adIndex >= 0 && adIndex < ads.size()) {
			VideoAd ad = ads.get(adIndex);
			adIndex++;
			if (adIndex >= ads.size()) {
				adIndex = 0;
				updateNeeded = true; //Updates ads after iterating through them, not actualizing immediately.
			} else {
				// Mid-list, the flag is cleared again so updateIfNeeded does not fetch.
				updateNeeded = false;
			}
			return ad;
		}
		updateNeeded = true;
		return null;
	}
	
	public boolean hasNextAd() {
		// Because getNextAd wraps the index to 0, this is true whenever the list is non-empty.
		return ads.size() > 0 && adIndex >= 0 && adIndex < ads.size();
	}
	
	/**
	 * Method calls all urls from requested event (impression)
	 * @param event ad start, first quartile, midpoint, third quartile, complete, close, skip, click or impression
	 */
	public void sendEvent(VideoAd ad, int event) {
		// URLs are collected on the caller's thread. An unknown event code leaves the list empty,
		// and null entries are skipped below.
		final ArrayList<String> urlList = new ArrayList<>();
		switch (event) {
			case EVENT_AD_START:
				urlList.add(ad.getStartEvent());
				break;
			case EVENT_AD_FIRST_QUARTILE:
				urlList.add(ad.getFirstQuartileEvent());
				break;
			case EVENT_AD_MIDPOINT:
				urlList.add(ad.getMidpointEvent());
				break;
			case EVENT_AD_THIRD_QUARTILE:
				urlList.add(ad.getThirdQuartileEvent());
				break;
			case EVENT_AD_COMPLETE:
				urlList.add(ad.getCompleteEvent());
				break;
			case EVENT_AD_CLOSE:
				urlList.add(ad.getCloseEvent());
				break;
			case EVENT_AD_SKIP:
				urlList.add(ad.getSkipEvent());
				break;
			case EVENT_AD_CLICK:
				urlList.add(ad.getClickEvent());
				break;
			case EVENT_IMPRESSION:
				urlList.addAll(ad.getImpressions());
				break;
		}
		// URLs are requested one after another; a failure on one is ignored and the rest are still
		// sent.
		new Thread() {
			@Override
			public void run() {
				for (String url : urlList) {
					try {
						if (url != null)
							HttpClient.getInstance().doRequest(url).isSuccessful();
					} catch (Exception e) {}
				}
			}
		}.start();
	}
	
	/**
	 * A parser for ad definitions that loads no external entity or DTD: each resolves to nothing.
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder;
	}
	
	/**
	 * Fills a VideoAd from the ad's InLine part. For a Wrapper it adds the wrapper's impressions,
	 * then fetches the first VASTAdTagURI and parses that document's first Ad into the same
	 * object. Fields found there overwrite the earlier ones, and impressions accumulate. Only one
	 * level is followed, because the inner overload reads InLine only.
	 */
	private VideoAd parseAdElement(Element adElement, Context context) {
		VideoAd ret = new VideoAd();
		parseAdElement(adElement, ret, context);
		
		NodeList wrapperElements = adElement.getElementsByTagName("Wrapper");
		if (wrapperElements.getLength() > 0) {
			Element wrapper = (Element)wrapperElements.item(0);
			parseImpressions(ret, wrapper);
			NodeList uriList = wrapper.getElementsByTagName("VASTAdTagURI");
			if (uriList.getLength() > 0) {
				String adUrl = ((Element)uriList.item(0)).getTextContent();
				// Failures are ignored; the ad keeps what was parsed so far and is dropped by
				// updateData if it still has no video URL.
				try (Response response = HttpClient.getInstance().execute(adUrl)) {
					ResponseBody responseBody = response.body();
					if (response.isSuccessful() && responseBody != null) {
						DocumentBuilder builder = newDocumentBuilder();
						Document document = builder.parse(responseBody.byteStream());
						NodeList nodes = document.getElementsByTagName("Ad");
						if (nodes.getLength() > 0) {
							parseAdElement((Element)nodes.item(0), ret, context);
						}
					}
				} catch (Exception e) {}
			}
		}
		return ret;
	}
	
	/**
	 * Reads only the first InLine and its first Linear; values are written into ret via setters,
	 * so a second call overwrites them.
	 */
	private void parseAdElement(Element adElement, VideoAd ret, Context context) {
		NodeList inlineElements = adElement.getElementsByTagName("InLine");
		if (inlineElements.getLength() > 0) {
			Element inline = (Element)inlineElements.item(0);
			
			NodeList nodes = inline.getElementsByTagName("AdTitle");
			if (nodes.getLength() > 0) {
				String title = ((Element)nodes.item(0)).getTextContent();
				ret.setTitle(title);
			}
			
			parseImpressions(ret, inline);
			
			nodes = inline.getElementsByTagName("Linear");
			if (nodes.getLength() > 0) {
				Element linear = (Element)nodes.item(0);
				
				if (linear.hasAttribute("skipoffset")) {
					// A value parseTime cannot read, such as a percentage like "10%", yields 0 and
					// is not stored.
					long skipOffsetMs = parseTime(linear.getAttribute("skipoffset"));
					if (skipOffsetMs > 0)
						ret.setSkipOffset(skipOffsetMs);
				}
				
				// Only the first Duration is used; an unreadable duration is stored as 0.
				Element durationElement = (Element)linear.getElementsByTagName("Duration").item(0);
				if (durationElement != null)
					ret.setDuration(parseTime(durationElement.getTextContent()));
				
				int requiredHeight;
				
				// Target height by connection type, capped below by the shorter screen side, e.g.
				// WiFi on a 720x1280 screen gives min(1080, 720) = 720.
				switch (Tools.getConnectionType(context)) {
					case Constants.CONNECTION_TYPE_WIFI:
						requiredHeight = 1080;
						break;
					case Constants.CONNECTION_TYPE_4G:
						requiredHeight = 720;
						break;
					case Constants.CONNECTION_TYPE_3G:
						requiredHeight = 540;
						break;
					default:
						requiredHeight = 360;
				}
				
				int requiredSize = Math.min(Tools.getScreenWidth(context), Tools.getScreenHeight(context));
				if (requiredHeight > requiredSize)
					requiredHeight = requiredSize;
				
				NodeList files = linear.getElementsByTagName("MediaFile");
				String videoUrl = null;
				int videoHeight = 0;
				int bitrate = 0;
				// A file replaces the current choice when nothing is chosen yet, or when it fits
				// the target and is taller or has a higher bitrate, or when the current choice
				// exceeds the target and this file is shorter. Example, target 720, files
				// 1080@3000, 720@2000, 480@1000: 1080 is taken first, 720 replaces it as shorter,
				// and 480 is rejected, so 720 wins. A fitting file with a higher bitrate wins even
				// if shorter.
				for (int i = 0; i < files.getLength(); i++) {
					Element file = (Element)files.item(i);
					// A missing width, height or bitrate attribute gives an empty string that
					// parseInt rejects, so that file is skipped; only video/mp4 files are
					// considered.
					try {
						String type = file.getAttribute("type");
						int width = Integer.parseInt(file.getAttribute("width"));
						int height = Integer.parseInt(file.getAttribute("height"));
						int newBitrate = Integer.parseInt(file.getAttribute("bitrate"));
						String url = file.getTextContent();
						
						if (type.equals("video/mp4")) {
							//Within requiredHeight, choose a video with higher height or higher bitrate
							//When newVideo height is higher than requiredHeight and currently selected video height is lower
							//than requiredHeight, replace with newVideo
							if ((height <= requiredHeight && (height > videoHeight || newBitrate > bitrate)) ||
									videoHeight == 0 ||
									(videoHeight > requiredHeight && height < videoHeight)) {
								videoHeight = height;
								bitrate = newBitrate;
								videoUrl = url;
							}
						}
					} catch (Exception ignored){}
				}
				// Null when no mp4 file qualifies, which makes updateData discard the ad.
				ret.setVideoUrl(videoUrl);
				
				// Only the first ClickThrough and the first ClickTracking are read.
				Element clickThrough = (Element)linear.getElementsByTagName("ClickThrough").item(0);
				if (clickThrough != null)
					ret.setClickUrl(clickThrough.getTextContent());
				
				Element clickTracking = (Element)linear.getElementsByTagName("ClickTracking").item(0);
				if (clickTracking != null)
					ret.setClickEvent(clickTracking.getTextContent());
				
				// For repeated event names the last Tracking element wins; unrecognised names are
				// ignored.
				nodes = linear.getElementsByTagName("Tracking");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element trackEvent = (Element)nodes.item(i);
					String event = trackEvent.getAttribute("event");
					switch (event) {
						case "start": ret.setStartEvent(trackEvent.getTextContent());
							break;
						case "firstQuartile": ret.setFirstQuartileEvent(trackEvent.getTextContent());
							break;
						case "midpoint": ret.setMidpointEvent(trackEvent.getTextContent());
							break;
						case "thirdQuartile": ret.setThirdQuartileEvent(trackEvent.getTextContent());
							break;
						case "complete": ret.setCompleteEvent(trackEvent.getTextContent());
							break;
						case "close":
							ret.setCloseEvent(trackEvent.getTextContent());
							break;
						case "skip": ret.setSkipEvent(trackEvent.getTextContent());
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Collects every non-empty Impression beneath the element. Called for both Wrapper and InLine,
	 * so a wrapped ad reports both sets.
	 */
	private void parseImpressions(VideoAd ret, Element wrapperElement) {
		NodeList nodes = wrapperElement.getElementsByTagName("Impression");
		for (int i = 0; i < nodes.getLength(); i++) {
			String url = ((Element)nodes.item(i)).getTextContent();
			if (!TextUtils.isEmpty(url))
				ret.addImpressionUrl(url);
		}
	}
	
	/**
	 * Converts "HH:mm:ss" or "HH:mm:ss.SSS" to milliseconds, e.g. "00:01:30.500" gives 60000 +
	 * 30000 + 500 = 90500. An unparsable string gives 0. The parse and the Calendar both use the
	 * default time zone, so the fields read back match the text.
	 */
	private long parseTime(String timeStr) {
		try {
			String format = timeStr.contains(".") ? "HH:mm:ss.SSS" : "HH:mm:ss";
			Date d = new SimpleDateFormat(format, Locale.US).parse(timeStr);
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(d);
			long hours = calendar.get(Calendar.HOUR_OF_DAY) * 3600000L;
			long minutes = calendar.get(Calendar.MINUTE) * 60000L;
			long seconds = calendar.get(Calendar.SECOND) * 1000L;
			return hours + minutes + seconds + calendar.get(Calendar.MILLISECOND);
		} catch (ParseException e) {
			return 0;
		}
	}
}
