package com.caldanix.fieldservice.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.caldanix.fieldservice.R;

/**
 * Checks whether the device currently has a network connection that reaches the internet.
 */
public class NetworkUtils {

    /**
     * Like testInternetConnectionNoMessage, but tells the user with a short toast when there is
     * no connection. Must be called on the UI thread.
     */
    public static boolean testInternetConnection(Context context) {
        boolean bConnected = testInternetConnectionNoMessage(context);
        if (!bConnected)
            Toast.makeText(context, context.getString(R.string.errNoInternet), Toast.LENGTH_SHORT).show();
        return bConnected;
    }

    /**
     * True when the active network offers internet access. Nothing is shown, so this may run on
     * any thread.
     */
    public static boolean testInternetConnectionNoMessage(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
                if (capabilities != null)
                    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }

            // Older devices, or a network without reported capabilities.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogToSD.write("testInternetConnection", e.getMessage());
            return false;
        }
    }
}
