/*
 * Gathers min and max pressure values per position for one vehicle. Once the two lists together
 * hold two entries per axle and at least one value is non-zero, it sets every axle's max
 * temperature to -100. It then rewrites the stored axle formula, marks the scheme as updated,
 * starts the black box service and disables itself. The no-argument constructor makes a disabled
 * buffer that ignores add.
 */
package features;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sydaro.tktpms.DataChopper;
import com.sydaro.tktpms.DateHelper;
import com.sydaro.tktpms.IncludeFile;
import com.sydaro.tktpms.Parser.Parser;
import com.sydaro.tktpms.Parser.ParserV9;
import com.sydaro.tktpms.PrefStatic;
import com.sydaro.tktpms.Truck;
import com.sydaro.tktpms.TruckAxle;
import com.sydaro.tktpms.mServiceBlackBox;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Used for receiving trailer formula
 */
public class TrailerBuffer {
    private static final String TAG = "trailerDBG";
    /**
     * Written as every axle's max temperature just before the formula is saved.
     */
    private static final int MAGIC_HUNDRED = -100;
    // data
    private ArrayList<Data> maxList, minList;
    class Data {
        public int pos, val;
        public Data(int pos, int val) {
            this.pos = pos;
            this.val = val;
        }
    }
    private Truck vehicle;
    private Parser parser;
    private Context context;
    private int axleCount;
    private boolean isEnabled = true;

    public TrailerBuffer(Truck vehicle) {
        this.vehicle = vehicle;
        axleCount = this.vehicle.getAxleCount();
        maxList = new ArrayList<>();
        minList = new ArrayList<>();
        parser = new ParserV9();
    }

    public TrailerBuffer() {
        isEnabled = false;
    }

    private void checkPush(ArrayList<Data> list, Data data) {
        for (Data oldElement : list)
            if (data.pos == oldElement.pos)
                if (data.val == oldElement.val) return;
                else {
                    // Removing inside the loop is allowed only because the break follows at once.
                    // Continuing the iteration would throw ConcurrentModificationException. The
                    // new value is then appended at the end.
                    list.remove(oldElement);
                    break;
                }
        list.add(data);

        Log.e(TAG, "Now trailer has minlist " + String.valueOf(minList.size()) + " elements");
        Log.e(TAG, "Now trailer has MAXlist " + String.valueOf(maxList.size()) + " elements");
        // Counts both lists together. For 3 axles 6 entries are needed, and 4 max entries with 2
        // min entries also meet that.
        if (minList.size() + maxList.size() == axleCount * 2) {
            if (checkData()) {
                Log.e(TAG, "final check ok! Saving formula");
                fillTemperatureBelowHundred();
                DBinsertAxles(); // save to DB
                // No further values are accepted after a successful save. If checkData fails, the
                // buffer stays enabled and waits for new values.
                isEnabled = false; //we don't need more
            }
        }
    }

    private void DBinsertAxles() {
        // Uses the context from the most recent add call.
        DataChopper dataChopper = new DataChopper(context, 0);
        int macId = vehicle.getMacId();
        // Deletes the old formula for this macId first, so the inserts below replace it rather
        // than add to it.
        dataChopper.deleteAxleFormula(macId);

        // The timestamp is in seconds, not milliseconds.
        long now = DateHelper.currentTime() / 1000L;
        for (int i = 0; i < vehicle.getAxleCount(); i++) {
            TruckAxle axle = vehicle.getAxles().get(i);
            // Values come from the vehicle's axle objects, not from the buffered lists, and
            // tempMax is the -100 set just before.
            int min = axle.getPressureMin();
            int max = axle.getPressureMax();
            int tempMax = axle.getTemperatureMax();

            dataChopper.insertTruckDesign(now, macId, i, axle.getAxleTypeOrdinal());
            dataChopper.updateTruckDesignMinMax(now, macId, i, min, max, tempMax);
        }

        //mark axle scheme as updated and notify the black box service
        PrefStatic.setAxleSchemeUpdated(context, true);
        PrefStatic.setAxleSchemeUpdatedWeb(context, true);
        context.startService(new Intent(context.getApplicationContext(), mServiceBlackBox.class).putExtra("MSG_MODE_SEND", IncludeFile.Mode_Service_BlackBox.SERVICE_UPDATE_SCHEME_TRUCK.ordinal()));

        Log.d("DBGBuffer", "successfully updated axleformula");
    }

    private void fillTemperatureBelowHundred() {
        for (TruckAxle axle : vehicle.getAxles())
            axle.setTemperatureMax(MAGIC_HUNDRED); // -100
    }

    private boolean checkData() {
        boolean isNotNull = false;

        // True if any value in either list is non-zero. When all values are zero, nothing is
        // saved.
        for (Data data : minList)
            if (data.val != 0) {
                isNotNull = true;
                break;
            }
        for (Data data : maxList) {
            // Skips scanning the max list once a non-zero min value has been found.
            if (isNotNull) break;
            if (data.val != 0) {
                isNotNull = true;
                break;
            }
        }

        return isNotNull;
    }

    public void add(Context context, boolean isMax, int pos, int pressure) {
        // The context is stored even when the buffer is disabled.
        this.context = context;
        if (!isEnabled) return;
        if (isMax) checkPush(maxList, new Data(pos, pressure));
        else checkPush(minList, new Data(pos, pressure));
    }
}
