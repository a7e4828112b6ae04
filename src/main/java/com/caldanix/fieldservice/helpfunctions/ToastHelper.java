/*
 * Shows short toasts without a caller-supplied context, using the one stored by init; calls before
 * init or with null messages do nothing.
 */
package com.caldanix.fieldservice.helpfunctions;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static Context context;

    public static void init(Context applicationContext){
        context = applicationContext;
    }

    public static void showToast(String message){
        if(context != null) {
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
