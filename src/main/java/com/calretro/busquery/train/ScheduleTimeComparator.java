/*
 * Orders schedule records, which must be JSONObjects, by comparing their "DT" strings
 * lexicographically; a record without "DT" makes getString throw.
 */
package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

class ScheduleTimeComparator
        implements Comparator
{
  public int compareDateTime(JSONObject a, JSONObject b)
  {
    String timeA = a.getString("DT");
    String timeB = b.getString("DT");
    return timeA.compareTo(timeB);
  }

  public int compare(Object left, Object right)
  {
    return compareDateTime((JSONObject)left, (JSONObject)right);
  }
}
