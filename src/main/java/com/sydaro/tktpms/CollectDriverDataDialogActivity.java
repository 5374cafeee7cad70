/*
 * Shows a dialog asking for the driver's name and phone as soon as the activity is created, and
 * finishes the activity once that dialog is dismissed. The OK button's click handler is attached
 * only after the dialog is shown, so a click with either field empty leaves the dialog open. A
 * valid click calls updateDriver, which saves the values only when one of them differs from the
 * stored ones, sets the driver id to 0 and starts mServiceBlackBox in change-driver-name mode.
 */
package com.sydaro.tktpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CollectDriverDataDialogActivity extends Activity {

	Context mContext;
	TextView mTextView;
	EditText phone;
	EditText name;
	private int version = 0;

	
	public Dialog createDialog(){
		View v = getLayoutInflater().inflate(R.layout.dialog_collect_driver_data, null);

		name=v.findViewById(R.id.et_web_service_name);
		phone=v.findViewById(R.id.et_web_service_phone);
		// The positive button gets a null listener because AlertDialog's built-in button handling
		// would dismiss the dialog on every click; getButton only returns the button once the
		// dialog is shown, which is why the real handler is set in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(v)
				.setTitle(R.string.introduce)
				.setPositiveButton("OK", null)
				.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button button = dialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (!phone.getText().toString().equals("") &&
								!name.getText().toString().equals("")) {
							updateDriver();
							dialog.dismiss();
						}
					}
				});
			}
		});

		// With both back and outside taps disabled, a valid OK is the only path that dismisses the
		// dialog and so finishes the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		return dialog;
	}

	private void updateDriver(){

		String n = name.getText().toString();
		String p = phone.getText().toString();
		// A change in either the name or the phone is enough to store both.
		if((!n.equals(PrefStatic.getDriverName(this)) || !p.equals(PrefStatic.getDriverPhone(this)))
				&& !n.equals("") && !p.equals("")){
			PrefStatic.setDriverName(this, n);
			PrefStatic.setDriverPhone(this, p);
			PrefStatic.setDriverId(this, 0);
			Intent intent = new Intent(getApplicationContext(), mServiceBlackBox.class);
			startService(intent.putExtra("MSG_MODE_SEND",
					IncludeFile.Mode_Service_BlackBox.SERVICE_CHANGE_DRIVER_NAME.ordinal()));
		}
	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getIntent();
		
		Dialog d = createDialog();
		final Activity theActivity = this;
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				theActivity.finish();
				
			}
		});
		d.show();
		
	}
}
