package com.sydaro.tktpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Offers the receiver firmware update found by mServiceBlackBox. Yes asks the service to fetch
 * the update; either answer closes the activity.
 */
public class UpdateFirmwareDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int version = getIntent().getIntExtra("receiver_latest_version", 0);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.receiver_update_title)
                .setMessage(getString(R.string.receiver_update_message, version))
                .setPositiveButton(R.string.ask_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startService(new Intent(getApplicationContext(), mServiceBlackBox.class).putExtra("MSG_MODE_SEND",
                                IncludeFile.Mode_Service_BlackBox.SERVICE_GET_UPDATE.ordinal()));
                    }
                })
                .setNegativeButton(R.string.ask_no, null)
                .create();
        // The activity has no UI of its own, so it finishes once the dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
