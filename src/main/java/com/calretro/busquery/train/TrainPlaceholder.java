/*
 * Declares an empty public class with no fields or methods.
 */
package com.calretro.busquery.train;

public class TrainPlaceholder
{
}
