/*
 * Holds one train station's names, id, lat and log values and facility list as public fields; the
 * constructor sets every field except countryCode, which starts empty.
 */
package com.calretro.busquery.train;

import java.util.ArrayList;

public class TrainStationInfo
{
  public String name;
  public String nameEng;
  public String countryCode;
  public String id;
  public double lat;
  public double log;
  public ArrayList facility;

  public TrainStationInfo(String name, String nameEng, String id, double lat, double log, ArrayList facility)
  {
    this.name = name;
    this.nameEng = nameEng;
    this.id = id;
    this.lat = lat;
    this.log = log;
    this.facility = facility;

    this.countryCode = "";
  }
}
