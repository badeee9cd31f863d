/*
 * Downloads ticket JSON for one language as a Callable and parses it with GetTRAOrderInfo; if the
 * download yields null, null is returned without parsing.
 */
package com.calretro.busquery.train;

import java.util.concurrent.Callable;

import org.json.JSONObject;

class TrainTicketTask
  implements Callable<TrainTicketInfo>
{
  String lang;

  public TrainTicketTask(String lang)
  {
    this.lang = lang;
  }

  public TrainTicketInfo fetchTicketInfo() {
    JSONObject json = new TrainDataDownloader().getTrainTicketInfo(this.lang);

    if (json == null) {
      return null;
    }
    return GetTRAOrderInfo.parseTrainTicketInfo(json);
  }

  public TrainTicketInfo call()
  {
    return fetchTicketInfo();
  }
}
