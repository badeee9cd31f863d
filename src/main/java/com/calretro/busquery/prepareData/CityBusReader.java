package com.calretro.busquery.prepareData;

public class CityBusReader {
}
