package com.calretro.busquery.googleplace;

import static org.junit.Assert.*;

import org.junit.Test;

public class NearbyAPITest {
	// a query made before a city is known still reads the data set it was given
	@Test
	public void bikeStationsWithoutACity() {
		// The city is null, and the last argument is the data itself: one station a line, with
		// name, id, latitude, longitude and a number.
		NearbyQueryInfo bikes = new NearbyAPI("En", null).queryNearbyInfo(25.04, 121.51, "bike", 1000, null, 10,
				"Taipei Main Station,1001,25.0478,121.5170,30\nCity Hall,1002,25.0410,121.5645,20\n");
		assertEquals(2, bikes.nearbyInfoList.size());
	}
}
