/*
 * Declares CROP and FIT as a nested scaling enum.
 */
package com.melbezo.photo.background.eraser;

public class ScalingUtilities {

	public static enum ScalingLogic {
		CROP, FIT
	}
}
