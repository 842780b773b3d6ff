/*
 * Marks a game as played through the server or on one device.
 */
package com.ElsaVia;

public enum GameType {
	Online,
	/**
	 * Game loading maps "Local" here, ignoring case, and maps every other value to Online.
	 */
	Local
}
