/*
 * Shows a title-less dialog with a message, an OK button and a "don't show again" checkbox, backed
 * by a boolean in the default shared preferences under the caller's key. show() displays the
 * dialog only while that key reads true, and a missing key counts as true. Ticking the box and
 * pressing OK stores false, so later show() calls on any instance using the same key do nothing.
 */
package com.caldanix.fieldservice.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.utils.LogToSD;

public class DontShowAgainDialog extends Dialog {
	/**
	 * This is the preference key: true or absent means show, false means the user suppressed the
	 * dialog.
	 */
	private final String msPref;
	private CheckBox chkDontShow;
	private ImageView image;
	private final Context mContext;
	
	public DontShowAgainDialog(Context context,String sMessage, String sPref) {
		super(context);
		mContext = context;
		msPref = sPref;
		initDialog(sMessage);
	}
	private void initDialog(String sMessage) {
	     // requestWindowFeature must be called before setContentView, which is why it runs first.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.dontshowagaindlg);
	     TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
	 	 chkDontShow = (CheckBox)findViewById(R.id.chkDontShow);
		 Button btnOK = (Button)findViewById(R.id.btnOK);
		 image = (ImageView)findViewById(R.id.imageView1);
   
		 btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (chkDontShow.isChecked()) {
					// Set the preference so it won't show and remove the dialog
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					Editor edit = prefs.edit();
					// Writing false is what makes show() skip the dialog from now on; commit
					// writes synchronously, so an immediate later show() already sees it.
					edit.putBoolean(msPref, false);
					edit.commit();
				}
				dismiss();							
			}
		});
		 txtInfo.setText(sMessage);		 
	 }
	@Override
	public void show() {
		try {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		  if (prefs.getBoolean(msPref, true)) {
			  super.show();
		  }
		} catch (Exception ex) {
			LogToSD.write("Show dialog", HelpFunctions.getStackTrace(ex));
		}
	}
}
