/*
 * Runs one GetTRAInfo.queryTrainArray lookup for a train number and day index as a Callable, so
 * several lookups can be submitted to an executor together.
 */
package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONArray;

class TrainArrayTask
  implements Callable<JSONArray>
{
  String trainNo;
  int dayIndex;

  public TrainArrayTask(String trainNo, int dayIndex)
  {
    this.trainNo = trainNo;
    this.dayIndex = dayIndex;
  }

  public JSONArray fetchTrainArray() {
    return GetTRAInfo.queryTrainArray(this.trainNo, this.dayIndex);
  }

  public JSONArray call()
  {
    return fetchTrainArray();
  }
}
