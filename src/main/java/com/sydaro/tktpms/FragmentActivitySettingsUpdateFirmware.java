/*
 * Fragment where the user types an update code, and the one accepted code starts a firmware flash.
 * It inflates update_firmware and wires the button to mListener. It also takes the protocol from
 * the shared CommandManager, which the click handler later uses to build the start-flash command.
 */
package com.sydaro.tktpms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FragmentActivitySettingsUpdateFirmware extends Fragment {
	Button b_service_fw;
	TextView tv_service_fw;
	EditText et_service_uf;
	private Protocol protocol;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.update_firmware, null);
		
		b_service_fw = v.findViewById(R.id.b_service_fw);
		tv_service_fw = v.findViewById(R.id.tv_update_firmware);
		et_service_uf = v.findViewById(R.id.et_service_uf);
		
		b_service_fw.setOnClickListener(mListener);
		
		protocol = CommandManager.get(getActivity()).protocol;
		
		return v;
	}
	
	View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Worked example: input "117" parses to 117, shows "1.17", saves the flash_firmware117
			// string as the firmware preference and then queues the protocol's start-flash bytes.
			// Input "12", or "abc" (which becomes -1), only shows the retry message.
			if (v.getId() == R.id.b_service_fw) {
				int updateCode;
				try {
					updateCode = Integer.parseInt(et_service_uf.getText().toString());
				} catch (NumberFormatException e) {
					// non-numeric input is treated as an incorrect code
					updateCode = -1;
				}
				switch (updateCode) {
				case 117:
					tv_service_fw.setText("1.17");
					PrefStatic.setFirmware(getActivity(), getString(R.string.flash_firmware117));
					byte[] startFlashCmd = protocol.startFlash();
					CommandManager.get(getActivity()).addCommand(startFlashCmd);
					break;
				
				default:
					tv_service_fw.setText("Incorrect update code, try again");
					break;
				}
			}
		}
	};

	
}
