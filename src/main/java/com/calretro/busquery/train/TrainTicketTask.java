package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class TrainTicketTask
  implements Callable<TrainTicketInfo>
{
  String orderNo;

  public TrainTicketTask(String orderNo)
  {
    this.orderNo = orderNo;
  }

  public TrainTicketInfo fetchTicketInfo() {
    JSONObject json = new TrainDataDownloader().getTrainTicketInfo(this.orderNo);

    if (json == null) {
      return null;
    }
    TrainTicketInfo tinfo = GetTRAOrderInfo.parseTrainTicketInfo(json);

    return tinfo;
  }

  public TrainTicketInfo call()
  {
    return fetchTicketInfo();
  }
}
