/*
 * Starts the activity's binary-extraction thread once the update backup has finished.
 */
package com.prirovio.serverweb;

class CheckData$TaskBackup$1 implements Runnable {

    final CheckData$TaskBackup task;

    CheckData$TaskBackup$1(CheckData$TaskBackup taskBackup) {
        this.task = taskBackup;
    }

    @Override
    public void run() {
        this.task.activity.binaryExtractor.start();
    }
}
