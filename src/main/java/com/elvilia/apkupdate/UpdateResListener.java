/*
 * Callback for game updates: progress percentages, then one end state.
 */
package com.elvilia.apkupdate;

public interface UpdateResListener {
    void updateProgress(int progress);

    void updateEnd(int state);
}
