/*
 * Callbacks from Configuration, invoked before the stored value changes. Value callbacks receive
 * the new value first and the previous one second.
 */
package com.velnenor.extras.liveware.extension.actioncamera.model;

public interface ConfigurationChangeListener {

    void onShootModeChanged(String newMode, String oldMode);

    void onStateChanged(Configuration.State newState, Configuration.State oldState);

    void onResolutionChanged(String newRes, String oldRes);

    void onTimerChanged(String newTimer, String oldTimer);

    void onAvailableTimersChanged();

    void onAvailableResolutionChanged();

    void onModeSwitchAvailable();
}
