/*
 * Returns a content Uri for a file through FileProvider with this app's authority. For one
 * manufacturer, checked by name, an IllegalArgumentException from FileProvider is caught. Before
 * Android N a plain file Uri is returned instead; from N on, the file is copied into a subfolder
 * of the cache directory and a Uri for the copy is returned.
 */
package com.caldanix.fieldservice.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.caldanix.fieldservice.helpfunctions.FileManager;

import java.io.File;

public class ContentUriProvider {
    public static Uri getUriForFile(Context context, File file) {
        if("Huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            try {
                return FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", file);
            } catch(IllegalArgumentException e) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return Uri.fromFile(file);
                }
                else {
                    File huawei_dir = new File(context.getCacheDir(), "Huawei");
                    File new_file = new File(huawei_dir, file.getName());
                    FileManager.copyFile(file.getAbsolutePath(), new_file.getAbsolutePath());
                    return FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", new_file);
                }
            }
        }
        return FileProvider.getUriForFile(context, "com.caldanix.fieldservice.fileprovider", file);
    }
}
