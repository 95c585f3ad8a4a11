/*
 * Runnable whose run method returns at once without doing any work.
 */
package com.wh2007.base.log;

class LogWorker implements Runnable {

    @Override
    public void run() {
    }
}
