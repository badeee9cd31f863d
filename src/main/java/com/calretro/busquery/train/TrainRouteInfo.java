/*
 * Value holder for one train's number, its start and end stations, and its car class, in public
 * mutable fields.
 */
package com.calretro.busquery.train;

public class TrainRouteInfo {
	public String trainNo;
	public String fromStation;
	public String toStation;
	public String carClass;

	public TrainRouteInfo(String trainNo, String fromStation, String toStation, String carClass) {
		this.trainNo = trainNo;
		this.fromStation = fromStation;
		this.toStation = toStation;
		this.carClass = carClass;
	}
}
