package cz.dornetix.blesk.model;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A video of an article, a feed post or the home page strip. Its playable files are keyed by
 * quality (the picture height); a premium video gets them only through the video-URL reply.
 *
 * JSON: {"id", "title", "img", "text", "premium" (0/1), "files": {"<quality>": "<url>", ...}};
 * the video-URL reply holds one {"files": {...}} object per video id.
 */
public class Video {
	/** The qualities that can be chosen in the settings; 0 is automatic. */
	public static final int[] QUALITY = {0, 360, 480, 720, 1080};
	/**
	 * The first byte of every stored record. A record of any other version reads back as null.
	 */
	private static final int FILE_VERSION = 1;

	private final int id;
	private String title;
	private String imageUrl;
	private String text;
	private boolean premium;
	private final TreeMap<Integer, String> files = new TreeMap<>();

	/**
	 * The single address is stored under quality 0. Since that is the lowest key, any quality
	 * choice can fall back to it.
	 */
	public Video(int id, String title, String imageUrl, String videoUrl) {
		this.id = id;
		this.title = title;
		this.imageUrl = imageUrl;
		this.text = "";
		if (!TextUtils.isEmpty(videoUrl)) {
			files.put(0, videoUrl);
		}
	}

	/** A video known only by its picture and one playable address (a file or a stream). */
	public Video(String imageUrl, String videoUrl) {
		this(0, "", imageUrl, videoUrl);
	}

	public static Video fromJson(JSONObject json) {
		// A video without "id" is rejected as null.
		if (json == null || !json.has("id")) {
			return null;
		}
		Video video = new Video(json.optInt("id"), json.optString("title"), json.optString("img"), null);
		video.text = json.optString("text");
		// Premium is accepted both as 1 and as true.
		video.premium = json.optInt("premium", 0) == 1 || json.optBoolean("premium", false);
		updateData(video, json);
		return video;
	}

	/** Takes the playable files from a video-URL reply (or a video object). */
	public static void updateData(Video video, JSONObject json) {
		JSONObject jFiles = json.optJSONObject("files");
		if (jFiles == null) {
			return;
		}
		Iterator<String> keys = jFiles.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String url = jFiles.optString(key);
			try {
				// Empty addresses are skipped along with keys that are not numbers.
				if (!TextUtils.isEmpty(url)) {
					video.files.put(Integer.parseInt(key), url);
				}
			} catch (NumberFormatException ignored) {
				// a quality that is not a number is skipped
			}
		}
	}

	public static Video readFromFile(DataInputStream dis) {
		try {
			int version = dis.readByte();
			if (version != FILE_VERSION) {
				return null;
			}
			Video video = new Video(dis.readInt(), dis.readUTF(), dis.readUTF(), null);
			video.text = dis.readUTF();
			video.premium = dis.readBoolean();
			// The count is a signed short.
			int count = dis.readShort();
			for (int i = 0; i < count; i++) {
				video.files.put(dis.readInt(), dis.readUTF());
			}
			return video;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean writeToFile(Video video, DataOutputStream dos) {
		try {
			dos.writeByte(FILE_VERSION);
			dos.writeInt(video.id);
			// Nulls are written as "", because writeUTF throws on null. They read back as "".
			dos.writeUTF(video.title == null ? "" : video.title);
			dos.writeUTF(video.imageUrl == null ? "" : video.imageUrl);
			dos.writeUTF(video.text == null ? "" : video.text);
			dos.writeBoolean(video.premium);
			// The matching reader reads this short back as the number of entries that follow.
			dos.writeShort(video.files.size());
			for (Map.Entry<Integer, String> file : video.files.entrySet()) {
				dos.writeInt(file.getKey());
				dos.writeUTF(file.getValue());
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getId() {
		return id;
	}

	public String getIdString() {
		return Integer.toString(id);
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getText() {
		return text;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean hasVideoFiles() {
		return !files.isEmpty();
	}

	/**
	 * The address to play for a quality (0 automatic): the highest file not above it, else the
	 * lowest; automatic takes the highest.
	 */
	public String getVideoUrl(int quality) {
		if (files.isEmpty()) {
			return null;
		}
		if (quality <= 0) {
			return files.lastEntry().getValue();
		}
		Map.Entry<Integer, String> file = files.floorEntry(quality);
		return file != null ? file.getValue() : files.firstEntry().getValue();
	}
}
