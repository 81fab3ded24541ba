/*
 * Holds the restaurant id, the notification text and the end date, all set by the constructor;
 * only the notification is read back.
 */
package com.caldetro.krungsiam.model;

/**
 * The restaurant's notification from WSTweet; an empty notification means none.
 */
public class Tweet {
	private String restaurantId;
	private String notification;
	private String endDate;

	public Tweet(String restaurantId, String notification, String endDate) {
		this.restaurantId = restaurantId;
		this.notification = notification;
		this.endDate = endDate;
	}

	public String getNotification() {
		return notification;
	}
}
