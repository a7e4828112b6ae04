package com.caldanix.fieldservice.utils;

import android.content.Context;
import android.util.Log;

import com.caldanix.fieldservice.internal.ministry.Territory;

import java.io.File;

/**
 * The app's folders and fixed files. Everything lives below the app's own external files folder,
 * which needs no storage permission, or below the internal files folder when no external storage
 * is mounted. Every folder getter creates its folder when missing and returns the path with a
 * trailing '/', so callers may append file names directly.
 */
public class StorageUtils {

    private static final String TEMP_FOLDER = "Temp";
    private static final String BACKUP_FOLDER = "Backup";
    private static final String ERROR_FOLDER = "Errors";
    private static final String TERRITORY_CARD_FOLDER = "TerritoryCards";
    private static final String PROFILE_IMAGE = "profile.png";

    /**
     * Root folder of the app's files, for example
     * "/storage/emulated/0/Android/data/<package>/files/".
     */
    public static String getMinistryAssistantDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return ensureDirectory(dir);
    }

    /**
     * Exports, downloads and caches that may be deleted at any time.
     */
    public static String getTempFileDirectory(Context context) {
        return getSubDirectory(context, TEMP_FOLDER);
    }

    /**
     * The .mabackup files written by the SD card backup, including the automatic ones.
     */
    public static String getBackupFileDirectory(Context context) {
        return getSubDirectory(context, BACKUP_FOLDER);
    }

    /**
     * The error.*.txt session logs of LogToSD.
     */
    public static String getErrorFileDirectory(Context context) {
        return getSubDirectory(context, ERROR_FOLDER);
    }

    /**
     * Territory card images. HelpFunctions.getTerritoryCard looks here for "<id>.jpg" and
     * "<id>.png".
     */
    public static String getTerritoryCardDirectory(Context context) {
        return getSubDirectory(context, TERRITORY_CARD_FOLDER);
    }

    /**
     * Path of the profile picture (PNG). The file itself may not exist.
     */
    public static String getProfileImage(Context context) {
        return getMinistryAssistantDirectory(context) + PROFILE_IMAGE;
    }

    /**
     * The card image file for a territory, named like HelpFunctions.getTerritoryCardId, e.g.
     * "TerritoryCards/1234.jpg". The file is not created; an existing one is overwritten by the
     * caller.
     */
    public static File createNewTerritoryImageFile(Context context, Territory territory, String extension) {
        String name = String.format("%d", territory.getId() & 0xFFFFFFFFL);
        if (extension != null && !extension.isEmpty())
            name += "." + extension;
        return new File(getTerritoryCardDirectory(context), name);
    }

    private static String getSubDirectory(Context context, String name) {
        return ensureDirectory(new File(getMinistryAssistantDirectory(context), name));
    }

    /**
     * Creates the folder if needed. A folder that cannot be created is still returned, so the
     * caller's file operation reports the error.
     */
    private static String ensureDirectory(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs())
            Log.w("StorageUtils", "Could not create " + dir.getAbsolutePath());

        String path = dir.getAbsolutePath();
        if (!path.endsWith("/"))
            path += "/";
        return path;
    }
}
