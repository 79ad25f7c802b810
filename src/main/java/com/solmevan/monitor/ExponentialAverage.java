/*
 * Blends each measurement into one running value, taking the first measurement whole.
 */
package com.solmevan.monitor;

/**
 * Exponentially smoothed average; negative until the first measurement.
 */
public class ExponentialAverage {

	private final double decayConstant;
	private double value = -1;

	public ExponentialAverage(double decayConstant) {
		this.decayConstant = decayConstant;
	}

	public void addMeasurement(double measurement) {
		if (value < 0) {
			value = measurement;
		} else {
			// For example, decay 0.25, value 100 and measurement 200 give 0.75*100 + 0.25*200 =
			// 125.
			value = (1 - decayConstant) * value + decayConstant * measurement;
		}
	}

	public double getAverage() {
		return value;
	}
}
