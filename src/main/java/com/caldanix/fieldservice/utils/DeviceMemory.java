/*
 * Returns the free space on the data partition in mebibytes, computed as available blocks times
 * block size over 1024².
 */
package com.caldanix.fieldservice.utils;

import android.os.Environment;
import android.os.StatFs;

public class DeviceMemory {
	public static float getInternalFreeSpace() {
		StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		// The float cast comes before the multiplication, so a large product does not overflow
		// int.
		float memory = (float) stats.getAvailableBlocks() * stats.getBlockSize();
		return memory / (1024.0f * 1024.0f);
	}
}
