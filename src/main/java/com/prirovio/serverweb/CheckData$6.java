/*
 * Starts the activity's server-extraction thread when a fresh install begins.
 */
package com.prirovio.serverweb;

class CheckData$6 implements Runnable {

    final CheckData activity;

    CheckData$6(CheckData checkData) {
        this.activity = checkData;
    }

    @Override
    public void run() {
        this.activity.serverExtractor.start();
    }
}
