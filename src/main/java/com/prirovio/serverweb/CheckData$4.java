/*
 * Appends the HTML string stored under each message's data key to the activity's log view,
 * rendered as formatted text.
 */
package com.prirovio.serverweb;

import android.os.Handler;
import android.os.Message;
import android.text.Html;

class CheckData$4 extends Handler {

    final CheckData activity;

    CheckData$4(CheckData checkData) {
        this.activity = checkData;
    }

    @Override
    public void handleMessage(Message msg) {
        this.activity.logView.append(Html.fromHtml(msg.getData().getString("data")));
        super.handleMessage(msg);
    }
}
