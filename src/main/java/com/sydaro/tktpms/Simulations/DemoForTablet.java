/*
 * Demo setup for a tablet: startSimulation stores the context and builds a SimulationTask, whose
 * constructor queues an axle-formula command built from an empty list through CommandManager. The
 * task also carries helpers that assemble fixed hex frames for truck and trailer tires and send
 * each one to mServiceWork as the "command" extra of a started-service Intent, plus helpers that
 * set axle layouts on a Truck.
 */
package com.sydaro.tktpms.Simulations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.sydaro.tktpms.CommandManager;
import com.sydaro.tktpms.Truck;
import com.sydaro.tktpms.TruckAxle;
import com.sydaro.tktpms.mServiceWork;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DemoForTablet implements ISimulation {

    private final static int START_SIMULATION = 0;
    private final static int STOP_SIMULATION = 1;
    private static final String[] MESSAGES = new String[] {"Simulation start", "Simulation stop"};
    private final static int START_TEMPERATURE = 105;
    private final static int STEP_TEMPERATURE = 2;
    private final  static int ALARM_TEMPERATURE = 125;

    private Context context;
    private Timer timer;

    /**
     * Builds the Handler on the main looper so the Toast runs on the UI thread whichever thread
     * calls this; a what at or past MESSAGES.length is dropped.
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
        new SimulationTask();
    }

    /**
     * Four uppercase hex digits of the low 16 bits, e.g. 305 gives "0131" and -1 gives "FFFF".
     */
    private String formattedPressure(int pressure) {
        return String.format("%04X", pressure & 0xFFFF);
    }

    private class SimulationTask extends TimerTask {
        private int[] testingTires;
        private int startTemperature;
        private int currTemperature;
        private int stepTemperature;

        // Truck command parts
        private final String commandPart1 = "050c";
        private final String commandPart2 = "0190";
        private final String commandPart3 = "ff";
        private final String crc = "f7";

        // Trailer command parts
        private final String commandPart1Trailer   = "1b0e";
        private final String commandPart1Trailer2  = "1c0e";
        private final String commandPart1Trailer3  = "300e";
        private final String crcTrailer = "f7";

        SimulationTask() {
            // Runs inside the constructor, so the command is queued as soon as startSimulation
            // creates the task.
            byte[] command = CommandManager.get(context).protocol.setAxleFormula(new ArrayList<>());
            CommandManager.get(context).addCommand(command);
        }

        private void testingValuesTruck() {
            for (int i=0; i<10; i++) {
                Intent service = new Intent(context, mServiceWork.class);
                // Ten frames for positions 0 to 9 with 305 ("0131") and 79 ("4F"); currTemperature
                // keeps its default 0 here, so the alarm byte is "00", e.g. position 3 gives
                // "050c0301314Fff00f7".
                String command = commandPart1 + iToHEX(i) + formattedPressure(305) + iToHEX(79) + commandPart3 + isAlarm(currTemperature) + crc;
                service.putExtra("command", command);
                context.startService(service);
            }
        }

        private void testingValuesTrailer(String commandPart) {
            for (int i=0; i<20; i++) {
                Intent service = new Intent(context, mServiceWork.class);
                String command;
                // Position 6 gets 180 ("00B4"), 105 ("69") and "0" + 1, which string concatenation
                // turns into "01"; the other 19 positions get 305, 79 and "00". A "00" byte
                // follows the position, unlike truck frames.
                if (i == 6) {
                    command = commandPart + iToHEX(i) + "00" + formattedPressure(180) + iToHEX(105) + commandPart3 + "0" + 1 + crcTrailer;
                } else {
                    command = commandPart + iToHEX(i) + "00" + formattedPressure(305) + iToHEX(79) + commandPart3 + "0" + 0 + crcTrailer;
                }

                service.putExtra("command", command);
                context.startService(service);
            }
        }

        /**
         * Three axles on the shared Truck: single at index 0, doubles at 1 and 2.
         */
        private void setUpTruckAxles() {
            Truck truckObj = Truck.get(context);
            truckObj.setAxleCount(3);
            truckObj.setTruckAxleType(0, TruckAxle.AxleType.Single);
            truckObj.setTruckAxleType(1, TruckAxle.AxleType.Double);
            truckObj.setTruckAxleType(2, TruckAxle.AxleType.Double);
        }

        /**
         * Five doubles on whichever Truck object the caller passes.
         */
        private void setUpTrailerAxles(Truck truckObj) {
            truckObj.setAxleCount(5);
            truckObj.setTruckAxleType(0, TruckAxle.AxleType.Double);
            truckObj.setTruckAxleType(1, TruckAxle.AxleType.Double);
            truckObj.setTruckAxleType(2, TruckAxle.AxleType.Double);
            truckObj.setTruckAxleType(3, TruckAxle.AxleType.Double);
            truckObj.setTruckAxleType(4, TruckAxle.AxleType.Double);
        }

        private String iToHEX(int pos) {
            // Low byte as two hex digits, so 79 gives "4F" and 300 wraps to "2C".
            return String.format("%02X", pos & 0xFF);
        }

        private String isAlarm(int currTemperature) {
            // Strictly above 125, so 125 gives "00" and 127 gives "01".
            return iToHEX(currTemperature > ALARM_TEMPERATURE ? 1 : 0);
        }

        private void stopSimulation() {
            timer.cancel();
            displayToast(STOP_SIMULATION);
        }

        @Override
        public void run() {
        }
    }

}
