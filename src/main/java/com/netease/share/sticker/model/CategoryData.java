/*
 * Holds one user's sticker categories in memory and persists them as JSON in per-user config
 * files. init loads the saved categories, then merges the built-in list from a raw resource when
 * the saved version is below BUILTIN_VERSION, and only then loads the recently used list, which is
 * filtered against the loaded categories. indexes maps each category name to the same object held
 * in the ordered categoriesInUse list, and the methods that change that list save it afterwards. A
 * category's stickers come from its entries.xml when that yields items, else from a listing of its
 * files, or of its asset folder for system categories.
 */
package com.netease.share.sticker.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.share.sticker.R;
import com.netease.share.sticker.util.DependentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CategoryData {
	public static final String CONFIG_FILE = "stickers.dat";
	public static final String LATEST_STICKERS = "latest_stickers";
	private static final String ENTRY_FILE = "entries.xml";
	/**
	 * 4 * 6 = 24; addLatestUsedSticker trims the history to this many items.
	 */
	private static final int MAX_STICKER_HISTORY = 4 * 6;

	public static final String KEY_CATEGORYS = "categorys";
	public static final String KEY_VERSION = "version";
	private static final int BUILTIN_VERSION = 1;

	/**
	 * Starts at 0, below BUILTIN_VERSION, so a config without a version field makes updateBuiltin
	 * merge the built-in categories.
	 */
	private int currentVersion = 0;
	/**
	 * Set once init has run; reset does not clear it, so calling init after reset leaves the
	 * collections empty.
	 */
	private boolean loaded = false;

	private Context context;
	private String uid;

	public Map<String, StickerCategory> indexes = new HashMap<String, StickerCategory>();

    /**
     * Maps a sticker's desc text to its item, filled as entries.xml files are read; a later item
     * with the same desc replaces the earlier one.
     */
    public Map<String, StickerItem> descIndexes = new HashMap<String, StickerItem>();
	public List<StickerCategory> categoriesInUse = new ArrayList<StickerCategory>();

	CategoryData(Context context, String uid) {
		this.context = context;
		this.uid = uid;
		init();
	}

	private static class StickerComparator implements Comparator<StickerItem> {
		@Override
		public int compare(StickerItem lhs, StickerItem rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	}
	
	public void reset() {
		indexes.clear();
		categoriesInUse.clear();
	}

	public void init() {
		if (!loaded) {
			indexes.clear();
			categoriesInUse.clear();
			loadCustomStickers();
			loadLatestStickers();
			loaded = true;
		}
	}
	
	/**
	 * Rebuilds the in-use list in the order given, keeping only names already indexed and reusing
	 * the indexed objects; e.g. indexes {a, b, c} and categories [c, x, a] give [c, a], x is
	 * ignored and b is dropped. Passing categoriesInUse itself does nothing, since clearing it
	 * would empty the list being iterated.
	 */
	public void replace(List<StickerCategory> categories) {
		if (categories != categoriesInUse) {
			categoriesInUse.clear();
			for (StickerCategory category: categories) {
				StickerCategory local = indexes.get(category.getName());
				if (local != null) {
					categoriesInUse.add(local);
				}
			}
			
			// indexes is rebuilt so dropped categories leave it too, which updateLatestStickers
			// relies on to prune the history.
			indexes.clear();
			for (StickerCategory category: categoriesInUse) {
				indexes.put(category.getName(), category);
			}
			saveCustomStickers();
			updateLatestStickers();
		}
	}

	public void setCateroryReady(StickerCategory category) {
		// A new name goes to the front of the list; for a known name the stored object is kept and
		// the argument discarded, so only its stickers are reloaded.
		StickerCategory old = indexes.get(category.getName());
		if (old == null) {
			categoriesInUse.add(0, category);
			indexes.put(category.getName(), category);
		} else {
			category = old;
		}

		loadStickerItems(category);
		saveCustomStickers();
		StickerHelper.notifyStickerChange();
	}
	
	/*
	 * description changed
	 */
	public void updateCategoryDesc(StickerCategory category) {
		// Only an indexed category is updated: its time is copied from the argument and its
		// stickers reloaded; an unknown name returns without saving.
		StickerCategory old = indexes.get(category.getName());
		
		//update version
		if (old != null) {
			old.setTime(category.getTime());
		} else {
			return;
		}
		
		loadStickerItems(old);
		saveCustomStickers();
	}
	

	public boolean isSystemSticker(String identifier) {
		String categoryName = StickerHelper.categoryFromIdentifier(identifier);
		return StickerHelper.isSystem(categoryName);
	}

	public void loadStickerItems(StickerCategory category) {
		if (StickerHelper.isSystem(category.getName())) {
			loadSystemStickerItems(category);
		} else {
			loadCustomStickerItems(category);
		}
	}

	private void loadCustomStickerItems(StickerCategory category) {
		// The entries.xml listing wins; the write-path file listing is used only when the XML is
		// missing or gives no items.
		String xml = entryXml(category.getName(), false);
		List<StickerItem> stickers = loadStickersFromXml(category, xml);
		if (stickers == null || stickers.size() == 0) {
			String dir = DependentUtils.getWritePath(category.getName(), DependentUtils.StorageType.Sticker);
			dir += "/";
			stickers = loadStickersFromDir(category, dir);
		}
		category.setStickers(stickers);
	}

	private List<StickerItem> loadStickersFromDir(StickerCategory category,
			String dir) {
		List<StickerItem> stickers = null;
		File directory = new File(dir);
		// A missing directory yields null rather than an empty list; files are sorted by name
		// because listFiles gives no fixed order.
		if (directory.isDirectory()) {
			stickers = new ArrayList<StickerItem>();
			File[] files = directory.listFiles();
			for (File file : files) {
				// skip hidden files and files smaller than 512 bytes
				if (file.isFile() && !file.isHidden() && file.length() >= 512) {
					StickerItem sticker = new StickerItem();
					sticker.setCategory(category.getName());
					sticker.setName(file.getName());
					stickers.add(sticker);
				}
			}

			Collections.sort(stickers, new StickerComparator());
		}
		return stickers;
	}

	private List<StickerItem> loadStickersFromXml(StickerCategory category,
			String xml) {
		List<StickerItem> items;
		// An empty string from entryXml means no XML, so null is returned and callers fall back to
		// a listing.
		if (TextUtils.isEmpty(xml)) {
			items = null;
		} else {
			CategoryXmlReader reader = new CategoryXmlReader(category);
			items = reader.loadFromXml(xml);
            for (StickerItem item: items) {
                if (!TextUtils.isEmpty(item.getDesc())) {
                    descIndexes.put(item.getDesc(), item);
                }
            }
		}
		return items;
	}

	private void loadCustomStickers() {
		String dataFile = StickerHelper.configFilePath(uid, CONFIG_FILE);
		String json = DependentUtils.loadAsString(dataFile);
		addCategoriesFromJson(json);
		updateBuiltin();
	}

	private void loadSystemStickerItems(StickerCategory category) {
		// System categories read sticker/<name>/info/entries.xml from assets and otherwise list
		// the asset folder sticker/<name>.
		String xml = entryXml(category.getName(), true);
		
		List<StickerItem> stickers = loadStickersFromXml(category, xml);
		if (stickers == null || stickers.size() == 0) {
			stickers = loadSystemStickerItemsFromDir(category);
		}

		category.setSystem(true);
		category.setStickers(stickers);
	}

	private List<StickerItem> loadSystemStickerItemsFromDir(
			StickerCategory category) {
		List<StickerItem> stickers = new ArrayList<StickerItem>();

		AssetManager assetManager = context.getResources().getAssets();
		String path = "sticker/" + category.getName();
		try {
			// On IOException the list built so far is returned, possibly empty.
			String files[] = assetManager.list(path);
			for (String file : files) {
				StickerItem item = new StickerItem();
				item.setCategory(category.getName());
				item.setName(file);
				stickers.add(item);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return stickers;
	}

	/**
	 * Reads the raw resource in 8 KB chunks; an error stops reading and returns what was read so
	 * far, possibly an empty string.
	 */
	private String loadBuiltin(int raw) {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;
		byte[] buffer = new byte[8192];
		try {
			is = context.getResources().openRawResource(raw);
			while (true) {
				int count = is.read(buffer);
				if (count > 0) {
					sb.append(new String(buffer, 0, count));
				} else {
					break;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Names already indexed are skipped, so saved categories win over built-in ones of the same
	 * name and the first of duplicate names wins; categories with no stickers after loading are
	 * dropped.
	 */
	private void addCategoriesFromJson(String json) {
		List<StickerCategory> objects = new ArrayList<StickerCategory>();
		try {
			com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSON
					.parseObject(json);
			if (object.containsKey(KEY_VERSION)) {
				currentVersion = object.getIntValue(KEY_VERSION);
			}
			JSONArray arrays = object.getJSONArray(KEY_CATEGORYS);
			for (int i = 0; i < arrays.size(); i++) {
				JSONObject jsonObject = arrays.getJSONObject(i);
				StickerCategory category = StickerCategory.fromJson(jsonObject);

				if (!indexes.containsKey(category.getName())) {
					loadStickerItems(category);
					if (category.hasStickers()) {
						indexes.put(category.getName(), category);
						objects.add(category);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the catch, so categories parsed before a failure in malformed json are still
		// appended, after any already in use.
		categoriesInUse.addAll(objects);
	}

	private void updateBuiltin() {
		// E.g. a config with no version: currentVersion stays 0 < 1, so the built-in list is
		// merged once and version 1 is saved, skipping this on later starts.
		if (currentVersion < BUILTIN_VERSION) {
			String json = loadBuiltin(R.raw.sys_stickers);
			addCategoriesFromJson(json);
			currentVersion = BUILTIN_VERSION;
			saveCustomStickers();
		}
	}

	/**
	 * Writes {version, categorys} in categoriesInUse order, which is the order the next load
	 * restores; failures are only logged.
	 */
	private void saveCustomStickers() {
		String dataFile = StickerHelper.configFilePath(uid, CONFIG_FILE);
		JSONArray arrays = new JSONArray();
		for (StickerCategory category : categoriesInUse) {
			JSONObject jsonObject = StickerCategory.toJSon(category);
			arrays.add(jsonObject);
		}

		try {
			JSONObject object = new JSONObject();
			object.put(KEY_VERSION, currentVersion);
			object.put(KEY_CATEGORYS, arrays);
			String content = object.toString();

			DependentUtils.save(dataFile, content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file's text, or an empty string when there is no read path, the file cannot be
	 * opened or reading fails; bytes are decoded with the platform default charset.
	 */
	private String entryXml(String category, boolean isSystem) {
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		
		try {
			String entryFile = category + File.separator + "info" + 
                    File.separator + ENTRY_FILE;
			
			
			if (isSystem) {
				is = context.getResources().getAssets()
						.open("sticker" + File.separator + entryFile);
			} else {
				String filePath = DependentUtils.getReadPath(entryFile, 
						DependentUtils.StorageType.Sticker);
				if (!TextUtils.isEmpty(filePath)) {
					is = new FileInputStream(filePath);
				}
			}
			
			if (is != null) {
				bos = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				while (true) {
					int count = is.read(bytes, 0, bytes.length);
					if (count > 0) {
						bos.write(bytes, 0, count);
					} else {
						break;
					}
				}
				return bos.toString();
			} else {
				return "";
			}

		} catch (IOException e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}
		}
		return "";
	}

	/**
	 * Moves the sticker to the front by equality; e.g. with 24 items and a new sticker, it is
	 * inserted at 0, the size reaches 25 and index 24, the oldest, is removed. A sticker already
	 * at index 0 changes nothing and nothing is saved.
	 */
	public synchronized void addLatestUsedSticker(StickerItem sticker) {
		List<StickerItem> stickers = latestStickers.getStickers();
		int index = stickers.indexOf(sticker);
		if (index != 0) {
			if (index != -1) {
				stickers.remove(index);
			}

			stickers.add(0, sticker);
			if (stickers.size() > MAX_STICKER_HISTORY) {
				stickers.remove(MAX_STICKER_HISTORY);
			}
			saveLatestStickers();
		}
	}

	public StickerCategory latestStickers;

	/**
	 * Must run after categories load: saved items whose category is not indexed are skipped, and a
	 * parse error keeps the items read before it.
	 */
	public void loadLatestStickers() {
		latestStickers = new StickerCategory();
		latestStickers.setName("latest");
		latestStickers.setSystem(true);
		List<StickerItem> stickers = new ArrayList<StickerItem>();
		latestStickers.setStickers(stickers);
		String dataFile = StickerHelper.configFilePath(uid, LATEST_STICKERS);
		if (new File(dataFile).exists()) {
			try {
				String data = DependentUtils.loadAsString(dataFile);
				JSONArray array = JSONArray.parseArray(data);
				for (int i = 0; i < array.size(); i++) {
					JSONObject json = array.getJSONObject(i);
					StickerItem item = StickerItem.fromJson(json);
					if (item != null && indexes.containsKey(item.getCategory())) {
						stickers.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateLatestStickers() {
		boolean dirty = false;
		for (int i = 0; i < latestStickers.getStickers().size(); i++) {
			StickerItem item = latestStickers.getStickers().get(i);
			if (!indexes.containsKey(item.getCategory())) {
				latestStickers.getStickers().remove(i);
				// Steps back so the element shifted into slot i is checked too; the file is
				// rewritten only when something was removed.
				i--;
				dirty = true;
			}
		}

		if (dirty) {
			saveLatestStickers();
		}
	}

	/**
	 * Overwrites the history file with the list in its current order, newest first.
	 */
	private void saveLatestStickers() {
		String dataFile = StickerHelper.configFilePath(uid, LATEST_STICKERS);
		JSONArray array = new JSONArray();
		for (StickerItem item : latestStickers.getStickers()) {
			array.add(item.toJson());
		}
		DependentUtils.save(dataFile, array.toString());
	}
}
