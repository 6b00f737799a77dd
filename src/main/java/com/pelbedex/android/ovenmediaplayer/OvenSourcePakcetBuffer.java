/*
 * Plain holder for the packet-buffer settings that are passed to the player and read back from it.
 * The no-argument constructor leaves every value at 0.
 */
package com.pelbedex.android.ovenmediaplayer;

/**
 * The source packet buffer: mode, minimum and maximum, and the current size per type (0 audio,
 * 1 video).
 */
public class OvenSourcePakcetBuffer {
	private int mode;
	private int minimum;
	private int maximum;
	/**
	 * Indexed by type. Any type other than 0 or 1 throws ArrayIndexOutOfBoundsException in
	 * getCurrent and setCurrent.
	 */
	private final int[] current = new int[2];

	public OvenSourcePakcetBuffer() {
	}

	public OvenSourcePakcetBuffer(int mode, int minimum, int maximum) {
		this.mode = mode;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }

	public int getMinimum() { return minimum; }
	public void setMinimum(int minimum) { this.minimum = minimum; }

	public int getMaximum() { return maximum; }
	public void setMaximum(int maximum) { this.maximum = maximum; }

	public int getCurrent(int type) { return current[type]; }
	public void setCurrent(int type, int size) { current[type] = size; }
}
