package com.sydaro.tktpms.Simulations;

import android.content.Context;

/**
 * Interface for simulation testing test data
 */
public interface ISimulation {
    /**
     * Implementations may keep this context and use it later from a background timer thread.
     */
    void startSimulation(Context context);
}
