/*
 * Shows a short toast counting publications added in quick succession. A call while the previous
 * toast is still visible raises the count and updates its text in place; otherwise a new toast
 * starts again at 1.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.caldanix.fieldservice.R;

public class PublicationCounterToast {
    /**
     * Static, so the count and toast are shared across all callers in the process.
     */
    private static int count = 1;
    private static Toast toast = null;

    public static void addPublication(Context context) {
        // Three calls while the toast is showing yield the plural message with 3.
        if(toast != null && toast.getView() != null && toast.getView().getWindowVisibility() == View.VISIBLE) {
            count++;
            toast.setText(getMessage(context));
        }
        else {
            count = 1;
            toast = Toast.makeText(context, getMessage(context), Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    private static String getMessage(Context context) {
        if(count > 1) {
            return String.format("%d %s", count, context.getString(R.string.publications));
        }
        else {
            return String.format("%d %s", count, context.getString(R.string.publicationSingle));
        }
    }
}
