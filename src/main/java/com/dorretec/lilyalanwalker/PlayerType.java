/*
 * Has a single constant, so PodcastPreferences can resolve no stored name except STREAM.
 */
package com.dorretec.lilyalanwalker;

/**
 * How the player gets its audio. Only streaming is offered.
 */
public enum PlayerType {
	STREAM
}
