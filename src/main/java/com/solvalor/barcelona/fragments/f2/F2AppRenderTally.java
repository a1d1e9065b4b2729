package com.solvalor.barcelona.fragments.f2;

/**
 * Counts, across all pages of one F2WebFragment load, the F2 apps that registered and those that
 * have finished (rendered or failed). Used on the main thread only.
 */
public class F2AppRenderTally {
    /**
     * No locking: the counts are kept to the main thread, where F2WebJavascriptInterface posts its
     * calls.
     */
    private int registeredF2AppCount;
    private int finishedF2AppCount;

    public void appRegistered() {
        registeredF2AppCount++;
    }

    public void appFinished() {
        finishedF2AppCount++;
    }

    public int getRegisteredF2AppCount() {
        return registeredF2AppCount;
    }

    public int getFinishedF2AppCount() {
        return finishedF2AppCount;
    }
}
