/*
 * Main scheme screen: the first panel is FragmentTools and the second is FragmentTiresSchemeV2.
 * The keep-screen preference decides whether the screen stays on or may sleep; it is applied in
 * onCreate and again in onResume. The back key opens a confirmation dialog whose yes button
 * finishes this activity and those below it in the task.
 */
package com.sydaro.tktpms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FragmentActivityTiresScheme extends FragmentActivityBaseClass {

    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setKeepScreenFlag();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_twopane;
    }

    @Override
    protected Fragment getFragment() {
        addDetailContainer();
        return new FragmentTools();
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on the window. Running it again in onResume picks up a
     * preference change made while this activity was not in front.
     */
    private void setKeepScreenFlag() {
        if (PrefStatic.isKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    private void addDetailContainer() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newDetail = new FragmentTiresSchemeV2();

        if (oldDetail != null) {
            ft.remove(oldDetail);
        }

        ft.add(R.id.fragmentSecondContainer, newDetail);
        ft.commit();
    }
    @Override
    public void onDiagramUpdated(int position) {
    }

    @Override
    public void onDiagramUpdated2(int position_1, int position_2){
    }

    /**
     * Does the same as addDetailContainer: the second container's fragment is swapped for a new
     * FragmentTiresSchemeV2.
     */
    private void addMainContainer() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldDetail = fm.findFragmentById(R.id.fragmentSecondContainer);
        Fragment newDetail = new FragmentTiresSchemeV2();

        if (oldDetail != null) {
            ft.remove(oldDetail);
        }

        ft.add(R.id.fragmentSecondContainer, newDetail);
        ft.commit();
    }

    /**
     * Swaps the fragment in the main container, not the second one, for a new FragmentTools.
     */
    private void addSecondContainer() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldDetail = fm.findFragmentById(R.id.fragmentContainer);
        Fragment newDetail = new FragmentTools();

        if (oldDetail != null) {
            ft.remove(oldDetail);
        }

        ft.add(R.id.fragmentContainer, newDetail);
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setKeepScreenFlag();
    }

    @Override
    public void onTruckUpdated(){
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the default handling that would finish the activity does
        // not run and the dialog decides instead. Returning false leaves the key unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog alert = (AlertDialog)createDialogLeaveApp();
            alert.show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onOpenTire(int position){
    }


    /**
     * Builds the leave-app dialog from dialog_leave_app. Yes calls finishAffinity, which needs API
     * 16 as the annotation states. No has a null listener, so it only dismisses the dialog.
     */
    private Dialog createDialogLeaveApp(){
        View v = getLayoutInflater().inflate(R.layout.dialog_leave_app, null);

        return new AlertDialog.Builder(this)
                .setView(v)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ask_yes, new DialogInterface.OnClickListener(){
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        finishAffinity();
                    }
                })
                .setNegativeButton(R.string.ask_no, null)
                .create();
    }


}
