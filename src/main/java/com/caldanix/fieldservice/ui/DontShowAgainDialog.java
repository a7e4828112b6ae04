/*
 * Shows a message dialog whose OK button, with its checkbox ticked, stores false under the
 * preference key passed in. show() reads that key from the default shared preferences and stays
 * silent once it is false, so the message appears only until the user opts out.
 */
package com.caldanix.fieldservice.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.LogToSD;

public class DontShowAgainDialog extends Dialog
{
	final private Context mContext;
	private final String msPref;
	private CheckBox chkDontShow;
	private ImageView image;

	public DontShowAgainDialog(Context context, String message, String sPref) {
		super(context);
		mContext = context;
		msPref = sPref;

		initDialog(message);

	}

	private void initDialog(String message) {
		// Must come before setContentView, since window features cannot be requested after content
		// has been added.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dont_show_again_dialog);

		TextView lblMessage = (TextView) findViewById(R.id.txtMessage);
		chkDontShow = (CheckBox) findViewById(R.id.chkDontShowAgain);
		Button btnOK = (Button) findViewById(R.id.dialog_ok_button);
		image = (ImageView) findViewById(R.id.image);

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (chkDontShow.isChecked()) {

					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					// commit() writes synchronously, so the choice is stored before the dialog
					// closes.
					preferences.edit().putBoolean(msPref, false).commit();
				}
				dismiss();
			}
		});

		lblMessage.setText(message);
	}

	@Override
	public void show() {
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			// A key that was never written defaults to true, so the dialog shows on first use.
			boolean show = preferences.getBoolean(msPref, true);
			if (show) {
				super.show();
			}
		}
		catch (Exception e)
		{
			LogToSD.write("Show dialog", HelpFunctions.getStackTrace(e));
		}
	}
	
}
