/*
 * Replays a snapshot of the swap history as position-change commands. It sends one command every
 * five seconds, starting five seconds after run(), and takes the newest entry first. After each
 * command it reports the percent done to the static delegateProgress. run() only schedules the
 * work and returns, and the timer cancels itself once the list is empty.
 */
package features;

import android.content.Context;

import com.sydaro.tktpms.CommandManager;
import com.sydaro.tktpms.PrefStatic;
import com.sydaro.tktpms.Protocol;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SensorSwapRestorer implements Runnable {
    public static DelegateSensorSwapRestorerProgress delegateProgress;

    private double listMaxSize;

    private static final int TIMER_PERIOD = 5000;

    SensorSwapRestorer(Context context) {
        this.context = context.getApplicationContext();
        // The protocol is read once at construction, and every command built later uses it.
        this.protocol = CommandManager.get(this.context).protocol;
    }

    public void setList(ArrayList<SensorSwapHistory.SensorSwapHistoryItem> list) {
        this.list = list;
        // Kept as a double so the percent division at 405 is not integer division.
        listMaxSize = this.list.size();
    }

    private ArrayList<SensorSwapHistory.SensorSwapHistoryItem> list;
    private Context context;
    private Protocol protocol;

    @Override
    public void run() {
        // Reports 0 right away, five seconds before the first command goes out.
        if (delegateProgress != null) delegateProgress.progressUpdate(0);
        timer.schedule(restoreTask, TIMER_PERIOD, TIMER_PERIOD);
    }

    Timer timer = new Timer();
    private TimerTask restoreTask = new TimerTask() {
        @Override
        public void run() {
            if (list.size() > 0) {
                // Taking the last element walks the history from newest to oldest.
                int index = list.size() - 1;
                SensorSwapHistory.SensorSwapHistoryItem item = list.get(index);
                byte[] command = protocol.setChangePosition(PrefStatic.getHwVersion(context),
                        item.positionFirst,
                        item.positionSecond,
                        item.allData
                );
                CommandManager.get(context).addCommand(command);
                list.remove(index);
                // With 4 items, after the first removal the result is (4 - 3) / 4 * 100 = 25. An
                // empty list never reaches this line, so there is no division by zero.
                int percent = (int) (((listMaxSize - list.size()) / listMaxSize) * 100);
                if (delegateProgress != null) delegateProgress.progressUpdate(percent);
            } else timer.cancel();
        }
    };

    public interface DelegateSensorSwapRestorerProgress {
        void progressUpdate(int percent);
    }
}
