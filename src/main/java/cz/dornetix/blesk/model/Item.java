/*
 * Represents one row of a list: an integer type chosen from the constants below, plus an optional
 * int value and an optional payload object whose kind depends on the type. fromArticle turns an
 * article's layout into the matching row type, so list code can pick a row kind from the type
 * alone.
 */
package cz.dornetix.blesk.model;

public class Item {

    /*
     *  Item types
     */
    public static final int NONE = -1;
    public static final int ARTICLE = 1;
    public static final int ARTICLE_DOUBLE = 2;
    public static final int ARTICLE_DOUBLE_RECTANGLE = 3;
    public static final int ARTICLE_LARGE = 4;
    public static final int ARTICLE_LARGE_NO_TITLE = 5;
    public static final int VIDEO_STRIP = 6;
    public static final int HEADER_CATEGORY = 7;
    public static final int BREAKING_NEWS = 8;
    public static final int HEADER_FLASH = 9;
    public static final int ARTICLE_FLASH = 10;
    public static final int GALLERY = 11;
    public static final int SPECIAL_BANNER = 12;
    public static final int SPECIAL_MENU = 13;
    public static final int SPECIAL_FEED = 14;
    public static final int SPECIAL_STREAM = 15;
    public static final int BANNER = 16;
    public static final int ARTICLE_CONTENT = 20;
    public static final int ARTICLE_BODY = 21;
    public static final int HEADER_RELATED = 22;
    public static final int ARTICLE_PURCHASE = 23;
    public static final int FEED = 30;
    public static final int FEED_POST = 31;
    public static final int ISSUE_FILTER = 50;
    public static final int ISSUE = 51;
    public static final int ISSUE_WARNING = 52;
    public static final int AD = 99;
    public static final int AD_1 = 100;
    public static final int AD_2 = 101;
    public static final int AD_3 = 102;
    public static final int AD_NATIVE = 103;
    public static final int AD_NATIVE_LARGE = 104;

    public static final int HOME_PAGE = 2000;
    public static final int HOME_PAGE_BPZ = 2001;

    public static final int CATEGORY = 2002;

    public static final int LOAD_MORE = 1001;
    public static final int SOFTKEYS_PADDING = 1000;
    public static final int MARGIN = 1002;

	/**
	 * These fields are public and mutable; constructors that omit value or object leave them at 0
	 * or null.
	 */
	public int type;
	public int value;
	public Object object;

	public Item(int type) {
		this.type = type;
	}

	public Item(int type, int optionalValue) {
		this.type = type;
		this.value = optionalValue;
	}
	
	public Item(int type, Object object) {
		this.type = type;
		this.object = object;
	}
	
	public Item(int type, int optionalValue, Object object) {
		this.type = type;
		this.value = optionalValue;
		this.object = object;
	}
	
	/**
	 * Casts the payload without checking it, so this throws ClassCastException when the object is
	 * not an Article; a null payload returns null.
	 */
	public Article getArticle() {
		return (Article) this.object;
	}
	
	/**
	 * Only LAYOUT_NORMAL, LAYOUT_LARGE and LAYOUT_LARGE_NO_TITLE are mapped; any other layout
	 * returns null, so callers must handle a missing row.
	 */
	public static Item fromArticle(Article article) {
		switch (article.getLayout()) {
		case Article.LAYOUT_NORMAL:
			return new Item(Item.ARTICLE, article);
		case Article.LAYOUT_LARGE:
			return new Item(Item.ARTICLE_LARGE, article);
		case Article.LAYOUT_LARGE_NO_TITLE:
			return new Item(Item.ARTICLE_LARGE_NO_TITLE, article);
		}
		return null;
	}
}
