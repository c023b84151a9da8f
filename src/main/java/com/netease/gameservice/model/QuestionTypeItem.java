/*
 * Plain holder for a question category's image, title, summary and link.
 */
package com.netease.gameservice.model;

public class QuestionTypeItem {
	public String image_url;
	public String title;
	public String summary;
	public String url;
}
