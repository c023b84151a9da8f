/*
 * Builds one post from a JSON object using the same steps as ForumPostDetail. Scalar keys become
 * fields, attachments are sorted by id, and unreferenced image attachments are appended to message
 * as img tags. Both constructors share init. Two comparators order posts by position, one
 * ascending and one descending.
 */
package com.netease.gameservice.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ForumPostDetailX32 {
	public int tid;
	public String author;
	public int authorid;
	public String subject;
	public String avatar_src;
	public String dateline;
	public int first;
	public String message;
	public int position;
	public int number;
	public int pid;
	public int status;
	
	public List<Attachment> imageAttachmentsList;
	
	public ForumPostDetailX32(JSONObject json) {
		init(json);
	}
	
	/**
	 * init runs first, so tempSubject overwrites the subject parsed from JSON, even if tempSubject
	 * is null. Attachments are already merged into message by then.
	 */
	public ForumPostDetailX32(JSONObject json, String tempSubject) {
		init(json);
		subject = tempSubject;
	}
	
	/**
	 * Shared by both constructors, so parsing stays in one place.
	 */
	private void init(JSONObject json) {
		tid = json.optInt("tid");
		author = json.optString("author");
		authorid = json.optInt("authorid");
		subject = json.optString("subject");
		avatar_src = json.optString("avatar_uc");
		dateline = json.optString("dateline");
		first = json.optInt("first");
		message = json.optString("message");
		position = json.optInt("position");
		number = json.optInt("number");
		pid = json.optInt("pid");
		status = json.optInt("status");
		
		// The list is created before the try block, so it exists even when attachment parsing
		// fails.
		imageAttachmentsList = new ArrayList<Attachment>();
		try {
			JSONObject attachmentsJson = json.optJSONObject("attachments");
			if (attachmentsJson != null) {
				Iterator iterator = attachmentsJson.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					// A value that is not an object gives null here. The next call throws, and the
					// catch keeps the entries added so far, unsorted.
					JSONObject a = attachmentsJson.optJSONObject(key);
					String aid = a.optString("aid");
					String isimage = a.optString("isimage");
					String host = a.optString("url");
					String arrt = a.optString("attachment");

					Attachment at = new Attachment(aid, host, arrt,isimage);
					imageAttachmentsList.add(at);
				}
				// Sorts by id as strings, so "10" comes before "9".
				Collections.sort(imageAttachmentsList, new AttachmentComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a caught exception, using the partial list.
		addImageToContent();
	}
	
	// appends image attachments that the message does not reference yet
	private void addImageToContent(){
		for(int i=0;i<imageAttachmentsList.size();i++){
			Attachment a = imageAttachmentsList.get(i);
			// Attachments whose path already appears in the message are skipped, so no image is
			// added twice.
			if(!message.contains(a.path)){
				if(!a.isImage.equals("0")){
					// Host and path are joined with no separator, so host must end with any
					// separator itself. For example, "h/" plus "a.jpg" gives "h/a.jpg".
					String url = a.host+a.path;
					String str = "<img src=\""+url+"\" />";
					message += str;
				}
			}
		}
	}
	
	/**
	 * This is an inner, non-static class, so each instance needs an enclosing ForumPostDetailX32.
	 */
	public class Attachment {
		public String id;
		public String host;
		public String path;
		public String isImage;
		public Attachment(String id, String host, String path,String isImage) {
			this.id = id;
			this.host = host;
			this.path = path;
			this.isImage = isImage;
		}
	}
	
	public static class AttachmentComparator implements Comparator<Attachment> {
		@Override
		public int compare(Attachment o1, Attachment o2) {
			return o1.id.compareTo(o2.id) < 0 ? -1 : (o1.id.compareTo(o2.id) > 0 ? 1 : 0);
		}
	}
	
	public static class PostComparator implements Comparator<ForumPostDetailX32> {
		@Override
		public int compare(ForumPostDetailX32 lhs, ForumPostDetailX32 rhs) {
			// Orders posts by ascending position. For example, positions 3, 1, 2 sort to 1, 2, 3.
			return lhs.position < rhs.position ? -1 : (lhs.position > rhs.position ? 1 : 0);
		}
	}
	
	public static class PostInvertedComparator implements Comparator<ForumPostDetailX32> {
		@Override
		public int compare(ForumPostDetailX32 lhs, ForumPostDetailX32 rhs) {
			// This is the reverse of PostComparator. Positions 1, 3, 2 sort to 3, 2, 1.
			return lhs.position < rhs.position ? 1 : (lhs.position > rhs.position ? -1 : 0);
		}
	}

}
