/*
 * Orders JSON stop objects by their integer "S" field, ascending; compare casts both arguments to
 * JSONObject, so other element types throw ClassCastException.
 */
package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

class StopSequenceComparator
        implements Comparator {
  StopSequenceComparator(TrainDataDownloader owner) {
    this.owner = owner;
  }

  public int compareSequence(JSONObject a, JSONObject b) {
    int aSequence = 0;
    int bSequence = 0;
    // A missing or non-integer "S" counts as 0, so such stops sort alongside sequence 0 instead of
    // aborting the sort.
    try {
      aSequence = a.getInt("S");
    } catch (Exception ex) {
    }
    try {
      bSequence = b.getInt("S");
    } catch (Exception ex) {
    }
    if (aSequence > bSequence) {
      return 1;
    }
    if (aSequence < bSequence) {
      return -1;
    }
    return 0;
  }

  public int compare(Object left, Object right) {
    return compareSequence((JSONObject) left, (JSONObject) right);
  }

  final TrainDataDownloader owner;
}
