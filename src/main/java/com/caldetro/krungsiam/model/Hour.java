/*
 * Read-only holder for one opening-hours row. Day, period, open and close stay strings as read and
 * only service is an int, so any time comparison must parse open and close first.
 */
package com.caldetro.krungsiam.model;

/**
 * One b_hours row: on day c_date (1 Monday .. 7 Sunday) the period is served from open to close,
 * both "H.MM". Service 0 is both, 1 delivery, 2 pick-up.
 */
public class Hour {
	private int restaurantId;
	private String date;
	private String period;
	private String open;
	private String close;
	private int service;

	public Hour(int restaurantId, String date, String period, String open,
			String close, int service) {
		this.restaurantId = restaurantId;
		this.date = date;
		this.period = period;
		this.open = open;
		this.close = close;
		this.service = service;
	}

	public int getRestaurantId() {
		return restaurantId;
	}

	public String getDate() {
		return date;
	}

	public String getPeriod() {
		return period;
	}

	public String getOpen() {
		return open;
	}

	public String getClose() {
		return close;
	}

	public int getService() {
		return service;
	}
}
