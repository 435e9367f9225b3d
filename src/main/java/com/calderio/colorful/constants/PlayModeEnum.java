package com.calderio.colorful.constants;

/**
 * Play modes of PlayService: LOOP plays the list in order and wraps, SHUFFLE picks a random
 * other song, SINGLE repeats the current song when it ends.
 */
public enum PlayModeEnum {
	LOOP,
	SHUFFLE,
	SINGLE
}
