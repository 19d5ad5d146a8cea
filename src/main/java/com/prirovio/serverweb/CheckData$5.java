/*
 * Starts the activity's binary-extraction thread when a fresh install begins.
 */
package com.prirovio.serverweb;

class CheckData$5 implements Runnable {

    final CheckData activity;

    CheckData$5(CheckData checkData) {
        this.activity = checkData;
    }

    @Override
    public void run() {
        this.activity.binaryExtractor.start();
    }
}
