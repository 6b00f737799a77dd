/*
 * Carries one timed-metadata entry as key, value and description strings; each is an empty string
 * until its setter is called.
 */
package com.pelbedex.android.ovenmediaplayer;

public class OvenTimedMetadata {
	private String key = "";
	private String value = "";
	private String description = "";

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
