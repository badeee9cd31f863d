/*
 * Plain mutable holder pairing a facility's name with its URL.
 */
package com.calretro.busquery.train;

public class Facility {
    public String name;
    public String url;

    public Facility(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
