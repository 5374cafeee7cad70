/*
 * Edits the trailer name, prefilled from preferences, and sends it to the receiver when the
 * fragment is destroyed while a connection exists. Input is restricted by receiver hardware
 * version. Older hardware (version below 4 and not TK2) accepts digits only and sends a trailer
 * number of up to five characters, followed by a connected-id query. Other hardware accepts
 * letters, digits and hyphen, pads the name to sixteen characters and sends it as two longs
 * through setVehicleName. Both the filter and the send path read versionHwReceiver, which onCreate
 * sets before any view exists.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.regex.Pattern;

public class FragmentSettingsTrailersNameEdit extends Fragment
{
	int versionHwReceiver;
	EditText et_trailer_name;

	/**
	 * Cached from CommandManager in onCreate and used by updateTrailerName.
	 */
	private Protocol protocol;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		protocol = CommandManager.get(getActivity()).protocol;

		versionHwReceiver = PrefStatic.getHwVersion(getActivity());
	}

	/**
	 * Checks each inserted character: one disallowed character makes it return "", which drops the
	 * whole insertion, while null accepts it unchanged. Example: pasting "12a" on older hardware
	 * is rejected entirely.
	 */
	InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(
				CharSequence source,
				int start,
				int end,
				Spanned dest,
				int dstart,
				int dend)
		{
			for (int i = start; i < end; i++)
			{
				// The hardware test runs once per character and calls isTK2 each time.
				if (versionHwReceiver < 4 && !(PrefStatic.isTK2(getActivity())) )
				{
					if (!Pattern.compile("[1234567890]").matcher(String.valueOf(source.charAt(i))).matches())
					{
						return "";
					}
				}
				else
				{
					if (!Pattern.compile("[-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890]").matcher(String.valueOf(source.charAt(i))).matches())
					{
						return "";
					}
				}
			}
			return null;
		}
	};

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_settings_trailer_name_edit, container, false);

		et_trailer_name = view.findViewById(R.id.et_trailer_name);

		if(versionHwReceiver < 4) {
			PrefStatic.isTK2( getActivity() );
		}

		// The custom filter runs first, then the 16-character cap; older hardware is cut to five
		// characters only when the name is sent.
		et_trailer_name.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(16)});

		et_trailer_name.setText(PrefStatic.getTrailerName(getActivity()));


		((RelativeLayout) view.findViewById(R.id.rl_trailer_name_edit_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				PrefStatic.implementBackButtonPressed(getActivity());
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		et_trailer_name.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

	}

	@Override
	public void onDestroy()
	{
		// The name is sent only if a connection exists at destroy time; otherwise the edit is not
		// sent.
		if (ProtocolTK.checkConnection(getActivity()))
		{
			updateTrailerName();
		}
		super.onDestroy();
	}

	private void updateTrailerName()
	{
		// Nothing is sent when the field equals the stored hardware name.
		if (!PrefStatic.getHwName(getActivity()).equals(et_trailer_name.getText().toString()))
		{
			String mNameTrailer = et_trailer_name.getText().toString();

			if( versionHwReceiver < 4 && !(PrefStatic.isTK2( getActivity() )) ) {
				// Example: "1234567" becomes "12345" before setTrailerNumber.
				if (mNameTrailer.length() > 5) mNameTrailer = mNameTrailer.substring(0, 5);
				byte[] command = protocol.setTrailerNumber(mNameTrailer);
				CommandManager.get(getActivity()).addCommand(command);
				command = protocol.getTrailerIdConnected();
				CommandManager.get(getActivity()).addCommand(command);
			} else {
				if(mNameTrailer.length() > 16) mNameTrailer = mNameTrailer.substring(0, 16);
				// left-pad to 16 characters
				while(mNameTrailer.length() < 16) {
					mNameTrailer = "*" + mNameTrailer;
				}
				// Example: "AB-12" becomes eleven '*' followed by "AB-12", so "********" is
				// converted to the low value and "***AB-12" to the high value.
				long mLowByte = PrefStatic.convertTrailerNameToLong(mNameTrailer.substring(0, 8), 8);
				long mHighByte = PrefStatic.convertTrailerNameToLong(mNameTrailer.substring(8, 16), 8);

				byte[] command = protocol.setVehicleName(mLowByte, mHighByte);
				// On this path no connected-id query is queued after the command.
				CommandManager.get(getActivity()).addCommand(command);
			}
		}
	}
}
