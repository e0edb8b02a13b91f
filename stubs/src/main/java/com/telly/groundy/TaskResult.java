/*
 * Stand-in for Groundy's TaskResult, written for this project: the outcome of a GroundyTask
 * (succeeded, failed or cancelled) with the values added to it, handed to the Groundy.Callback
 * as a Bundle.
 */
package com.telly.groundy;

import android.os.Bundle;

public class TaskResult {
    enum Type { SUCCESS, FAILURE, CANCEL }

    final Type type;
    final Bundle data = new Bundle();

    TaskResult(Type type) {
        this.type = type;
    }

    public TaskResult add(String key, String value) {
        data.putString(key, value);
        return this;
    }

    public TaskResult add(String key, long value) {
        data.putLong(key, value);
        return this;
    }
}
