/*
 * Two-panel tire screen that first asks the device for tire info. Until that info is complete, the
 * detail panel shows a loading placeholder; after that it shows a FragmentTires detail for the
 * selected tire. The activity registers itself as mServiceWork's static load callback when
 * constructed and clears that in onDestroy. Shared state is isLoading, which keeps the placeholder
 * from being added twice, and loadingTire, which holds the pending tire or -1.
 */
package com.sydaro.tktpms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class FragmentActivityTires extends FragmentActivityBaseClass implements mServiceWork.CallBackOnLoadTires {
    private Protocol protocol;
    private FragmentTransaction ft;
    private int loadingTire = -1;

    public FragmentActivityTires() {
        mServiceWork.mCallBackOnLoadTires = this;
    }

    /**
     * Runs through the mServiceWork callback. If a tire was deferred, it is passed to
     * addDetailContainer again, and the pending slot is set back to -1 afterwards.
     */
    @Override
    public void onLoad() {
        if (loadingTire!=-1) {
            addDetailContainer(loadingTire);
            loadingTire = -1;
        }
    }

    private void addDetailLoadingContainer() {
        FragmentManager fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newDetail = new FragmentLoading();

        if (oldDetail != null) {
            ft.remove(oldDetail);
        }

        ft.add(R.id.fragmentSecondContainer, newDetail);
        ft.commit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_two_panels_learn_sensors;
    }

    @Override
    protected Fragment getFragment() {
        // Resets the received-tire counter to 0 and queues the request for tire 0 before the
        // detail is chosen. The first addDetailContainer below therefore sees an incomplete count
        // and shows the placeholder, unless the truck has exactly one tire.
        protocol = CommandManager.get(getApplicationContext()).protocol;
        mServiceWork.currentTireInfo = 0;
        byte[] cmd = protocol.getTireInfo(this, 0);
        CommandManager.get(this).addCommand(cmd);
        int currentTire = getIntent().getIntExtra("extra_tire_position", 0);
        addDetailContainer(currentTire);
        return FragmentTiresScheme.newInstance(IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK, currentTire);
    }
    private boolean isLoading = false;
    private Fragment newDetail = null;

    private void addDetailContainer(int tire) {
        // show a loading placeholder until info for all tires has been received
        if (mServiceWork.currentTireInfo != (Truck.get(getApplicationContext()).getTireCount()-1)){
            if(!isLoading) {
                Log.e("test", "Now loading..." + mServiceWork.currentTireInfo + " / " + Truck.get(getApplicationContext()).getTireCount());
                addDetailLoadingContainer();
                isLoading = true;
            }
            loadingTire = tire;
        }else {
            isLoading = false;
            FragmentManager fm = getSupportFragmentManager();
            ft = fm.beginTransaction();
            Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
            newDetail = FragmentTires.newInstance(tire);

            if (oldDetail != null) {
                ft.remove(oldDetail);
            }
            ft.add(R.id.fragmentSecondContainer, newDetail);
            ft.commit();
        }
    }

    @Override
    public void onDiagramUpdated(int position) {
        addDetailContainer(position);
    }

    @Override
    public void onDiagramUpdated2(int position_1, int position_2){
    }

    @Override
    public void onOpenTire(int position){
    }

    @Override
    public void onTruckUpdated(){
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceWork.mCallBackOnLoadTires = null;
    }

    public void setTempretureVisible(int visible) {
    }
}
