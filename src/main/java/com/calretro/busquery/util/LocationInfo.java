/*
 * Holds one point's latitude and longitude in degrees, plus an encoded form the constructor leaves
 * null.
 */
package com.calretro.busquery.util;

public class LocationInfo
{
  public double latitude;
  public double longitude;
  public String encodedLocation;

  public LocationInfo(double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
