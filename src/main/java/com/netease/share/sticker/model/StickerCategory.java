/*
 * Models one sticker category. fromJson fills an instance from a JSON object and toJSon writes it
 * back under the same keys. In between, the getters turn stored relative paths into full URLs
 * through fullUrl, using the category's prefix. The system flag decides where icon streams come
 * from: system categories read from the APK assets under "sticker/", and others from the sticker
 * storage path that DependentUtils resolves. The type field decides which related public-account
 * or app-info fields are read and written, and equality is by name alone.
 */
package com.netease.share.sticker.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.share.sticker.util.DependentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

public class StickerCategory implements Serializable {
    private static final String KEY_SYSTEM = "system";
    private static final String KEY_STATE = "state";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_PREVIEW = "preview";
    private static final String KEY_PREFIX = "prefix";
    private static final String KEY_ICON_B = "bigIcon";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SIZE = "androidSize";
    private static final String KEY_TITLE = "title";
    private static final String KEY_NAME = "name";
    private static final String KEY_ZIP_URL = "androidUrl";
    private static final String KEY_DLCOUNT = "dlCount";
    private static final String KEY_TIMELIMIT = "timeLimit";
    private static final String KEY_STICKERTYPE = "stickerType";
    private static final String KEY_TIMETAG = "timetag";
    private static final String KEY_COVER_URL = "coverUrl";
    private static final String KEY_TYPE = "type";
    private static final String KEY_RELATED_PUBLIC_ACCOUNT_PID = "relatedPublicAccountPId";
    private static final String KEY_RELATED_APP_INFO = "relatedAppInfo";
    private static final String KEY_RELATED_PUBLIC_ACCOUNT_NICK = "relatedPublicAccountNick";
    private static final String KEY_RELATED_PUBLIC_ACCOUNT_ICON = "relatedPublicAccountIcon";
    private static final String KEY_RELATED_PUBLIC_ACCOUNT_YID = "relatedPublicAccountYId";
    private static final String KEY_COUNT = "count";
    private static final long serialVersionUID = -81692490861539040L;
    public static final int TYPE_NORMAL = 0;
    /**
     * Type values: TYPE_NORMAL carries no extra fields, while each of the other two enables its
     * own related fields in fromJson, toJSon and parseRelatedAppInfo.
     */
    public static final int TYPE_RETATED_PUBLIC_ACCOUNT = 1;
    public static final int TYPE_RETATED_APP_INFO = 2;
    /**
     * Name of the one category that canDownload reports as not downloadable.
     */
    public static final String CATEGORY_LATEST = "latest";
    /**
     * STICKERTYPE_ANIMATION makes thumbnail() true, which StickerImageLoader uses to look for png
     * thumbnails in a "thumbnail" subfolder.
     */
    public static final int STICKERTYPE_NORMAL = 0;
    public static final int STICKERTYPE_ANIMATION = 1;
    /**
     * 是否为系统表情
     */
    private boolean system;
    private String name;
    private String title;
    private String zipUrl;
    private int size;
    private int count;
    private int dlCount;
    private long time;
    private String prefix;
    private String description;
    private String descFileUrl;
    private String author;
    private String bigIcon;
    private String preview;
    private int type;
    private String relatedPublicAccountPId;
    private String relatedPublicAccountNick;
    private String relatedPublicAccountIcon;
    private String relatedPublicAccountYId;
    private String relatedAppInfo;
    private String coverUrl;

    private boolean timeLimit;
    private int stickerType;

    /**
     * 该Sticker的下载状态，未指定时默认为1
     */
    private int state;

    /**
     * Transient, so Java serialization drops it, and toJSon never writes it either; after either
     * round trip the list is null and hasStickers is false until setStickers is called.
     */
    private transient List<StickerItem> stickers;

    public boolean system() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * The pressed and normal small icons and the big icon differ only in the suffix appended to
     * name. Each call opens a new stream that the caller must close, or returns null when it
     * cannot be opened.
     */
    public InputStream smallIconImageIs(Context context) {
        String iconFileName = name + "_s_pressed.png";
        return makeFileInputStream(context, iconFileName, "SmallIcon");
    }

    public InputStream inactiveSmallIconImageIs(Context context) {
        String iconFileName = name + "_s_normal.png";
        return makeFileInputStream(context, iconFileName, "SmallIcon");
    }

    public InputStream bigIconImageIs(Context context) {
        String iconFileName = name + "_b.png";
        // For non-system categories the big icon is read from the same "SmallIcon" folder as the
        // small icons.
        return makeFileInputStream(context, iconFileName, "SmallIcon");
    }

    /**
     * For system categories the folder argument is unused and the file comes flat from assets at
     * "sticker/<filename>". Otherwise the path name/folder/filename is resolved by
     * DependentUtils.getReadPath. The method returns null when that path is empty, the file does
     * not exist, or opening throws an IOException, which is only printed.
     */
    private InputStream makeFileInputStream(Context context, String filename, String folder) {
        try {
            if (system) {
                AssetManager am = context.getResources().getAssets();
                String path = "sticker/" + filename;
                return am.open(path);
            } else {
                String filePath = DependentUtils.getReadPath(name + "/" + folder + "/" + filename, DependentUtils.StorageType.Sticker);
                if (TextUtils.isEmpty(filePath)) {
                    return null;
                }
                File iconFile = new File(filePath);
                if (!iconFile.exists()) {
                    return null;
                }
                return new FileInputStream(iconFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipUrl() {
        // A null or empty stored value comes back as "" rather than null.
        return fullUrl(zipUrl);
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getDescFileUrl() {
        // When no description file was set, this falls back to "entries.xml" resolved against the
        // prefix.
        return TextUtils.isEmpty(descFileUrl) ? fullUrl("entries.xml") : fullUrl(descFileUrl);
    }

    public void setDescFileUrl(String descFileUrl) {
        this.descFileUrl = descFileUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<StickerItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerItem> stickers) {
        this.stickers = stickers;
    }

    public String getPreview() {
        return fullUrl(preview);
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBigIcon() {
        return fullUrl(bigIcon);
    }

    public void setBigIcon(String bigIcon) {
        this.bigIcon = bigIcon;
    }


    public boolean hasStickers() {
        // True only for a non-null list with at least one item.
        return this.stickers != null && this.stickers.size() > 0;
    }

    public boolean canDownload() {
        // Every category except the one named "latest" counts as downloadable.
        return !name.equals(CATEGORY_LATEST);
    }

    public boolean thumbnail() {
        // True only for STICKERTYPE_ANIMATION; any other value, including unknown ones, is treated
        // as non-animated.
        return stickerType == STICKERTYPE_ANIMATION;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(boolean timeLimit) {
        this.timeLimit = timeLimit;
    }

    public int getStickerType() {
        return stickerType;
    }

    public void setStickerType(int stickerType) {
        this.stickerType = stickerType;
    }

    public int getDlCount() {
        return dlCount;
    }

    public void setDlCount(int dlCount) {
        this.dlCount = dlCount;
    }

    public String getCoverUrl() {
        return fullUrl(coverUrl);
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getRelatedPublicAccountPId() {
        return relatedPublicAccountPId;
    }

    public void setRelatedPublicAccountPId(String relatedPublicAccountPId) {
        this.relatedPublicAccountPId = relatedPublicAccountPId;
    }

    public String getRelatedAppInfo() {
        return relatedAppInfo;
    }

    public String[] parseRelatedAppInfo() {
        // Returns null unless type is TYPE_RETATED_APP_INFO and the value is non-empty. It splits
        // on the literal "##", so "a##b##c" gives "a", "b" and "c", and "a##" gives just "a"
        // because split drops trailing empty strings.
        if (!TextUtils.isEmpty(relatedAppInfo) && type == TYPE_RETATED_APP_INFO) {
            return relatedAppInfo.split("##");
        } else {
            return null;
        }
    }

    public void setRelatedAppInfo(String relatedAppInfo) {
        this.relatedAppInfo = relatedAppInfo;
    }

    public String getRelatedPublicAccountNick() {
        return relatedPublicAccountNick;
    }

    public void setRelatedPublicAccountNick(String relatedPublicAccountNick) {
        this.relatedPublicAccountNick = relatedPublicAccountNick;
    }

    public String getRelatedPublicAccountIcon() {
        return relatedPublicAccountIcon;
    }

    public void setRelatedPublicAccountIcon(String relatedPublicAccountIcon) {
        this.relatedPublicAccountIcon = relatedPublicAccountIcon;
    }

    public String getRelatedPublicAccountYId() {
        return relatedPublicAccountYId;
    }

    public void setRelatedPublicAccountYId(String relatedPublicAccountYId) {
        this.relatedPublicAccountYId = relatedPublicAccountYId;
    }

    public String fullUrl(String postfix) {
        if (TextUtils.isEmpty(postfix)) {
            return "";
        } else if (postfix.startsWith("http://")) {
            return postfix;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("http://");
            builder.append(prefix);
            builder.append(postfix);
            return builder.toString();
        }
    }

    /**
     * Equality looks only at the name; every other field is ignored.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof StickerCategory) {
            // The identity check short-circuits before the name comparison.
            return o == this ? true : ((StickerCategory) o).getName().equals(getName());
        } else {
            return false;
        }
    }


    /**
     * Any parse or mapping exception is swallowed, so a null result can mean either malformed text
     * or a JSON value that parsed to nothing.
     */
    public static StickerCategory fromJson(String text) {
        StickerCategory category = null;
        try {
            JSONObject json = JSON.parseObject(text);
            category = fromJson(json);
        } catch (Exception e) {
        }
        return category;
    }

    /**
     * Missing string keys leave their fields null, while missing numeric and boolean keys read as
     * 0 or false through the getXxxValue calls.
     */
    public static StickerCategory fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        StickerCategory category = new StickerCategory();

        category.setName(json.getString(KEY_NAME));
        category.setTitle(json.getString(KEY_TITLE));
        category.setZipUrl(json.getString(KEY_ZIP_URL));
        category.setBigIcon(json.getString(KEY_ICON_B));
        category.setDescription(json.getString(KEY_DESCRIPTION));
        category.setPreview(json.getString(KEY_PREVIEW));
        category.setPrefix(json.getString(KEY_PREFIX));
        category.setAuthor(json.getString(KEY_AUTHOR));
        category.setDlCount(json.getIntValue(KEY_DLCOUNT));
        category.setSize(json.getIntValue(KEY_SIZE));
        category.setTime(json.getLongValue(KEY_TIMETAG));
        category.setCoverUrl(json.getString(KEY_COVER_URL));
        category.setSystem(json.getBooleanValue(KEY_SYSTEM));

        // State is the only field with a non-zero default: an absent key gives 1, while an
        // explicit 0 is kept.
        if (json.containsKey(KEY_STATE)) {
            category.setState(json.getIntValue(KEY_STATE));
        } else {
            category.setState(1);
        }
        category.setTimeLimit(json.getBooleanValue(KEY_TIMELIMIT));
        category.setStickerType(json.getIntValue(KEY_STICKERTYPE));
        category.setType(json.getIntValue(KEY_TYPE));
        // Related fields are read only when the type matches, so JSON of another type that carries
        // them has those fields ignored.
        if (category.getType() == TYPE_RETATED_PUBLIC_ACCOUNT) {
            category.setRelatedPublicAccountPId(json.getString(KEY_RELATED_PUBLIC_ACCOUNT_PID));
            category.setRelatedPublicAccountNick(json.getString(KEY_RELATED_PUBLIC_ACCOUNT_NICK));
            category.setRelatedPublicAccountIcon(json.getString(KEY_RELATED_PUBLIC_ACCOUNT_ICON));
            category.setRelatedPublicAccountYId(json.getString(KEY_RELATED_PUBLIC_ACCOUNT_YID));
        }
        if (category.getType() == TYPE_RETATED_APP_INFO) {
            category.setRelatedAppInfo(json.getString(KEY_RELATED_APP_INFO));
        }
        category.setCount(json.getIntValue(KEY_COUNT));
        return category;
    }


    public static JSONObject toJSon(StickerCategory category) {
        if (category == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, category.getName());
        json.put(KEY_TITLE, category.getTitle());
        json.put(KEY_ICON_B, category.getBigIcon());
        json.put(KEY_ZIP_URL, category.getZipUrl());
        json.put(KEY_DESCRIPTION, category.getDescription());
        json.put(KEY_SIZE, category.getSize());
        json.put(KEY_PREVIEW, category.getPreview());
        json.put(KEY_PREFIX, category.getPrefix());
        json.put(KEY_AUTHOR, category.getAuthor());
        json.put(KEY_DLCOUNT, category.getDlCount());
        json.put(KEY_TIMETAG, category.getTime());
        json.put(KEY_COVER_URL, category.getCoverUrl());
        json.put(KEY_SYSTEM, category.system());

        // State is always written, so a later fromJson keeps the stored value instead of
        // defaulting to 1.
        json.put(KEY_STATE, category.getState());
        json.put(KEY_TIMELIMIT, category.isTimeLimit());
        json.put(KEY_STICKERTYPE, category.getStickerType());

        json.put(KEY_TYPE, category.getType());
        if (category.getType() == TYPE_RETATED_PUBLIC_ACCOUNT) {
            json.put(KEY_RELATED_PUBLIC_ACCOUNT_PID, category.getRelatedPublicAccountPId());
            json.put(KEY_RELATED_PUBLIC_ACCOUNT_NICK, category.getRelatedPublicAccountNick());
            json.put(KEY_RELATED_PUBLIC_ACCOUNT_ICON, category.getRelatedPublicAccountIcon());
            json.put(KEY_RELATED_PUBLIC_ACCOUNT_YID, category.getRelatedPublicAccountYId());
        }
        if (category.getType() == TYPE_RETATED_APP_INFO) {
            json.put(KEY_RELATED_APP_INFO, category.getRelatedAppInfo());
        }

        json.put(KEY_COUNT, category.getCount());
        return json;
    }
}
