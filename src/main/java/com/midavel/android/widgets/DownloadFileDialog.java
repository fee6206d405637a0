/*
 * A confirmation dialog built on ProgressDialog whose positive button hands the stored URI and
 * file name to the app's service helper to resolve a download. Every constructor runs init, which
 * sets the texts and buttons, makes the dialog non-cancellable and shows it immediately.
 */
package com.midavel.android.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

import java.net.URI;

public class DownloadFileDialog extends ProgressDialog {

	private URI mUri;
	private String mFileName;
	
	public DownloadFileDialog(Context context) {
		super(context);
		init();
	}

	public DownloadFileDialog(Context context, URI uri, String fileName){
		super(context);

		this.mUri = uri;
		this.mFileName = fileName;

		init();
	}
	
	public DownloadFileDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	private void init() {
		setMessage(getContext().getResources().getString(R.string.widget_ProgressFileDialog_title));
		setProgress(0);
		setButton(BUTTON_NEGATIVE, getContext().getResources().getString(R.string.nope), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
	    });

		setButton(BUTTON_POSITIVE, getContext().getResources().getString(R.string.yes), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Only the URI constructor sets mUri, so dialogs from the other two constructors
            	// throw here when confirmed.
            	if (mUri == null){
            		throw new RuntimeException("mUri is null!");
            	}
            	
        		AppActivity.instance.getServiceHelper().resolveDownloadAction(mUri.toString(), mFileName);
            }
	    });
		
		setOwnerActivity(AppActivity.instance);
		
		// Back presses do not close it; the buttons must be used.
		setCancelable(false);
		
		show();
	}
}
