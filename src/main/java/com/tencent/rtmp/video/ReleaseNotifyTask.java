/*
 * Couples the release work with a wake-up, in that order, so a waiter resumes only after the
 * release is done.
 */
package com.tencent.rtmp.video;

/**
 * Runs the release on the render thread, then wakes the caller waiting on stopLock.
 */
final class ReleaseNotifyTask implements Runnable {
    final GlRenderer owner;
    final Runnable release;

    ReleaseNotifyTask(GlRenderer glRenderer, Runnable release) {
        this.owner = glRenderer;
        this.release = release;
    }

    @Override
    public final void run() {
        release.run();
        // notifyAll needs stopLock's monitor; if release throws, no notify is sent.
        synchronized (owner.stopLock) {
            owner.stopLock.notifyAll();
        }
    }
}
