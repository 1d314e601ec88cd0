/*
 * Records one cached article: its id, magazine, stored file, last-used and last-edit times and
 * premium state. Only the file and the last-used time can change after construction.
 */
package cz.dornetix.blesk.model;

public class CachedArticle {

    /**
     * A lastUsedTime equal to this value marks the article as saved, as isSaved checks, instead of
     * holding a real time.
     */
    public static final int LIFE_SAVED = 1;

    private final String id;
    private final int magazineId;
    private String file;
    private long lastUsedTime;
    private final long lastEditTime;
    private final boolean premium;

    public CachedArticle(String id, int magazineId, String file, long lastUsedTime, long lastEditTime, boolean premium) {
        this.id = id;
        this.magazineId = magazineId;
        this.file = file;
        this.lastUsedTime = lastUsedTime;
        this.lastEditTime = lastEditTime;
        this.premium = premium;
    }

    public String getFile() {
        return file;
    }

    /**
     * The file name is the article id itself, so two entries with the same id map to the same
     * name.
     */
    public String getFileName() {
        return id;
    }

    public String getId() {
        return id;
    }

    public long getLastEditTime() {
        return lastEditTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public int getMagazineId() {
        return magazineId;
    }

    /**
     * Whether article is premium or not
     *
     * @return <code>true</code> if article is premium
     */
    public boolean isPremium() {
        return premium;
    }

    public boolean isSaved() {
        return lastUsedTime == LIFE_SAVED;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

}
