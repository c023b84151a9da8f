/*
 * Builds one post of a thread from a JSON object. Scalar keys become fields, and the "attachments"
 * object becomes a list of Attachment sorted by id. Then each image attachment whose path does not
 * already appear in message is appended to it as an img tag. The constructor runs these steps in
 * that order, so message holds its final text only once construction ends. PostComparator orders
 * whole posts by number.
 */
package com.netease.gameservice.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ForumPostDetail {
	public int tid;
	public int fid;
	public String author;
	public int authorid;
	public String subject;
	public String dateline;
	public String message;
	public String avatar_src;
	public int attachment;
	public int first;
	public int lastactivity;
	public int lastdate;
	public int number;
	public int pid;
	public int is_forbidden;
	public boolean is_media_post;
	public String groupId;
	public String groupTitle;
	
	public List<Attachment> imageAttachmentsList;
	
	public ForumPostDetail(JSONObject json){
		tid = json.optInt("tid");
		fid = json.optInt("fid");
		author = json.optString("author");
		authorid = json.optInt("authorid");
		subject = json.optString("subject");
		// The JSON key "avatar_uc" is stored in the field avatar_src.
		avatar_src = json.optString("avatar_uc");
		
		attachment = json.optInt("attachment");
		dateline = json.optString("dateline");
		first = json.optInt("first");
		lastactivity = json.optInt("lastactivity");
		lastdate = json.optInt("lastdate");
		message = json.optString("message");
		number = json.optInt("number");
		pid = json.optInt("pid");
		is_forbidden = json.optInt("is_forbidden");
		is_media_post = json.optBoolean("is_media_post");
		
		groupId = json.optString("groupid");
		groupTitle = json.optString("grouptitle");
		
		// The list is created before the try block, so it is never null, even when attachment
		// parsing fails.
		imageAttachmentsList = new ArrayList<Attachment>();
		try {
			JSONObject attachmentsJson = json.optJSONObject("attachments");
			if (attachmentsJson != null) {
				// Keys arrive in the JSONObject's own iteration order, which is why the list is
				// sorted after the loop.
				Iterator iterator = attachmentsJson.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					// If a value is not an object, a is null and the next line throws. The catch
					// below then keeps the entries added so far and skips the sort.
					JSONObject a = attachmentsJson.optJSONObject(key);
					String aid = a.optString("aid");
					String isimage = a.optString("isimage");
					String host = a.optString("url");
					String arrt = a.optString("attachment");

					Attachment at = new Attachment(aid, host, arrt,isimage);
					imageAttachmentsList.add(at);
				}
				// Ids are compared as strings, so "10" sorts before "9".
				Collections.sort(imageAttachmentsList, new AttachmentComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This still runs after a caught exception, using whatever list was built.
		addImageToContent();
		
	}
	
	// appends image attachments that the message does not reference yet
	private void addImageToContent(){
		for(int i=0;i<imageAttachmentsList.size();i++){
			Attachment a = imageAttachmentsList.get(i);
			// Attachments whose path already appears in the message text are skipped, so the same
			// image is not added twice.
			if(!message.contains(a.path)){
				// Any isImage value other than "0" counts as an image.
				if(!a.isImage.equals("0")){
					// Host and path are joined with a slash. For example, host "h" and path
					// "a/b.jpg" give "h/a/b.jpg".
					String url = a.host+"/"+a.path;
					String str = "<img src=\""+url+"\" />";
					message += str;
				}
			}
		}
	}
	
	/**
	 * This is an inner, non-static class, so each instance needs an enclosing ForumPostDetail.
	 * Here it is built inside the constructor.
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
			// Returns the sign of String.compareTo, which is lexicographic: "10" sorts before "9",
			// and "2" sorts after "10".
			return o1.id.compareTo(o2.id) < 0 ? -1 : (o1.id.compareTo(o2.id) > 0 ? 1 : 0);
		}
	}
	
	public static class PostComparator implements Comparator<ForumPostDetail> {

		@Override
		public int compare(ForumPostDetail lhs, ForumPostDetail rhs) {
			// Orders posts by ascending number. Equal numbers compare as 0, so a stable sort keeps
			// their input order.
			return lhs.number < rhs.number ? -1 : (lhs.number > rhs.number ? 1 : 0);
		}
		
	}

}
