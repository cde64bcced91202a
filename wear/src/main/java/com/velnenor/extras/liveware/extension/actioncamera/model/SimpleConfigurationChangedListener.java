/*
 * No-op implementation of every configuration callback, so a listener can extend it and override
 * only the events it cares about.
 */
package com.velnenor.extras.liveware.extension.actioncamera.model;

public class SimpleConfigurationChangedListener implements ConfigurationChangeListener {

    @Override
    public void onShootModeChanged(String newMode, String oldMode) {
        // Ignore
    }

    @Override
    public void onStateChanged(Configuration.State newState, Configuration.State oldState) {
        // Ignore
    }

    @Override
    public void onResolutionChanged(String newRes, String oldRes) {
        // Ignore
    }

    @Override
    public void onTimerChanged(String newTimer, String oldTimer) {
        // Ignore
    }

    @Override
    public void onAvailableTimersChanged() {
        // Ignore
    }

    @Override
    public void onAvailableResolutionChanged() {
        // Ignore
    }

    /**
     * Raised both for a newly added shoot mode and for each change of the mode-switch flag.
     */
    @Override
    public void onModeSwitchAvailable() {
        // Ignore
    }

}
