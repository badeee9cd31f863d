/*
 * Holds one train result as public strings: time, from and to stations, train class and the
 * matched sentence, all filled by the constructor.
 */
package com.calretro.busquery.train;

public class TrainInfo {
    public String time;
    public String fromStation;
    public String toStation;
    public String trainClass;

    public String matchedSentence;


    public TrainInfo(String time, String fromStation, String toStation,String trainClass,String matchedSentence) {
        this.time = time;
        this.fromStation = fromStation;
        this.toStation = toStation;
        this.trainClass = trainClass;
        this.matchedSentence = matchedSentence;

    }

    @Override
    public String toString() {
        // Builds a labelled, multi-line text form with one field per line; a null field prints as
        // "null".
        return "Time:" + this.time + "\nFrom:" + this.fromStation + "\nTo:" + this.toStation + "\nTrainClass:" + this.trainClass+ "\nMatchedSence:" + this.matchedSentence;
    }

}
