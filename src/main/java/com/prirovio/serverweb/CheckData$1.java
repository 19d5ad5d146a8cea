/*
 * Handles completion codes from the setup threads on the UI thread. Code 10 closes the progress
 * dialog and opens the web server screen. Code 1 only closes the dialog.
 */
package com.prirovio.serverweb;

import android.os.Handler;
import android.os.Message;

class CheckData$1 extends Handler {

    final CheckData activity;

    CheckData$1(CheckData checkData) {
        this.activity = checkData;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 10:
                this.activity.progressDialog.dismiss();
                this.activity.startWebServer();
            case 1:
                this.activity.progressDialog.dismiss();
                break;
            default:
                break;
        }
    }
}
