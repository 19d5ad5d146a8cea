/*
 * Runs PreferenceMySql.copyRecursive on a background thread for backup or restore. Afterwards, on
 * the UI thread, it shows a success or failure toast and dismisses the activity's progressDialog.
 */
package com.prirovio.serverweb;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

public class PreferenceMySql$MyTask extends AsyncTask<File, Long, Boolean> {

	final PreferenceMySql activity;

    public PreferenceMySql$MyTask(PreferenceMySql activity) {
        this.activity = activity;
    }

    @Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Boolean doInBackground(File... params) {
	    //params: 0: sourceDir, 1: destinationDir
		try {
			activity.copyRecursive(params[0],params[1]);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}		

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		updateProgress(progress);
	}
	
	protected void showResult(Boolean result) {
		if(result)App.showShortToast(activity.getResources().getString(R.string.success));
		else App.showShortToast(activity.getResources().getString(R.string.fail));
		// Runs on the UI thread after the copy, so the dialog can be dismissed here; the field
		// must have been set before execute.
		activity.progressDialog.dismiss();
    }
	
	protected void updateProgress(Long... progress){
		
	}

}
