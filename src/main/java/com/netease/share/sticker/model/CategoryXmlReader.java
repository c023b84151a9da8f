/*
 * Parses a category's entries.xml with SAX into StickerItem objects, one for each item element,
 * each tagged with the category name and taking its name and desc attributes.
 */
package com.netease.share.sticker.model;

import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryXmlReader extends DefaultHandler {
    private static final String ELEMENT_ITEM = "item";
    private static final String ATTR_FILE_NAME = "name";
    private static final String ATTR_DESC = "desc";

    private String categoryName;
    private List<StickerItem> stickers;

    public CategoryXmlReader(StickerCategory category) {
        this.categoryName = category.getName();
    }

    /**
     * Starts a fresh list on each call, so one reader must not parse two documents at once; after
     * a SAXException the items read before the error are returned.
     */
    public List<StickerItem> loadFromXml(String xml) {
        try {
            stickers = new ArrayList<StickerItem>();
            Xml.parse(xml, this);
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return stickers;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Other elements are ignored; a missing attribute leaves the item's name or desc null.
        if (ELEMENT_ITEM.equals(localName)) {
            String fileName=attributes.getValue(uri, ATTR_FILE_NAME);
            String desc = attributes.getValue(uri, ATTR_DESC);
            StickerItem item = new StickerItem();
            item.setName(fileName);
            item.setCategory(categoryName);
            item.setDesc(desc);
            stickers.add(item);
        }
    }
}
