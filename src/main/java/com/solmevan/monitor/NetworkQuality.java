package com.solmevan.monitor;

/**
 * Classes of download bitrate, from no data yet to the fastest.
 */
public enum NetworkQuality {
	UNKNOWN,
	POOR,
	MODERATE,
	GOOD,
	EXCELLENT
}
