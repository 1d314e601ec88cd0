package cz.dornetix.blesk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The custom targeting that the ad views send with each request, taken from the ad unit id:
 * for "/<network>/.../<position>/category/<area>" the area is the last segment and the position
 * the segment that names the slot.
 */
public class AdTargeting {

	/**
	 * "platform" is always present. A null or empty id gives only that entry.
	 */
	public static Map<String, String> buildTargeting(String adUnitId) {
		Map<String, String> targeting = new HashMap<>();
		targeting.put("platform", "android");
		if (TextUtils.isEmpty(adUnitId)) {
			return targeting;
		}
		// Leading and trailing slashes are stripped, so "/1/app/mobile_top/category/news/" gives
		// area "news" and position "mobile_top".
		String[] segments = adUnitId.replaceAll("^/+|/+$", "").split("/");
		if (segments.length > 1) {
			targeting.put("area", segments[segments.length - 1]);
		}
		for (String segment : segments) {
			// If several segments match, the last one wins.
			if (segment.startsWith("mobile_") || segment.startsWith("under_")) {
				targeting.put("position", segment);
			}
		}
		return targeting;
	}
}
