package com.calretro.busquery.prepareData;

// The first prediction of a stop, with the vehicles that follow it ("vehicle@minutes" joined by "@@")
class PredictionRecord {
	String stopId;
	int secondsToArrival;
	String arrivalTime;
	String vehicleId;
	String predictionText;
	/**
	 * The stop's place along the route; PredictionComparator sorts by this field only.
	 */
	int sequenceNo;
	/**
	 * Starts as null, not as an empty string, and the constructor never sets it.
	 */
	String otherVehicles = null;

	PredictionRecord(String stopId, int secondsToArrival, String arrivalTime, String vehicleId, String predictionText, int sequenceNo) {
		this.stopId = stopId;
		this.secondsToArrival = secondsToArrival;
		this.arrivalTime = arrivalTime;
		this.vehicleId = vehicleId;
		this.predictionText = predictionText;
		this.sequenceNo = sequenceNo;
	}
}
