/*
 * Holds the home screen content read from a zipped JSON file: an article list, videos, categories,
 * breaking news, four specials, flash news and a photo gallery. The constructor loads the file
 * right away through updateData. updateData can be called again later, with the same or another
 * file, to refresh every section in place. Category objects survive reloads when id and magazine
 * match, so holders of an earlier Category keep seeing its current name and hidden flag. Getters
 * return the live lists, which updateData replaces with new lists rather than editing them.
 */
package cz.dornetix.blesk.model;

import android.text.TextUtils;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.DataUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePage {
	
	/**
	 * Slots filled from the keys "special0" to "special3" on each update; the array length of 4
	 * sets how many keys are read.
	 */
	public final Special[] specials;
	private ArrayList<Article> articles;
	private ArrayList<Video> videos;
	private Article breakingNews;
	private String breakingNewsTitle;
	private ArrayList<Category> categories;
	private ArrayList<Article> flashNews;
	private PhotoGallery gallery;
	private final String url;
	private final File file;
	
	/**
	 * The constructor returns no status: if the file is missing or unreadable, the sections stay
	 * null, categories stay empty and the special slots stay null.
	 */
	public HomePage(String url, File file) {
		this.specials = new Special[4];
		this.categories = new ArrayList<>();
		this.url = url;
		this.file = file;
		updateData(this.file);
	}

	/**
	 * Keeps double-layout articles only in adjacent pairs. Two consecutive entries with layout
	 * ARTICLE_DOUBLE are skipped together, while a single one is reset to LAYOUT_NORMAL. For
	 * layouts [D, D, D, N], the first two pair up at i=0; at i=2 the third D meets N and becomes
	 * normal.
	 */
	private static void doubleArticleCheck(ArrayList<Article> aList) {
		for (int i = 0; i < aList.size();) {
			Article a1 = aList.get(i);
			if (a1.getLayout() == Item.ARTICLE_DOUBLE) {
				if (i+1 < aList.size()) {
					Article a2 = aList.get(i + 1);
					if (a2.getLayout() == Item.ARTICLE_DOUBLE) {
						i+=2;
						continue;
					}
				}
				a1.setLayout(Article.LAYOUT_NORMAL);
			}
			i++;
		}
	}

	/**
	 * Builds a category from one JSON entry, or returns null when the id is not positive, the name
	 * is empty or any exception occurs. A missing magid defaults to 1, and hidden is true only for
	 * the value 1. When the current list already holds a category with the same id and magazine,
	 * that object is reused with its name and hidden flag updated while its color is kept. The
	 * returned category may therefore be an existing instance.
	 */
	private Category parseCategory(JSONObject jObject) {
		try {
			int id = jObject.optInt("id");
			String name = jObject.optString("name");
			int mag = jObject.optInt("magid", 1);
			int color = Tools.parseColorString(jObject.optString("color"), R.color.red);
			int visible = jObject.optInt("hidden");
			boolean hidden = (visible == 1);
			if ((id > 0) && (!TextUtils.isEmpty(name))) {
				// The Blesk sport category is mapped to the iSport category of the sport magazine
				if (id == DataManager.CATEGORY_BLESK_SPORT_ID) {
					id = DataManager.CATEGORY_ISPORT_ID;
					mag = DataManager.MAGAZINE_SPORT;
				}
				Category cat = new Category(id, name, mag, color, hidden);
				// The match runs after the sport remap, so it compares against the remapped id and
				// magazine.
				for ( Category c : categories) {
					if (c.getId() == id) {
						if (c.getMagazine() == mag) {
							//Equal category exists, preserve ids
							c.setHidden(cat.isHidden());
							c.setName(cat.getName());
							cat = c;
							break;
						}
					}
				}
				// Articles are replaced only when the entry has an "articles" array; otherwise a
				// reused category keeps its previous list.
				JSONArray artArray = jObject.optJSONArray("articles");
				if (artArray != null) {
					ArrayList<Article> articles = new ArrayList<>();
					for (int i = 0; i < artArray.length(); i++) {
						Article a = Article.fromJson(artArray.getJSONObject(i));
						if (a != null) {
							articles.add(a);
						}
					}
					cat.setArticles(articles);
				}
				return cat;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	
	public ArrayList<Article> getArticles() {
		return articles;
	}
		
	public Article getBreakingNews() {
		return breakingNews;
	}
	
	public String getBreakingNewsTitle() {
		return breakingNewsTitle;
	}
	
	public ArrayList<Category> getCategories() {
		return categories;
	}

	/**
	 * Counts only categories whose hidden flag is off; getCategory indexes the same visible
	 * subset.
	 */
	public int getCategoriesCount() {
		int count = 0;
		for (Category category : this.categories) {
			if (!category.isHidden()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The index skips hidden categories: with [A visible, B hidden, C visible], index 1 returns C.
	 * A negative or too large index returns null.
	 */
	public Category getCategory(int index) {
		int ctr = 0;
		for (Category category : this.categories) {
			if (!category.isHidden()) {
				if (ctr == index) {
					return category;
				}
				ctr++;
			}
		}
		return null;
	}

	/**
	 * Searches hidden categories too and returns the first one with the id.
	 */
	public Category getCategoryWithId(int catId) {
		for (Category category : this.categories) {
			if (category.getId() == catId) {
				return category;
			}
		}
		return null;
	}

	public File getFile() {
		return file;
	}

	public ArrayList<Article> getFlashNews() {
		return flashNews;
	}
	
	public PhotoGallery getGallery() {
		return gallery;
	}
	
	public Special getSpecial(int index) {
		if ((index >= 0) && (index < specials.length)) {
			return specials[index];
		}
		return null;
	}
	
	public String getUrl() {
		return url;
	}
	
	public ArrayList<Video> getVideos() {
		return videos;
	}
	
	/**
	 * Returns RESULT_OK on success, RESULT_FILE_NOT_FOUND if the file does not exist,
	 * RESULT_DATA_CORRUPTED if it has no JSON object, RESULT_PARSE_ERROR on any exception. After
	 * an exception some fields may already hold new data and others old.
	 */
	public int updateData(File file) {
		try {
			// 1. Check if file exists
			if (file.exists()) {
				JSONObject root = DataUtil.readZipFile(file).asJSONObject().getJSONObject();
				// 2. Check if file contains a JSON object
				if (root != null) {
					// The presence of a top-level "articles" array picks the shape of the file:
					// either a flat article list, or promobox items followed by topnews items.
					boolean validFile = (root.optJSONArray("articles") != null);
					// 3. Load articles
					if (validFile) {
						JSONArray artArray = root.optJSONArray("articles");
						if (artArray != null) {
							ArrayList<Article> products = new ArrayList<>();
							for (int i = 0; i < artArray.length(); i++) {
								Article a = Article.fromJson(artArray.getJSONObject(i));
								if (a != null) {
									products.add(a);
								}
							}
							articles = products;
						} else {
							articles = null;
						}
					} else {
						ArrayList<Article> articles = new ArrayList<>();
						JSONArray artArray = root.optJSONArray("promobox");
						if (artArray != null) {
							for (int i = 0; i < artArray.length(); i++) {
								Article a = Article.fromJson(artArray.getJSONObject(i));
								if (a != null) {
									// Promobox items are forced to the large layout that
									// Item.fromArticle shows without a title.
									a.setLayout(Article.LAYOUT_LARGE_NO_TITLE);
									articles.add(a);
								}
							}
						}
						artArray = root.optJSONArray("topnews");
						if (artArray != null) {
							for (int i = 0; i < artArray.length(); i++) {
								Article a = Article.fromJson(artArray.getJSONObject(i));
								if (a != null) {
									articles.add(a);
								}
							}
						}
						// An empty combined list is stored as null, not as an empty list.
						if (articles.size() > 0) {
							this.articles = articles;
						} else {
							this.articles = null;
						}
					}
					// 4. Load videos
					JSONArray videoArray = root.optJSONArray("video");
					if (videoArray != null) {
						ArrayList<Video> products = new ArrayList<>();
						for (int i = 0; i < videoArray.length(); i++) {
							Video v = Video.fromJson(videoArray.getJSONObject(i));
							if (v != null) {
								products.add(v);
							}
						}
						videos = products;
					} else {
						videos = null;
					}
					// 5. Load categories
					JSONArray catArray = root.optJSONArray("categories");
					// Without a "categories" array the previous categories are kept, unlike
					// videos, flash news and the gallery, which become null.
					if (catArray != null) {
						ArrayList<Category> catProducts = new ArrayList<>();
						for (int i = 0; i < catArray.length(); i++) {
							Category c = parseCategory(catArray.getJSONObject(i));
							if (c != null) {
								catProducts.add(c);
							}
						}
						categories = catProducts;
					}
					// 6. Load breaking news
					validFile = false;
					JSONObject jObject = root.optJSONObject("breaking");
					if (jObject != null) {
						breakingNews = Article.fromJson(jObject.optJSONObject("article"));
						if (breakingNews != null) {
							breakingNewsTitle = jObject.optString("title");
							validFile = true;
						}
					}
					if (!validFile) {
						breakingNews = null;
						breakingNewsTitle = null;
					}
					// 7. Load specials
					for (int i = 0; i < specials.length; i++) {
						// A missing key passes null to Special.fromJson for that slot.
						jObject = root.optJSONObject("special" + i);
						specials[i] = Special.fromJson(jObject);
					}
					// 8. Load flash news
					JSONArray array = root.optJSONArray("flash");
					if (array != null) {
						ArrayList<Article> flash = new ArrayList<>();
						// Each flash entry needs id, title and date; an entry lacking any of them
						// is skipped without stopping the rest. All three times are multiplied by
						// 1000, and missing updated and lastdate values stay 0.
						for (int i = 0; i < array.length(); i++) {
							try {
								JSONObject flashObject = array.getJSONObject(i);
								int id = flashObject.getInt("id");
								String title = flashObject.getString("title");
								long time = flashObject.getLong("date") * 1000;
								long updateTime = flashObject.optLong("updated");
								long lastEditTime = flashObject.optLong("lastdate");
								try {
									updateTime *= 1000;
									lastEditTime *= 1000;
									Article art = new Article(id, 1);
									art.setTitle(title);
									art.setTime(time);
									art.setUpdateTime(updateTime);
									art.setLastEditTime(lastEditTime);
									flash.add(art);
								} catch (Exception ex) {
								}
							} catch (Exception ex) {
							}
						}
						this.flashNews = flash;
					} else {
						flashNews = null;
					}
					// 9. Load PhotoGallery
					JSONObject galObject = root.optJSONObject("gallery");
					if (galObject != null) {
						// Required keys here throw and make the whole update return RESULT_PARSE_ERROR,
						// after the earlier sections have already been replaced.
						int id = galObject.getInt("id");
						String title = galObject.getString("title");
						int numOfPhotos = galObject.optInt("photos");
						// The gallery built here holds thumbnails only: the image URL and caption
						// stay null, the lock is 0, and the photo count falls back to 0 when
						// missing.
						PhotoGallery gallery = new PhotoGallery(id, title, numOfPhotos, 0);
						JSONArray thumbs = galObject.getJSONArray("thumbs");
						for (int i = 0; i < thumbs.length(); i++) {
							gallery.addItem(thumbs.getString(i), null, null);
						}
						this.gallery = gallery;
					} else {
						this.gallery = null;
					}
					return DataManager.RESULT_OK;
				} else {
					return DataManager.RESULT_DATA_CORRUPTED;
				}
			} else {
				return DataManager.RESULT_FILE_NOT_FOUND;
			}
		} catch (Exception e) {
			return DataManager.RESULT_PARSE_ERROR;
		}
	}

}
