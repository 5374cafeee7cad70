/*
 * Singleton list adapter that shows sensor position swaps as "Position a - Position b" rows with a
 * time. Each add or clear restarts two timers. One ticks every second and reports the milliseconds
 * left to delegateUpdate. The other empties the list after ten minutes and then calls
 * delegateClear. resetChanges hands a snapshot of the list to a SensorSwapRestorer on a new thread
 * and stops both timers.
 */
package features;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydaro.tktpms.R;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SensorSwapHistory extends BaseAdapter implements Serializable {
    /**
     * The update timer fires immediately and then every 1000 ms. The clear timer first fires at
     * 600000 ms (ten minutes) and would repeat at that period.
     */
    private static final int UPDATE_TIMEOUT = 1000;
    private static final int CLEAR_TIMEOUT = 600000;
    private static final int UPDATE_DELAY = 0;
    private static final int CLEAR_DELAY = 600000;
    private static SensorSwapHistory INSTANCE = null;
    private Timer clearTimer, updateTimer;
    public DelegateUpdateSensorSwapHistory delegateUpdate;
    public DelegateClearSensorSwapHistory delegateClear;
    private Context context;
    private LayoutInflater inflater;
    private List<SensorSwapHistoryItem> historyItemList = new ArrayList<>();
    private SensorSwapHistoryItem bufferedItem;


    private SensorSwapHistory() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The context only matters on the first call. The application context is stored, and later
     * calls ignore their argument.
     */
    public static SensorSwapHistory get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SensorSwapHistory();
            INSTANCE.setContext(context.getApplicationContext());
            INSTANCE.inflater = (LayoutInflater) INSTANCE.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return INSTANCE;
    }

    @Override
    public int getCount() {
        return historyItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row view when Android supplies one, and inflates only when none is
        // given.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_sensor_swap_history, parent, false);
        }

        SensorSwapHistoryItem item = (SensorSwapHistoryItem) getItem(position);
        TextView title = view.findViewById(R.id.history_title);
        TextView subtitle = view.findViewById(R.id.history_subtitle);

        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());

        return view;
    }

    /**
     * The item goes through bufferedItem but is confirmed at once, so the buffer is always null
     * again when add returns.
     */
    public synchronized void add(SensorSwapHistoryItem item) {
        bufferedItem = item;
        confirmAdd();
    }

    public synchronized void resetChanges() {
        // Copies the list so the restorer works on a fixed snapshot. The history itself is not
        // cleared here.
        ArrayList<SensorSwapHistoryItem> list = new ArrayList<>(historyItemList);
        SensorSwapRestorer sensorSwapRestorer = new SensorSwapRestorer(context);
        sensorSwapRestorer.setList(list);
        new Thread(sensorSwapRestorer).start();
        if (clearTimer != null) clearTimer.cancel();
        if (updateTimer != null) updateTimer.cancel();
        clearTimer = null;
        updateTimer = null;
    }

    public synchronized void confirmAdd() {
        if (bufferedItem != null) {
            historyItemList.add(bufferedItem);
            startTimers();
        }
        bufferedItem = null;
    }

    /**
     * Cancels any running pair first, so at most one pair of timers is active. With an empty list
     * no new timers start, which is how clear() stops the countdown.
     */
    private void startTimers() {
        if (clearTimer != null) clearTimer.cancel();
        if (updateTimer != null) updateTimer.cancel();
        if (INSTANCE.historyItemList.size() != 0) {
            clearTimer = new Timer();
            TimerTask clearTask = new ClearTimerTask();
            clearTimer.schedule(clearTask, CLEAR_DELAY, CLEAR_TIMEOUT);

            updateTimer = new Timer();
            TimerTask updateTask = new UpdateTimerTask();
            updateTimer.schedule(updateTask, UPDATE_DELAY, UPDATE_TIMEOUT);
        }
    }

    public synchronized void clear() {
        historyItemList.clear();
        startTimers();
    }

    private class UpdateTimerTask extends TimerTask {
        private static final int STEP = 1000;
        private static final int MAX_TIME = 600000;

        private long timeSpent = 0;

        @Override
        public void run() {
            // The count is raised before reporting, so the first report is 599000 and the 600th is
            // 0. Each restart builds a new task, so the countdown starts over.
            timeSpent += STEP;
            if (delegateUpdate != null) delegateUpdate.update(MAX_TIME - timeSpent);
        }
    }


    private class ClearTimerTask extends TimerTask {
        @Override
        public void run() {
            // clear() empties the list and cancels both timers, including this one. The listener
            // is then called on the timer's background thread, not the UI thread.
            INSTANCE.clear();
            if (delegateClear != null) delegateClear.clear();
        }
    }

    public static class SensorSwapHistoryItem {
        @Deprecated
        String idFirst, idSecond;
        public boolean allData;
        public long lDate;

        public int positionFirst;
        public int positionSecond;

        public String getTitle() {
            String format = "Position 1: %s - Position 2: %s";
            // Stored positions are zero-based and shown one-based: 0 and 3 give "Position 1: 1 -
            // Position 2: 4".
            return String.format(format, positionFirst + 1, positionSecond + 1);
        }

        public String getSubtitle() {
            // lDate is taken as milliseconds and formatted as HH:mm:ss in the device's default
            // time zone.
            Date date = new Date(lDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            return dateFormat.format(date);
        }
    }

    public interface DelegateClearSensorSwapHistory {
        void clear();
    }

    public interface DelegateUpdateSensorSwapHistory {
        void update(long time);
    }
}
