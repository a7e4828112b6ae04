package com.caldanix.fieldservice.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

/**
 * Tells the user what changed in the installed version: the title names the version and the text
 * (R.string.changelogText, HTML) lists the changes. Shown once after an update.
 */
public class ChangeLogDialogFragment extends DialogFragment {

    public ChangeLogDialogFragment() {
        // Empty constructor required for dialog fragments.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireActivity();

        String version = HelpFunctions.getSoftwareVersionName(context);
        // Without a version name the title only says what the dialog is about.
        String title = version == null
                ? getString(R.string.changelogTitle, "").trim()
                : getString(R.string.changelogTitle, version);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(Html.fromHtml(getString(R.string.changelogText)))
                .setPositiveButton(R.string.strClose, null)
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Links in the change list can be followed.
        if (getDialog() != null) {
            TextView message = (TextView) getDialog().findViewById(android.R.id.message);
            if (message != null) {
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
