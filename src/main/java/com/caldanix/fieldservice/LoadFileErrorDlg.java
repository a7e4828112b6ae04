/*
 * Shows an error screen after a data file failed to load, with a link-enabled message, a
 * low-storage notice and two options that both start checked. Pressing the single button mails the
 * error files if that box is checked, sets RESULT_OK if the restore box is checked so the caller
 * can react, and then closes the activity.
 */
package com.caldanix.fieldservice;

import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LoadFileErrorDlg extends AppCompatActivity
{
	private CheckBox mchkSendFiles;
	private CheckBox mchkRestore;

	@Override
	protected void onResume() {
		HelpFunctions.restartIfImported(this);

		super.onResume();
	}

	@Override
	protected void attachBaseContext (Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HelpFunctions.installExceptionHandler();

		HelpFunctions.setLanguage(this);

		setContentView(R.layout.loaderror);

		mchkSendFiles = findViewById(R.id.chkSendFiles);
		mchkRestore = findViewById(R.id.chkRestore);

		View noMemory = findViewById(R.id.noMemory);
		TextView textView = findViewById(R.id.lblError);

		// The message resource takes one format argument, the homepage address. Linkify then turns
		// that address, and any other address or number in the text, into tappable links.
		textView.setText(String.format(getString(R.string.push_msg_prereq), "http://www.app-homepage.example/"));
		Linkify.addLinks(textView, Linkify.ALL);

		Button btnCancel = findViewById(R.id.btnCancel);

		// The storage warning stays visible only while the disk is reported as low.
		if (!FileManager.isLowOnDiskSpace(false))
		{
			noMemory.setVisibility(View.GONE);
		}

		mchkSendFiles.setChecked(true);
		mchkRestore.setChecked(true);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mchkSendFiles.isChecked())
					HelpFunctions.sendErrorFilesAsEMail(LoadFileErrorDlg.this,
														getString(R.string.send_error_files_title));

				// With the restore box unchecked no result is set, so the caller receives the
				// default RESULT_CANCELED.
				if (mchkRestore.isChecked())
					setResult(RESULT_OK);

				finish();
			}
		});
	}
}
