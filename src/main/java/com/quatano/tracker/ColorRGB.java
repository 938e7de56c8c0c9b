/*
 * Holds three public double fields, R, G and B, with no behaviour of its own.
 */
package com.quatano.tracker;

public class ColorRGB {
	public double R;
	public double G;
	public double B;
}
