/*
 * Simulates a slow puncture: startSimulation sends one 400-pressure frame for every Truck tire,
 * then a Timer runs SimulationTask every 2 s after a 2 s delay, lowering pressure by 17 on tires 0
 * and 2 and sending a frame for each tick until pressure drops below 20. Frames are hex strings
 * passed to mServiceWork as the "command" extra of a started-service Intent. SimulationTaskTrailer
 * builds the trailer form of the same frame against Trailer's tire count. Both tasks share the
 * outer context and timer.
 */
package com.sydaro.tktpms.Simulations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.sydaro.tktpms.Trailer;
import com.sydaro.tktpms.Truck;
import com.sydaro.tktpms.mServiceWork;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Puncture simulation for testing...
 */
public class PunctureSimulation implements ISimulation {

    private final static int START_SIMULATION = 0;
    private final static int STOP_SIMULATION = 1;
    private static final String[] messages = new String[] {"Simulation start", "Simulation stop"};
    private final int START_PRESSURE = 400;
    private final int STEP_PRESSURE = 17;
    private final int ALARM_PRESSURE = 300;


    private Context context;
    private Timer timer;

    public PunctureSimulation() {
    }

    /**
     * Posts through a main-looper Handler so the toast runs on the UI thread; what codes past the
     * end of messages are dropped.
     */
    private void displayToast(int what) {
        Handler handlerToast = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what >= messages.length) return;
                Toast.makeText(context, messages[msg.what], Toast.LENGTH_LONG).show();
            }
        };
        Message msg = handlerToast.obtainMessage(what);
        msg.sendToTarget();
    }

    @Override
    public void startSimulation(Context context) {
        // Puncture simulation
        this.context = context;
        int tirePosArr[] = {0, 2};
        SimulationTask simulationTask = new SimulationTask(START_PRESSURE, STEP_PRESSURE, tirePosArr);
        timer = new Timer();
        timer.schedule(simulationTask, 2000, 2000);
        displayToast(START_SIMULATION);
    }

    /**
     * Must follow startSimulation, which creates the timer; SimulationTask calls this to end the
     * run.
     */
    public void stopSimulation() {
        timer.cancel();
        displayToast(STOP_SIMULATION);
    }

    private class SimulationTask extends TimerTask {
        private int startPressure;
        private int currPressure;
        private int pressureStep;
        private int[] puncturedTires;

        // Truck command parts
        private final String commandPart1 = "050c";
        private final String commandPart2 = "50ff";
        private final String crc = "f7";

        SimulationTask(int startPressure, int pressureStep, @NonNull int puncturedTires[]) {
            int tirePositionsCount = Truck.get(context).getTireCount();
            this.startPressure = startPressure;
            this.currPressure = this.startPressure;
            this.pressureStep = pressureStep;
            this.puncturedTires = puncturedTires;

            // Every Truck tire position starts at 400, encoded "0190"; e.g. position 1 gives
            // "050c01019050ff00f7".
            for (int i=0; i<tirePositionsCount; i++) {
                Intent service = new Intent(context, mServiceWork.class);
                String command = commandPart1 + formattedPos(i) + formattedPressure(this.startPressure) + commandPart2 + isAlarm(this.startPressure) + crc;
                Log.d("commandDBG", command);
                service.putExtra("command", command);
                context.startService(service);
            }
        }

        /**
         * Four hex digits of the low 16 bits, so 383 gives "017F".
         */
        private String formattedPressure(int pressure) {
            return String.format("%04X", pressure & 0xFFFF);
        }

        private String formattedPos(int pos) {
            return String.format("%02X", pos & 0xFF);
        }

        /**
         * Alarm means strictly below 300: 300 gives "00", 298 gives "01".
         */
        private String isAlarm(int currPressure) {
            return formattedPos(currPressure < ALARM_PRESSURE ? 1 : 0);
        }

        @Override
        public void run() {
            // Pressure goes 383, 366, and so on; the sixth tick reaches 298, the first value that
            // sets the alarm byte.
            currPressure -= pressureStep;
            for (int currTirePos : puncturedTires) {
                Intent service = new Intent(context, mServiceWork.class);
                String command = commandPart1 + formattedPos(currTirePos) + formattedPressure(currPressure) + commandPart2 + isAlarm(currPressure) + crc;
                service.putExtra("command", command);
                context.startService(service);

            }
            // The 23rd tick drops to 9 (400 - 23*17), sends "0009" frames, then stops, about 46 s
            // after start.
            if (currPressure < 20) {
                stopSimulation();
            }
        }
    }

    private class SimulationTaskTrailer extends TimerTask {
        private int startPressure;
        private int currPressure;
        private int pressureStep;
        private int[] puncturedTires;

        // Trailer command parts
        private final String commandPart1 = "1b0e";
        private final String commandPart2 = "4dff";
        private final String crc = "a6";

        /**
         * Trailer frames put "00" after the position and use "1b0e", "4dff" and "a6" in place of
         * the truck parts; each initial frame's Intent is started twice.
         */
        SimulationTaskTrailer(int startPressure, int pressureStep, @NonNull int puncturedTires[]) {
            int tirePositionsCount = Trailer.get(context).getTireCount();
            this.startPressure = startPressure;
            this.currPressure = this.startPressure;
            this.pressureStep = pressureStep;
            this.puncturedTires = puncturedTires;

            for (int i=0; i<tirePositionsCount; i++) {
                Intent service = new Intent(context, mServiceWork.class);
                String command = commandPart1 + formattedPos(i) + "00" + formattedPressure(this.startPressure) + commandPart2 + isAlarm(this.startPressure) + crc;
                Log.d("commandDBG", command);
                service.putExtra("command", command);
                context.startService(service);
                context.startService(service);
            }
        }

        private String formattedPressure(int pressure) {
            return String.format("%04X", pressure & 0xFFFF);
        }

        private String formattedPos(int pos) {
            return String.format("%02X", pos & 0xFF);
        }

        private String isAlarm(int currPressure) {
            return formattedPos(currPressure < ALARM_PRESSURE ? 1 : 0);
        }

        @Override
        public void run() {
            // Same pressure step as the truck task but with no stop threshold; it keeps sending
            // until its timer is cancelled.
            currPressure -= pressureStep;
            for (int currTirePos : puncturedTires) {
                Intent service = new Intent(context, mServiceWork.class);
                String command = commandPart1 + formattedPos(currTirePos) + "00" + formattedPressure(currPressure) + commandPart2 + isAlarm(currPressure) + crc;
                service.putExtra("command", command);
                context.startService(service);

            }
        }
    }


}
