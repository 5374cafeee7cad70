/*
 * Singleton that turns Protocol requests into byte commands and hands each one to a background
 * service (mServiceBLE or mService) through a startService intent. With ProtocolTK2 active,
 * commands wait in a queue and go out one at a time: addCommand sends only when the manager is not
 * busy, and each later command is released by pushNextCommand, the DelegateNextCommand callback.
 * Any other protocol sends each command at once. setProtocolVersion swaps the Protocol instance
 * and stores the TK2 flag, and for other protocols it requests device info only once until
 * disconnected clears gotInfo.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.sydaro.tktpms.Handler.ParserResponseHandler;

import delegates.DelegateNextCommand;

import features.Debug;

import java.util.ArrayList;

public class CommandManager implements DelegateNextCommand {

    public Protocol protocol;
    private Context c;
    private Class intentClass;
    private boolean gotInfo = false;

    private boolean isBusy = false;

    private Handler delayHandler = new Handler();

    private ParserResponseHandler handler;


    /**
     * Runs r after delay milliseconds on the looper of the thread that built the manager, because
     * the no-argument Handler binds to that thread.
     */
    synchronized void executeDelayed(Runnable r, int delay) {
        if (delayHandler != null){
            delayHandler.postDelayed(r,delay);
        }
    }

    public void askTiresInfo() {
        // Asks for one sensor-info command per tire index, from 0 to size-1, and then for three
        // axle limits; with 6 tires that makes 9 commands.
        int size = Truck.get(c).getTires().size();
        for (int i = 0; i < size; i++){
            addCommand(protocol.getSensorInfo(i));
        }
        addCommand(protocol.getAxlePressureMax());
        addCommand(protocol.getAxlePressureMin());
        addCommand(protocol.getAxleTemperatureMax());
    }

    /**
     * Every new manager starts with ProtocolTK and the TK2 flag cleared, so each command is sent
     * immediately until setProtocolVersion selects TK2. The service class is chosen once, here.
     */
    private CommandManager(Context c) {
        this.c = c;
        commands = new ArrayList<byte[]>();
        history = new ArrayList<byte[]>();
        protocol = new ProtocolTK();
        PrefStatic.setTK2(this.c, false);
        if (PrefStatic.isBleSupported(c)){
            intentClass = mServiceBLE.class;
        } else {
            intentClass = mService.class;
        }

        handler = new ParserResponseHandler();
    }

    /**
     * Replaces the shared instance, which drops the pending queue, the history, the busy flag and
     * gotInfo.
     */
    public static void reset(Context c) {
        manager = new CommandManager(c);
        manager = CommandManager.get(c);
    }

    public void setProtocolVersion(Class protocolClass) {
        try {
            protocol = (Protocol) protocolClass.newInstance();
            if (protocol.getClass().getName().equals(ProtocolTK2.class.getName())) {
                Log.e("setProtocol message: ", "This is a TK 2 . 0");
                PrefStatic.setTK2(c, true);
            } else {
                PrefStatic.setTK2(c, false);
                // gotInfo limits the getInfo request to one per connection; disconnected resets
                // it.
                if (!gotInfo){
                    addCommand(protocol.getInfo());
                    Debug.get().setAskedForDefInf(true);
                    gotInfo = true;
                }
            }
        } catch (Exception e) {
            // If instantiation or the cast fails, the assignment never happens and the previous
            // protocol stays active.
            Log.e("setProtocol error: ", e.getMessage());
        }
    }

    public void disconnected(){
        gotInfo = false;
    }

    public static CommandManager get(Context c) {
        if (manager == null) {
            manager = new CommandManager(c);
        }
        // Each get replaces the stored context, so later sends use the most recent caller's
        // context.
        manager.setContext(c);
        return manager;
    }

    public void setContext(Context c) {
        this.c = c;
    }

    private ArrayList<byte[]> commands;
    private ArrayList<byte[]> history;

    private static CommandManager manager;

    @SuppressLint("NewApi") public void addCommand(byte[] command) {
        // A null command is silently dropped.
        if (command == null) {
            return;
        }

        // TK 2.0 commands are queued and sent one at a time; others go out immediately
        if (protocol.getClass().getName().equals(ProtocolTK2.class.getName())) {
            commands.add(command);
            // While busy, the command stays queued until pushNextCommand runs again.
            if (!isBusy) {
                pushNextCommand(c);
            }
        } else {
            sendCommand(c, command);
        }
    }

    @Override public synchronized void pushNextCommand(Context context) {
        // Sends the head of the queue, marks the manager busy and moves the command to history.
        // When the queue is empty, or the protocol is not TK2, busy is cleared so the next
        // addCommand sends at once. For example, with queue [A,B], three calls send A, then B,
        // then clear busy.
        if (commands.size() > 0 && protocol.getClass().getName().equals(ProtocolTK2.class.getName())) {
            Log.i("CommandManager", "push next command");
            byte[] command = commands.get(0);
            sendCommand(context, command);
            isBusy = true;
            history.add(command);
            commands.remove(0);
        } else {
            isBusy = false;
        }
    }

    private void addTestCommand() {
    }

    private void sendCommand(Context context, byte[] command) {
        // The BLE preference is read on every send. If BLE is off and mService is not running, the
        // command is not sent.
        if (PrefStatic.isBleSupported(context)) {
            Intent i = new Intent(context, mServiceBLE.class)
                    .putExtra("MSG_MODE_SEND",
                            IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal()).putExtra(
                            "SENSOR_COMMAND", command);
            context.startService(i);
        } else if (mService.isServiceRunning()) {
            Intent i = new Intent(context, mService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("MSG_MODE_SEND",
                            IncludeFile.Mode_Service_Work.SERVICE_WRITE.ordinal()).putExtra(
                            "SENSOR_COMMAND", command);
            context.startService(i);
        }
    }

    /**
     * Requests the twelve default settings. Under TK2 they go out in exactly this order.
     */
    public void loadDefaultCommands() {
        addCommand(protocol.getMac());
        addCommand(protocol.getHWVersion());
        addCommand(protocol.getWorkMode());
        addCommand(protocol.getVehicleName());
        addCommand(protocol.getTrailer1Id());
        addCommand(protocol.getTrailer1Settings());
        addCommand(protocol.getTrailerName());
        addCommand(protocol.getTrailerMac());
        addCommand(protocol.getAxleFormula());
        addCommand(protocol.getAxlePressureMin());
        addCommand(protocol.getAxlePressureMax());
        addCommand(protocol.getAxleTemperatureMax());
    }

    /**
     * Only the pending queue is replaced; isBusy is kept, so if busy, new commands wait for the
     * next pushNextCommand.
     */
    public void clearCommands() {
        commands = new ArrayList<byte[]>();
    }

    public ParserResponseHandler getHandler() {
        return handler;
    }

    public void checkProtocolVersion() {
    }
}
