package cz.dornetix.blesk.model;

/**
 * A tag of an article: its title and the address of its article list.
 */
public class Tag {
	private final String title;
	private final String url;

	/**
	 * Both values are kept as given, and a tag cannot change after it is built.
	 */
	public Tag(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
