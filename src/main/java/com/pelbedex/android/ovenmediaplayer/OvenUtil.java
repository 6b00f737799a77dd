/*
 * Static helpers: a random UUID string, the recursive byte size of a folder, and a device-wide CPU
 * percentage sampled twice from /proc/stat.
 */
package com.pelbedex.android.ovenmediaplayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class OvenUtil {
	public static String getUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The sum of the sizes of all files below the folder, 0 for a missing one.
	 */
	public static long getFolderSize(File folder) {
		File[] files = folder.listFiles();
		// listFiles also returns null for a plain file, which ends the recursion with that file's
		// own length.
		if (files == null) {
			return folder.length();
		}
		long size = 0;
		for (File file : files) {
			size += getFolderSize(file);
		}
		return size;
	}

	/**
	 * The machine's CPU use in percent, from two reads of /proc/stat 100 ms apart. 0 when it can't
	 * be read.
	 */
	public static float getCpuUsage() {
		try {
			long[] first = readCpuTimes();
			Thread.sleep(100);
			long[] second = readCpuTimes();
			long total = second[0] - first[0];
			long idle = second[1] - first[1];
			// Example: 1000 jiffies pass and 750 of them are idle, giving 100 × 250 / 1000 = 25%.
			// If no jiffies passed, the result is 0 instead of a division by zero.
			return total <= 0 ? 0 : 100.0f * (total - idle) / total;
		} catch (IOException | InterruptedException | RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The total and idle (idle and iowait) jiffies of the "cpu" line.
	 */
	private static long[] readCpuTimes() throws IOException {
		String[] fields = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < fields.length; i++) {
			total += Long.parseLong(fields[i]);
		}
		// fields[0] is the "cpu" label, so fields[4] and fields[5] are the fourth and fifth
		// counters on the line.
		return new long[] { total, Long.parseLong(fields[4]) + Long.parseLong(fields[5]) };
	}
}
