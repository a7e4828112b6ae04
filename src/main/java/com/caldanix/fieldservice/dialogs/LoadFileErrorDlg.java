/*
 * An activity with two checkboxes, both ticked at start: one emails error files to the address in
 * constEMAIL, the other asks the caller to restore a backup. Pressing OK sends the files if that
 * box is ticked and returns RESULT_OK only when the restore box is ticked. Otherwise it finishes
 * with the default RESULT_CANCELED. An out-of-space notice and a linkified FAQ text are also
 * shown.
 */
package com.caldanix.fieldservice.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.helpfunctions.ConsistancyChecks;
import com.caldanix.fieldservice.helpfunctions.FileManager;
import com.caldanix.fieldservice.helpfunctions.HelpFunctions;
import com.caldanix.fieldservice.helpfunctions.ShareUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LoadFileErrorDlg extends AppCompatActivity {

	private CheckBox mchkSendFiles;
	private CheckBox mchkRestore;

	@Override
	protected void onResume() {
		ConsistancyChecks.restartIfImported(this);
		super.onResume();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context with ViewPump lets its inflation interceptors apply to this
		// activity's views.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both calls run before setContentView, so the layout is inflated only after they have
		// taken effect.
		ConsistancyChecks.installExceptionHandler();
		HelpFunctions.setLanguage(this);
		setContentView(R.layout.load_file_error_dlg);
		mchkSendFiles = findViewById(R.id.chkSendFiles);
		mchkRestore = findViewById(R.id.chkRestoreBackup);
		View txtLoadOutOfSpace = findViewById(R.id.txtLoadOutOfSpace);
		TextView txtFAQ = findViewById(R.id.txtFAQ);
		// The faqInfo string needs a %s placeholder for the FAQ address; Linkify then turns that
		// address into a tappable link.
		txtFAQ.setText(String.format(getString(R.string.faqInfo),"https://vendor.example/faq"));
		Linkify.addLinks(txtFAQ, Linkify.ALL);

		Button btnOK = findViewById(R.id.btnOK);
		// The out-of-space notice stays visible only when FileManager reports low disk space.
		if (!FileManager.isLowOnDiskSpace(false)) {
			txtLoadOutOfSpace.setVisibility(View.GONE);
		}
		mchkSendFiles.setChecked(true);
		mchkRestore.setChecked(true);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
							
				if (mchkSendFiles.isChecked()) {
					ShareUtils.sendErrorFilesAsEMail(LoadFileErrorDlg.this, getString(R.string.constEMAIL));
				}
				if (mchkRestore.isChecked()) {
					// Without this call the activity finishes with the default RESULT_CANCELED,
					// which is how the caller learns that no restore was requested.
					LoadFileErrorDlg.this.setResult(RESULT_OK);
				}
				LoadFileErrorDlg.this.finish();		
			}
		});

	}	
	
}
