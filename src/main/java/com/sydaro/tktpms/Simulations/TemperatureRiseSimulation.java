/*
 * Simulates rising tire temperature: startSimulation sends a starting 105 frame for every Truck
 * tire position, then a Timer runs SimulationTask every 2 s after a 2 s delay, raising the
 * temperature by 2 on tires 0 and 2 and sending one frame per tire each tick. Frames go to
 * mServiceWork as the "command" string extra; the task cancels the shared timer once the
 * temperature passes 140.
 */
package com.sydaro.tktpms.Simulations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.sydaro.tktpms.Truck;
import com.sydaro.tktpms.mServiceWork;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Temperature rise simulation for testing...
 */
public class TemperatureRiseSimulation implements ISimulation {

    private final static int START_SIMULATION = 0;
    private final static int STOP_SIMULATION = 1;
    private final static String[] MESSAGES = new String[] {"Simulation start", "Simulation stop"};
    private final static int START_TEMPERATURE = 105;
    private final static int STEP_TEMPERATURE = 2;
    private final  static int ALARM_TEMPERATURE = 125;

    private Context context;
    private Timer timer;

    /**
     * Main-looper Handler so the toast shows on the UI thread when called from the Timer thread.
     */
    private void displayToast(int what) {
        Handler handlerToast = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what >= MESSAGES.length) return;
                Toast.makeText(context, MESSAGES[msg.what], Toast.LENGTH_LONG).show();
            }
        };
        Message msg = handlerToast.obtainMessage(what);
        msg.sendToTarget();
    }

    @Override
    public void startSimulation(Context context) {
        this.context = context;
        int tirePosArr[] = {0, 2};
        SimulationTask simulationTask = new SimulationTask(START_TEMPERATURE, STEP_TEMPERATURE, tirePosArr);
        timer = new Timer();
        timer.schedule(simulationTask, 2000, 2000);
        displayToast(START_SIMULATION);
    }

    private class SimulationTask extends TimerTask {
        private int startTemperature;
        private int currTemperature;
        private int stepTemperature;
        private int[] testingTires;

        // command parts
        private final String commandPart1 = "050c";
        private final String commandPart2 = "0190";
        private final String commandPart3 = "ff";
        private final String crc = "f7";

        SimulationTask(int startTemperature, int stepTemperature, @NonNull int testingTires[]) {
            int tirePositionsCount = Truck.get(context).getTireCount();
            this.startTemperature = startTemperature;
            this.currTemperature = this.startTemperature;
            this.stepTemperature = stepTemperature;
            this.testingTires = testingTires;

            for (int i=0; i<tirePositionsCount; i++) {
                Intent service = new Intent(context, mServiceWork.class);
                // Start frame, e.g. position 0 gives "050c00019069ff00f7", with 105 as "69".
                String command = commandPart1 + iToHEX(i) + commandPart2 + iToHEX(this.startTemperature) + commandPart3 + isAlarm(currTemperature) + crc;
                service.putExtra("command", command);
                context.startService(service);
            }
        }

        /**
         * Low byte as two hex digits, so 127 gives "7F".
         */
        private String iToHEX(int pos) {
            return String.format("%02X", pos & 0xFF);
        }

        private String isAlarm(int currTemperature) {
            // Strictly above 125: tick 10 reaches 125 with "00", tick 11 reaches 127 with "01".
            return iToHEX(currTemperature > ALARM_TEMPERATURE ? 1 : 0);
        }

        private void stopSimulation() {
            timer.cancel();
            displayToast(STOP_SIMULATION);
        }

        @Override
        public void run() {
            currTemperature += stepTemperature;
            for (int currTirePos : testingTires) {
                Intent service = new Intent(context, mServiceWork.class);
                String command = commandPart1 + iToHEX(currTirePos) + commandPart2 + iToHEX(currTemperature) + commandPart3 + isAlarm(currTemperature) + crc;
                service.putExtra("command", command);
                context.startService(service);
            }
            // Tick 18 reaches 141 ("8D"), sends that frame, then cancels the timer, about 36 s
            // after start.
            if (currTemperature > 140) {
                stopSimulation();
            }
        }
    }

}
