// Stand-in for CGBaseReview of the CityGrid SDK.
package com.citygrid;

import java.util.Date;

/**
 * Stand-in for CGBaseReview of the CityGrid SDK: one review of a place. The rating is on
 * CityGrid's 0-10 scale.
 */
public class CGBaseReview {

	private final String title;
	private final String text;
	private final String author;
	private final Date date;
	private final int rating;

	public CGBaseReview(String title, String text, String author, Date date, int rating) {
		this.title = title;
		this.text = text;
		this.author = author;
		this.date = date;
		this.rating = rating;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}

	public int getRating() {
		return rating;
	}
}
