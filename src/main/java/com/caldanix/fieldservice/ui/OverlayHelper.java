/*
 * Shows help prompts at most once per key, tracked as boolean flags in the private "HelpDlgs"
 * preferences file. showOverLay presents a full-screen translucent dialog built from a layout and
 * dismissed on tap. The showTapTargetPrompt overloads build a MaterialTapTargetPrompt aimed at a
 * View or a screen point. A missing key counts as not yet shown, and every method reads and writes
 * the same file, so a key used by one method also blocks the others.
 */
package com.caldanix.fieldservice.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.caldanix.fieldservice.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class OverlayHelper {
    public static void showOverLay(Context context, int layout, String dialogKey)
    {
        // The layout must contain a view with id overlayLayout, or the listener lookup below fails
        // on null.
        SharedPreferences dialogPref = context.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE);
        if (dialogPref.getBoolean(dialogKey, true) == true) {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(layout);
            dialog.findViewById(R.id.overlayLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            // The flag is cleared right after show, so the overlay never returns even if it was
            // closed some other way; commit writes synchronously.
            dialogPref.edit().putBoolean(dialogKey, false).commit();
        }
    }

    public static void showTapTargetPrompt(Activity activity, View target, String title, String message, final String id)
    {
        // Passes iconId 0, which leaves the prompt's default focal colour.
        showTapTargetPrompt(activity, target, title, message, id, 0);
    }

    /**
     * Targets raw screen coordinates instead of a view.
     */
    public static void showTapTargetPrompt(Activity activity, int x, int y, String title, String message, final String id, int iconId)
    {
        final SharedPreferences dialogPref = activity.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE);
        if (dialogPref.getBoolean(id, true) == true) {

            MaterialTapTargetPrompt.Builder builder = new MaterialTapTargetPrompt.Builder(activity)
                    .setTarget(x, y)
                    .setPrimaryText(title)
                    .setSecondaryText(message)
                    .setAnimationInterpolator(new FastOutSlowInInterpolator())
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener()
                    {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                            // The flag is cleared only on dismissal, so a prompt closed without
                            // reaching the dismissed state appears again on the next call.
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                dialogPref.edit().putBoolean(id, false).commit();
                            }
                        }
                    });

           // Zero means no icon; any other value is passed to setIcon.
           if(iconId != 0)
            {
                builder.setIcon(iconId);
            }

            builder.show();
        }
    }

    /**
     * Targets a view; the prompt follows its position on screen.
     */
    public static void showTapTargetPrompt(Activity activity, View target, String title, String message, final String id, int iconId)
    {
        final SharedPreferences dialogPref = activity.getSharedPreferences("HelpDlgs", Context.MODE_PRIVATE);
        if (dialogPref.getBoolean(id, true) == true) {

            MaterialTapTargetPrompt.Builder builder = new MaterialTapTargetPrompt.Builder(activity)
                    .setTarget(target)
                    .setPrimaryText(title)
                    .setSecondaryText(message)
                    .setAnimationInterpolator(new FastOutSlowInInterpolator())
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener()
                    {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                            if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                                dialogPref.edit().putBoolean(id, false).commit();
                            }
                        }
                    });

            // A nonzero iconId makes the focal circle transparent.
            if(iconId != 0)
            {
                builder.setFocalColour(Color.TRANSPARENT);
            }

            builder.show();
        }
    }
}
