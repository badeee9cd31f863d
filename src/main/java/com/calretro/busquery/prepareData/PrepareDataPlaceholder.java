/*
 * Declares an empty public class with no fields or methods.
 */
package com.calretro.busquery.prepareData;

public class PrepareDataPlaceholder {

}
