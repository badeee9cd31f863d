/*
 * Geographic helpers for points in degrees: a haversine distance in metres, a mean centre of
 * several points, compass labels for the direction from one point to another, and their reversal.
 * The distance uses a fixed radius in kilometres and converts at the end. The bearing methods work
 * on raw degree differences, not on the sphere. main and testBearing print sample results, the
 * latter after loading stop data through ReadBusInfoDB.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class GPSDistance
{
	/**
	 * Kilometres; GetDistance multiplies by 1000 to report metres.
	 */
	private static double earthRadius = 6378.137;

	// Averages the points as unit vectors and converts the mean back to latitude/longitude
	public static LocationInfo GetCentralGeoCoordinate(
		    ArrayList<LocationInfo> geoCoordinates)
		{
		  // A single point comes back as a new object with its latitude and longitude only. An
		  // empty list makes total zero, and 0/0 turns every coordinate into NaN.
		  if (geoCoordinates.size() == 1)
		  {
		    return new LocationInfo(geoCoordinates.get(0).latitude, geoCoordinates.get(0).longitude);
		  }

		  double x = 0;
		  double y = 0;
		  double z = 0;

		  for (LocationInfo geoCoordinate : geoCoordinates)
		  {
		    double latitude = geoCoordinate.latitude * Math.PI / 180;
		    double longitude = geoCoordinate.longitude * Math.PI / 180;

		    x += Math.cos(latitude) * Math.cos(longitude);
		    y += Math.cos(latitude) * Math.sin(longitude);
		    z += Math.sin(latitude);
		  }

		  int total = geoCoordinates.size();

		  x = x / total;
		  y = y / total;
		  z = z / total;

		  // Example: points at longitude 0 and 90 on the equator give x = y = 0.5 and z = 0, so
		  // the centre is latitude 0, longitude 45.
		  double centralLongitude = Math.atan2(y, x);
		  double centralSquareRoot = Math.sqrt(x * x + y * y);
		  double centralLatitude = Math.atan2(z, centralSquareRoot);

		  return new LocationInfo(centralLatitude * 180 / Math.PI, centralLongitude * 180 / Math.PI);
		}
	
	public static double GetDistance(double lat1, double lon1, double lat2,
			double lon2) {
		
		double Lat1r = ConvertDegreeToRadians(lat1);
		double Lat2r = ConvertDegreeToRadians(lat2);
		// Haversine: a = sin²(Δlat/2) + cos lat1 · cos lat2 · sin²(Δlon/2), and the distance is
		// 2R·asin(√a).
		double deltaLat = Lat1r - Lat2r;
		double deltaLong = ConvertDegreeToRadians(lon1)
				- ConvertDegreeToRadians(lon2);

		double d = earthRadius
				* 2
				* Math.asin(Math.sqrt(Math.pow(Math.sin(deltaLat / 2), 2)
						+ Math.cos(Lat1r) * Math.cos(Lat2r)
						* Math.pow(Math.sin(deltaLong / 2), 2)));

		// metres; the long division leaves whole metres only
		d = Math.round(d * 1000 * 10000) / 10000;
		return d;
	}

	private static double ConvertDegreeToRadians(double degrees) {
		return degrees * Math.PI / 180;
	}

	public static String getBearing(double lat1, double lon1, double lat2, double lon2) {


		// The degree deltas serve as planar x and y without scaling longitude by cos(latitude), so
		// away from the equator the label leans toward E or W compared with a bearing on the
		// sphere.
		double dLon = lon2 - lon1;
		double dLat = lat2 - lat1;
		
		try {
			
			// atan2(dLon, dLat) measures clockwise from north, giving -180 to 180 degrees.
			double deg = Math.atan2(dLon, dLat) * (180 / Math.PI);
			
			String[] arrs = {"N", "NE", "E", "SE", "S", "SW", "W","NW","N"};
			
			// Each label covers 45 degrees centred on its direction. Example: dLon = -1, dLat = 0
			// gives -90°, round(-2) is -2, plus 8 is 6, so "W"; dLon = dLat = 1 gives 45° and
			// index 1, "NE".
			int index = (int) Math.round(deg / 45);
			if ( index < 0 )
				index += 8;
			
			return arrs[index];
			
			
		}catch ( Exception ex )
		{}
		return "";
	}
	
	public static String getBearing4(double lat1, double lon1, double lat2, double lon2) {


		double dLon = lon2 - lon1;
		double dLat = lat2 - lat1;
		
		try {
			
			double deg = Math.atan2(dLon, dLat) * (180 / Math.PI);
			
			String[] arrs = {"N", "E", "S", "W","N"};
			
			// Same scheme with four 90-degree sectors: -90° gives -1, plus 4 is 3, so "W".
			int index = (int) Math.round(deg / 90);
			if ( index < 0 )
				index += 4;
			
			return arrs[index];
			
			
		}catch ( Exception ex )
		{}
		return "";
	}
	
	public static void main(String[] args) {
		
		testBearing();
		
		double dist = GPSDistance.GetDistance(25.0386562347412, 121.514495849609, 25.0378074645996, 121.512809753418);
		System.out.println(dist);
		
		LocationInfo loc1 = new LocationInfo( 25.0386562347412, 121.514495849609 );
		LocationInfo loc2 = new LocationInfo( 25.0378074645996, 121.512809753418 );
		ArrayList<LocationInfo> list = new ArrayList<LocationInfo>();
		list.add(loc1);
		list.add(loc2);
		LocationInfo central = GetCentralGeoCoordinate( list );
		System.out.println(central.latitude+" "+central.longitude);
	}

	
	/**
	 * Returns the opposite of an 8-point label, e.g. "NE" gives "SW"; any other input, null
	 * included, comes back unchanged.
	 */
	public static String reverseBearing( String bearing )
	{
		try {

			String[] s1 = {"N", "NE", "E", "SE", "S", "SW", "W","NW"};
			String[] s2 = {"S", "SW", "W", "NW", "N", "NE", "E","SE"};
			
			for ( int i =0; i < 8 ; i++ )
			{
				if ( s1[i].equals(bearing) )
					return s2[i];
			}
			
		}catch ( Exception ex)
		{}
		return bearing;
	}
	
	public static void testBearing()
	{
		ArrayList<String> inputfiles = new ArrayList(Arrays.asList( "citydb2/busalr" ));
		ReadBusInfoDB.initialize(inputfiles, "Zh_tw");
		
		ArrayList<StopInfo> list = ReadStopInfo.getStopInfoByRouteId("alrK");
		
		// Each stop is paired with the next, so the last stop is not printed and a list of fewer
		// than two stops prints nothing.
		for ( int i = 0 ; i < list.size()-1 ; i++ )
		{
			StopInfo curStop = list.get(i);
			StopInfo nextStop = list.get(i+1);
			String bearing1 = getBearing(curStop.lat(), curStop.log(), nextStop.lat(), nextStop.log());
			System.out.println(curStop.name()+" "+curStop.bearing()+" "+bearing1);
		}
	}
}
