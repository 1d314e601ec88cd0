/*
 * Describes an article category with id, name, magazine, colour and hidden state, plus two article
 * lists and a page index that callers replace or read in place. Tag categories are made by fromTag
 * with id -1, which isTagCategory later tests. getColorThemed swaps pure red for the app's primary
 * colour. The whole object, lists included, can be sent through a Parcel, and the writer and the
 * Parcel constructor share one field order.
 */
package cz.dornetix.blesk.model;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.R;

import java.util.ArrayList;

/**
 * Model that represents an article category
 */
public class Category implements Parcelable {

    private final int id;
    private final int magazine;
    private final int color;
    private boolean hidden;
    private String name;

    /**
     * Articles of the category
     */
    private ArrayList<Article> articles = new ArrayList<>();
    /**
     * Full list of articles of the category
     */
    private ArrayList<Article> articlesFull = new ArrayList<>();

    private int pageIndex;

    public Category(int id, String name, int magazineId, int color, boolean hidden) {
        this.name = name;
        this.id = id;
        magazine = magazineId;
        this.color = color;
        this.hidden = hidden;
    }

    public static Category fromTag(String tag) {
        // Uses id -1 as the tag marker, magazine 0, the primary colour taken from the app
        // instance, and a visible state. The tag is URL-decoded, so "a%20b" becomes "a b".
        return new Category(-1, Uri.decode(tag), 0, ContextCompat.getColor(App.getInstance(), R.color.primary), false);
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in this category.
     */
    public ArrayList<Article> getArticles() {
        return articles;
    }

    public ArrayList<Article> getArticlesFull() {
        return articlesFull;
    }

    public int getColor() {
        return color;
    }

    /**
     * theme specific color (red color will return primary color)
     */
    public int getColorThemed(Context context) {
        // Only an exact match of Color.RED (0xFFFF0000) is swapped; any other shade of red is
        // returned unchanged.
        if (color == Color.RED) {
            return ContextCompat.getColor(context, R.color.primary);
        }
        return color;
    }

    public int getId() {
        return id;
    }

    public int getMagazine() {
        return magazine;
    }

    public String getName() {
        return name;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Looks only at articles, so a category with items only in articlesFull still counts as empty.
     */
    public boolean isEmpty() {
        return articles.size() == 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns {@code true} for tag categories
     */
    public boolean isTagCategory() {
        return id == -1;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

    public void setArticlesFull(ArrayList<Article> articlesFull) {
        this.articlesFull = articlesFull;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    //region Parcelable

    public static final Parcelable.Creator<Category> CREATOR
            = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        // hidden goes out as one byte, 1 or 0, and is read back as true for any nonzero byte.
        out.writeByte((byte) (hidden ? 1 : 0));
        out.writeInt(magazine);
        out.writeInt(color);
        out.writeTypedList(articles);
        out.writeTypedList(articlesFull);
        out.writeInt(pageIndex);
    }

    public Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        hidden = in.readByte() != 0;
        magazine = in.readInt();
        color = in.readInt();

        // Article.CREATOR rebuilds each element, and the two lists must be read in the order they
        // were written, articles before articlesFull.
        articles = in.createTypedArrayList(Article.CREATOR);
        articlesFull = in.createTypedArrayList(Article.CREATOR);
        pageIndex = in.readInt();
    }

    //endregion

}
