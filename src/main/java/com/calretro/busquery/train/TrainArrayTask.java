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
    JSONArray json = GetTRAInfo.queryTrainArray(this.trainNo, this.dayIndex);
    return json;
  }

  public JSONArray call()
  {
    return fetchTrainArray();
  }
}
