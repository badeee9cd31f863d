/*
 * Compares DT values as plain strings, so the order is chronological only when every value has the
 * same fixed-width format: "9:00" sorts after "10:00".
 */
package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

// Orders JSON records by their "DT" field
class TrainDateComparator
  implements Comparator<JSONObject>
{
  /**
   * getString throws if either record lacks DT, and that exception ends any sort using this
   * comparator.
   */
  public int compareByDate(JSONObject item1, JSONObject item2)
  {
    return item1.getString("DT").compareTo(item2.getString("DT"));
  }

  public int compare(JSONObject item1, JSONObject item2)
  {
    return compareByDate(item1, item2);
  }
}
