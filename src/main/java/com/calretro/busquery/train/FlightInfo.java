/*
 * Holds one flight's schedule and live status as a plain mutable record. Every value is kept as an
 * unparsed String, set through the constructor and then read or changed directly through public
 * fields. Nothing is validated or converted, so callers must handle null or empty values
 * themselves.
 */
package com.calretro.busquery.train;

public class FlightInfo {
    public String date;
    public String flightNo;
    public String airLineId;

    public String departureAirport;
    public String arrivalAirport;

    public String departureTime;
    public String arrivalTime;

    /**
     * Scheduled, actual and estimate times are separate fields, so all three can be shown side by
     * side, but nothing keeps them consistent with each other.
     */
    public String actualDeparture;
    public String actualArrival;

    public String estimateDeparture;
    public String estimateArrival;

    public String departureMark;
    public String arrivalMark;

    public String arrivalTerminal;
    public String departureTerminal;

    public String arrivalGate;
    public String departureGate;
    public String belt;

    /**
     * Mark pairs take departure first, while terminal and gate pairs take arrival first. Swapping
     * two of these String arguments still compiles, so positional calls must follow this exact
     * order.
     */
    public FlightInfo(String date, String flightNo, String airLineId, String departureAirport, String arrivalAirport, String departureTime,
                      String arrivalTime, String actualDeparture, String actualArrival, String estimateDeparture,
                      String estimateArrival, String departureMark, String arrivalMark, String arrivalTerminal,
                      String departureTerminal, String arrivalGate, String departureGate) {
        this.date = date;
        this.flightNo = flightNo;
        this.airLineId = airLineId;
        this.departureAirport = departureAirport;
        this.arrivalAirport = arrivalAirport;
        this.departureTime = departureTime;
        this.arrivalTime = arrivalTime;
        this.actualDeparture = actualDeparture;
        this.actualArrival = actualArrival;
        this.estimateDeparture = estimateDeparture;
        this.estimateArrival = estimateArrival;
        this.departureMark = departureMark;
        this.arrivalMark = arrivalMark;
        this.arrivalTerminal = arrivalTerminal;
        this.departureTerminal = departureTerminal;
        this.arrivalGate = arrivalGate;
        this.departureGate = departureGate;
        // belt has no constructor parameter and starts as the empty string instead of null, so
        // reads get a non-null value until the public field is assigned.
        this.belt = "";
    }
}
