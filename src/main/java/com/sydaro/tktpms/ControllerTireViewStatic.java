/*
 * Holds the two TextViews of one legend tile and, in VIEW_CLICK mode, fills them with the pressure
 * and temperature unit strings from PrefStatic. The views are static fields, so every instance
 * shares them and the last addTireView call on any instance wins. addTireView must come before
 * updateView and setTextSize.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.sydaro.tktpms.IncludeFile.AXLES_MODE;

public class ControllerTireViewStatic {

	Context mContext;
	private IncludeFile.AXLES_MODE mMode;
	private static TextView tvTop;
	private static TextView tvBottom;

	public ControllerTireViewStatic(Context context, AXLES_MODE mode) {
		mContext = context;
		mMode =  mode;
	}

	public void addTireView(LayoutSquare layout) {
		tvTop = (TextView) layout.getChildAt(0);
		tvBottom = (TextView) layout.getChildAt(1);
	}

	public void updateView() {
		switch (mMode) {
		case VIEW_CLICK:
			tvTop.setText(PrefStatic.getPressureDimString(mContext));
			tvBottom.setText(PrefStatic.getTemperatureDimString(mContext));
			break;
		default:
			break;
		}	
	}
	
	public void setTextSize(int largeSize, int smallSize) {
		tvTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeSize);
		tvBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
	}

}
