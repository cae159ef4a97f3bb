/*
 * Has a single constant, the only value getPlayerType returns.
 */
package com.lanvotix.jarangoyang;

/**
 * The kind of player a screen uses, as its preferences give it; the screens only keep it.
 */
public enum PlayerType {
	STREAM
}
