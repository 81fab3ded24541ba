package com.caldetro.krungsiam.model;

/**
 * Callback of MapUtility's distance lookup, called from its worker thread.
 */
public interface IGetDistanceble {
	/** Miles from the restaurant to the address, or -1 when the address cannot be located. */
	public void setDistanceForDeliveryResponse(double distanceInMiles, String returnMessage);
}
