/*
 * Floods the sensor service with temperature frames: startSimulation sends one starting frame per
 * Truck tire position, then a Timer runs SimulationTask every 200 ms after a 2 s delay for the
 * nine positions 0 to 8. Each frame is a hex string passed to mServiceWork as the "command" extra
 * of a started-service Intent. The task shares the outer context and timer, and the timer must
 * exist before stopSimulation cancels it.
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
 * Simulation for testing lots data from tire(s)
 */
public class LotsDataSimulation implements ISimulation {

    private final static int START_SIMULATION = 0;
    private final static int STOP_SIMULATION = 1;
    private static final String[] MESSAGES = new String[] {"Simulation start", "Simulation stop"};
    private final static int START_TEMPERATURE = 105;
    private final static int STEP_TEMPERATURE = 2;
    private final  static int ALARM_TEMPERATURE = 125;

    private Context context;
    private Timer timer;

    /**
     * Main-looper Handler so the Toast shows on the UI thread even when called from the Timer
     * thread; unknown what codes are ignored.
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
        int tirePosArr[] = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        SimulationTask simulationTask = new SimulationTask(START_TEMPERATURE, STEP_TEMPERATURE, tirePosArr);
        timer = new Timer();
        // A 200 ms period with nine positions means 45 service starts per second.
        timer.schedule(simulationTask, 2000, 200);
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
            // Initial frames cover every tire position the Truck reports, not just testingTires,
            // all at the start temperature; 105 encodes as "69".
            int tirePositionsCount = Truck.get(context).getTireCount();
            this.startTemperature = startTemperature;
            this.currTemperature = this.startTemperature;
            this.stepTemperature = stepTemperature;
            this.testingTires = testingTires;

            for (int i=0; i<tirePositionsCount; i++) {
                Intent service = new Intent(context, mServiceWork.class);
                String command = commandPart1 + iToHEX(i) + commandPart2 + iToHEX(this.startTemperature) + commandPart3 + isAlarm(currTemperature) + crc;
                service.putExtra("command", command);
                context.startService(service);
            }
        }

        private String iToHEX(int pos) {
            return String.format("%02X", pos & 0xFF);
        }

        private String isAlarm(int currTemperature) {
            return iToHEX(currTemperature > ALARM_TEMPERATURE ? 1 : 0);
        }

        private void stopSimulation() {
            timer.cancel();
            displayToast(STOP_SIMULATION);
        }

        @Override
        public void run() {
            // Above 100 the value falls, otherwise it rises: from 105 with step 2 it goes 103,
            // 101, 99, then alternates 101 and 99.
            if (currTemperature > 100) {
                currTemperature -= stepTemperature;
            } else {
                currTemperature += stepTemperature;
            }
            for (int currTirePos : testingTires) {
                Intent service = new Intent(context, mServiceWork.class);
                // Layout is "050c", position, "0190", temperature byte, "ff", alarm byte, "f7";
                // position 4 at 99 gives "050c04019063ff00f7".
                String command = commandPart1 + iToHEX(currTirePos) + commandPart2 + iToHEX(currTemperature) + commandPart3 + isAlarm(currTemperature) + crc;
                service.putExtra("command", command);
                context.startService(service);
            }
            // Cancels the timer and shows the stop toast only once the value passes 140.
            if (currTemperature > 140) {
                stopSimulation();
            }
        }
    }

}
