/*
 * Holds one sticker's name, category and description and converts it to and from a fastjson
 * JSONObject. Identity is the pair of category and name: getIdentifier joins them with a slash,
 * and equals and hashCode both rely on that pair.
 */
package com.netease.share.sticker.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * One sticker: its file name inside its category, the category name and an optional description.
 */
public class StickerItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keys shared by fromJson and toJson so the two stay symmetric.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_DESC = "desc";

    private String name;
    private String category;
    private String desc;

    public StickerItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return category/name, e.g. ajmd/ajmd001.png
     */
    public String getIdentifier() {
        // A null part appears as the text "null", e.g. category null and name a.png give
        // "null/a.png".
        return category + "/" + name;
    }

    /**
     * Returns null when json is null or has no name or category.
     */
    public static StickerItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // getString gives null for a missing key and the text of a non-string value, so a numeric
        // name passes as its digits.
        String name = json.getString(KEY_NAME);
        String category = json.getString(KEY_CATEGORY);
        if (name == null || category == null) {
            return null;
        }
        StickerItem item = new StickerItem();
        item.setName(name);
        item.setCategory(category);
        // desc stays optional: a missing key leaves it null.
        item.setDesc(json.getString(KEY_DESC));
        return item;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        json.put(KEY_CATEGORY, category);
        json.put(KEY_DESC, desc);
        return json;
    }

    /**
     * Two items are the same sticker when category and name match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StickerItem)) {
            return false;
        }
        StickerItem other = (StickerItem) o;
        // desc is ignored, so two items differing only in description are equal.
        return same(category, other.category) && same(name, other.name);
    }

    @Override
    public int hashCode() {
        // Equal items share category and name, hence the same identifier; different pairs can give
        // the same text, e.g. "a/b" with "c" and "a" with "b/c", which only shares a hash and does
        // not make them equal.
        return getIdentifier().hashCode();
    }

    private static boolean same(String a, String b) {
        // Null-safe: two nulls count as the same.
        return a == null ? b == null : a.equals(b);
    }
}
