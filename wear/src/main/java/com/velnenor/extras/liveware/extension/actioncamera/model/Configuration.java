/*
 * Holds the watch-side view of a camera and notifies registered listeners of changes. It tracks
 * the connection state, the current shoot mode, resolution and timer, and the list of choices for
 * each. Each value setter notifies listeners before storing the new value, passing the new value
 * and then the old, so a getter called inside a callback still returns the old value. Notification
 * loops run over a copy of the listener list, so a callback may register or unregister listeners
 * without disturbing the loop. clear resets everything without notifying anyone and keeps the
 * listeners.
 */
package com.velnenor.extras.liveware.extension.actioncamera.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class Configuration {

    public enum State {
        WAITING_ACTIONCAMERA, STABILIZING_CONNECTION,
        IDLE, RECORDING, TAKING_PICTURE, ERROR,
        PENDING_PERMISSION
    }

    private List<ConfigurationChangeListener> mListeners = new ArrayList<ConfigurationChangeListener>();
    private List<String> mAvailableShootModes = new ArrayList<String>();
    private List<String> mAvailableResolutions = new ArrayList<String>();
    private List<String> mAvailableTimers = new ArrayList<String>();

    private State mCurrentState;
    private String mCurrentShootMode;
    private String mCurrentResolution;
    private String mCurrentTimer;

    private boolean mModeSwitchAvailable;

    /**
     * Snapshot used by every notification loop. Adding or removing a listener mid-callback takes
     * effect on the next change.
     */
    private List<ConfigurationChangeListener> getListenersCopy() {
        List<ConfigurationChangeListener> list = new ArrayList<ConfigurationChangeListener>();
        list.addAll(mListeners);
        return list;
    }

    public void addListener(ConfigurationChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ConfigurationChangeListener listener) {
        mListeners.remove(listener);
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Notifies even when the new state equals the current one, since no equality check is made.
     */
    public void setCurrentState(State currentState) {
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onStateChanged(currentState, mCurrentState);
        }
        mCurrentState = currentState;
    }

    public List<String> getAvailableResolutions() {
        return mAvailableResolutions;
    }

    /**
     * Stores the caller's list itself rather than a copy, so a later clear() empties that same
     * list and the getter exposes it for mutation.
     */
    public void setAvailableResolutions(List<String> availableResolutions) {
        mAvailableResolutions = availableResolutions;
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onAvailableResolutionChanged();
        }
    }

    public String getCurrentResolution() {
        return mCurrentResolution;
    }

    public void setCurrentResolution(String currentResolution) {
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onResolutionChanged(currentResolution, mCurrentResolution);
        }
        mCurrentResolution = currentResolution;
    }

    public List<String> getAvailableShootModes() {
        return mAvailableShootModes;
    }

    /**
     * Duplicates are ignored, and only a newly added mode triggers onModeSwitchAvailable. The list
     * keeps insertion order.
     */
    public void addAvailableShootMode(String shootMode) {
        if (!mAvailableShootModes.contains(shootMode)) {
            mAvailableShootModes.add(shootMode);
            for (ConfigurationChangeListener listener : getListenersCopy()) {
                listener.onModeSwitchAvailable();
            }
        }
    }

    public List<String> getAvailableTimers() {
        return mAvailableTimers;
    }

    public void setAvailableTimers(List<String> availableTimers) {
        mAvailableTimers = availableTimers;
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onAvailableTimersChanged();
        }
    }

    public String getCurrentTimer() {
        return mCurrentTimer;
    }

    public void setCurrentTimer(String currentTimer) {
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onTimerChanged(currentTimer, mCurrentTimer);
        }
        mCurrentTimer = currentTimer;
    }

    public String getCurrentShootMode() {
        return mCurrentShootMode;
    }

    public void setCurrentShootMode(String currentShootMode) {
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onShootModeChanged(currentShootMode, mCurrentShootMode);
        }
        mCurrentShootMode = currentShootMode;
    }

    public boolean isModeSwitchAvailable() {
        return mModeSwitchAvailable;
    }

    /**
     * Fires the same callback as addAvailableShootMode, before the flag changes, so
     * isModeSwitchAvailable still reads the previous value inside it.
     */
    public void setModeSwitchAvaible(boolean modeSwitchAvaible) {
        for (ConfigurationChangeListener listener : getListenersCopy()) {
            listener.onModeSwitchAvailable();
        }
        mModeSwitchAvailable = modeSwitchAvaible;
    }

    public void clear() {
        mCurrentState = null;
        mCurrentShootMode = null;
        mCurrentResolution = null;
        mCurrentTimer = null;
        mAvailableResolutions.clear();
        mAvailableTimers.clear();
        mModeSwitchAvailable = false;
        mAvailableShootModes.clear();
    }

    /**
     * When still shooting is available, completeness needs non-empty current resolution and timer
     * strings and a non-empty timer list; otherwise any shoot mode suffices. Example: modes
     * [movie] with nothing else set gives true, while modes [still] with a resolution set but
     * timer null gives false.
     */
    public boolean isConfigurationComplete() {
        boolean isComplete;
        if (mAvailableShootModes.contains("still")) {
            isComplete = !TextUtils.isEmpty(mCurrentResolution) && !TextUtils.isEmpty(mCurrentTimer);
            isComplete &= !mAvailableTimers.isEmpty() && !mAvailableTimers.isEmpty();
            isComplete &= !mAvailableShootModes.isEmpty();
        } else {
            isComplete = !mAvailableShootModes.isEmpty();
        }
        return isComplete;
    }
}
