/*
 * Holds the regular expressions used to pull link targets and captured text out of HTML anchor,
 * div and image markup, plus per-instance flags and a host string.
 */
package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.regex.Pattern;

public class RomaPatterns {	
	public static final String BOM = "\uFEFF";	
	private static final String userAgent = "Mozilla/5.0";
	static Pattern directionPattern = Pattern.compile("<a href='(.*?)'>.*?Direz. (.*?)<\\/a>");
	static Pattern noundPattern = Pattern.compile("<a class=\"nound\" href=\"(.*?)\">");
	static Pattern timePattern = Pattern.compile("<div id=\"orario\">(.*?) (.*?)</div>");
	/**
	 * Group 2 takes the last path segment before the query, so href='/x/y/123?a=1' yields 123.
	 */
	static Pattern stopPattern = Pattern.compile("<a.*?\\/a>(.*?)<a href='.*/(.*?)\\?.*?'>.*?<\\/a>");
	static Pattern stopImagePattern = Pattern.compile("<img.*?>(.*?)<a href='.*/(.*?)\\?.*?'>.*?<\\/a>");
	static Pattern estimatePattern = Pattern.compile("<a href.*?>(.*?)<\\/a>:<\\/span>(.*?)<br");
	/**
	 * Extends estimatePattern with a third group read after the next closing span.
	 */
	static Pattern estimateDetailPattern = Pattern.compile("<a href.*?>(.*?)<\\/a>:<\\/span>(.*?)<br.*?<\\/span>(.*?)<br");
	/**
	 * Being non-greedy, "(a)(b)" matches "a" first.
	 */
	static Pattern parenthesisPattern = Pattern.compile("\\((.*?)\\)");
	HashMap cache;
	Object lock;
	public boolean ok = false;
		
	public boolean verbose = false;
	String romPrefix = "rom";
	/**
	 * Built once per instance from ApiEndpoints.getPrefix(0).
	 */
	String romaHost = ApiEndpoints.getPrefix(0) + "muovi.roma.it";
}
