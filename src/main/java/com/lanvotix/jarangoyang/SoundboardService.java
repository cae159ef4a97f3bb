package com.lanvotix.jarangoyang;

/**
 * The player the soundboard screens bind; they use it as the AudioService it is, with its
 * own instance apart from the full player's.
 */
public class SoundboardService extends AudioService {
}
