package cz.dornetix.blesk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.CachedArticle;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The index of the article files that DataManager writes: cached copies, which clean() removes
 * once they are older than CACHE_DURATION, and saved articles, which stay. The index is kept in
 * SharedPreferences, one entry per article: "<magazineId>_<id>" -> "lastUsed|lastEdit|premium|file".
 */
public class ArticleCache {
	private static final String PREFERENCES = "articlecache";
	/** Cached copies unused for five days are removed by clean(). */
	private static final long CACHE_DURATION = 432000000L;
	private final SharedPreferences index;

	public ArticleCache(Context context) {
		// The index is bound to the application context, so it never holds an activity.
		index = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String key(String id, int magazineId) {
		// For example, magazine 1 and id "123" give "1_123". parse() splits at the first "_", so
		// the id itself may contain "_".
		return magazineId + "_" + id;
	}

	/** Adds the entry, or stores it again after a change. */
	public synchronized void add(CachedArticle cachedArticle) {
		// The file path goes last because parse() splits into at most 4 parts, so a path
		// containing "|" survives.
		index.edit().putString(key(cachedArticle.getId(), cachedArticle.getMagazineId()),
				cachedArticle.getLastUsedTime() + "|" + cachedArticle.getLastEditTime() + "|"
						+ cachedArticle.isPremium() + "|" + cachedArticle.getFile()).apply();
	}

	/** The entry of the article, or null. */
	public synchronized CachedArticle get(Article article) {
		// The same key as add(), built from the article's numeric id.
		return parse(key(Integer.toString(article.getId()), article.getMagazineId()));
	}

	public synchronized void remove(CachedArticle cachedArticle) {
		index.edit().remove(key(cachedArticle.getId(), cachedArticle.getMagazineId())).apply();
	}

	public synchronized ArrayList<CachedArticle> getSavedArticles() {
		ArrayList<CachedArticle> saved = new ArrayList<>();
		for (String key : index.getAll().keySet()) {
			CachedArticle cachedArticle = parse(key);
			if (cachedArticle != null && cachedArticle.isSaved()) {
				saved.add(cachedArticle);
			}
		}
		return saved;
	}

	/** Deletes the cached copies that are too old or whose file is gone; saved articles stay. */
	public synchronized void clean() {
		long now = System.currentTimeMillis();
		// Removals collect in one editor and are applied once after the loop. apply() writes
		// asynchronously.
		SharedPreferences.Editor editor = index.edit();
		for (Map.Entry<String, ?> entry : index.getAll().entrySet()) {
			CachedArticle cachedArticle = parse(entry.getKey());
			// Entries that cannot be parsed are dropped.
			if (cachedArticle == null) {
				editor.remove(entry.getKey());
				continue;
			}
			File file = new File(cachedArticle.getFile());
			// An entry whose file is gone is dropped even for a saved article.
			if (!file.exists()) {
				editor.remove(entry.getKey());
			} else if (!cachedArticle.isSaved() && now - cachedArticle.getLastUsedTime() > CACHE_DURATION) {
				// The index entry is removed whatever delete() returns.
				file.delete();
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
	}

	private CachedArticle parse(String key) {
		String value = index.getString(key, null);
		int sep = key.indexOf('_');
		// No stored value, or a key without "_", gives null.
		if (value == null || sep < 0) {
			return null;
		}
		// A value with fewer than four parts throws on parts[3], and the catch below turns it into
		// null.
		String[] parts = value.split("\\|", 4);
		try {
			return new CachedArticle(key.substring(sep + 1), Integer.parseInt(key.substring(0, sep)), parts[3],
					Long.parseLong(parts[0]), Long.parseLong(parts[1]), Boolean.parseBoolean(parts[2]));
		} catch (Exception e) {
			return null;
		}
	}
}
