/*
 * Builds a stack of axle rows of tire cells inside a LayoutSizeInfo container, then sizes them
 * once measured. addAxle inflates a row layout chosen by axle type, orientation and mode, appends
 * it, and registers the row's tire cells with ControllerTireView; the first Single axle gets a cab
 * layout. isDifference compares the remembered axle types with a list to tell whether the rows
 * need rebuilding, and clearLayout empties the container, the counter and the types. updateAxles
 * reads the Measerer shared with the container to compute one LayoutParams for every row, and sets
 * the tire text sizes from it.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ControllerLinearLayout  {

	private LayoutSizeInfo mLinearLayout;
	private List<Integer> bTiresChildId;
	private ControllerTireView mControllerTireView;
	private ArrayList<TruckAxle.AxleType> axlesTypes;
	/**
	 * Counts rows added since the last clearLayout; while it is zero, the next Single axle uses
	 * the cab layout.
	 */
	private int axleNum = 0;
	private boolean mHorizontal;
	private boolean mLandscape;
	private Measerer mMeaserer;
	private IncludeFile.AXLES_MODE mMode;
	Context mContext;
	boolean isTruck = false;

	public ControllerLinearLayout(Context context,
								  LayoutSizeInfo linearLayout,
								  ControllerTireView controllerTireView,
								  boolean horizontal,
								  boolean landscape,
								  IncludeFile.AXLES_MODE mode) {
		mContext = context;
		mLinearLayout = linearLayout;
		axlesTypes = new ArrayList<TruckAxle.AxleType>();
		bTiresChildId = new ArrayList<Integer>();
		this.mControllerTireView = controllerTireView;
		mHorizontal = horizontal;
		mLandscape = landscape;
		mMode = mode;
		mMeaserer = new Measerer();
		mLinearLayout.setMeasere(mMeaserer);
	}

	/**
	 * True when the counts differ or any index holds a different type; for example, [Single,
	 * Double] against [Single, Single] gives true.
	 */
	public boolean isDifference(ArrayList<TruckAxle> axles) {
		if (axlesTypes.size() != axles.size()) return true;
		for (int i = 0; i < axlesTypes.size(); i++) {
			if (axlesTypes.get(i) != axles.get(i).getAxleType()) return true;
		}
		return false;
	}

	public void setVisible(int status) {
		mLinearLayout.setVisibility(status);
	}

	public void addAxle(TruckAxle.AxleType type) {
		// Reused on each call; it holds the child indexes of the tire cells in the row being
		// added.
		bTiresChildId.clear();
		LinearLayout axleRow = null;
		int idAxle = -1;
		axlesTypes.add(type);
		switch (type) {
			case Single:

				if (axleNum > 0) {
					if (mHorizontal) {
						idAxle = R.layout.plite_row_single_h;
					} else idAxle = R.layout.plite_row_single_v;
				} else idAxle = mHorizontal ? R.layout.plite_row_cab_h : R.layout.plite_row_cab_v;

				// A single row's tires are its children 0 and 4, while a double row's are 0, 1, 3
				// and 4.
				bTiresChildId.add(0);
				bTiresChildId.add(4);
				break;
			case Double:
				idAxle = R.layout.plite_row_double_v;
				if (mMode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK) {
					idAxle = R.layout.plite_row_double_v_click;
				}else if (mHorizontal)
					idAxle = R.layout.plite_row_double_h;

				bTiresChildId.add(0);
				bTiresChildId.add(1);
				bTiresChildId.add(3);
				bTiresChildId.add(4);
				break;
			// Other axle types get a row inflated but no tire indexes, so no tire views are
			// registered for that row.
			default:
				idAxle = R.layout.plite_row_double_v;
				if (mHorizontal)
					idAxle = R.layout.plite_row_double_h;
				break;
		}
		if (idAxle != -1) {
			axleRow = (LinearLayout) LayoutInflater.from(mContext).inflate(idAxle, null);
			// Every child of the inflated row must be a LayoutSquare, or this cast throws.
			if (mMode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_VERT) {
				for (int g = 0; g < axleRow.getChildCount(); g++) {
					((LayoutSquare) axleRow.getChildAt(g)).disableSquare();
				}
			}
			mLinearLayout.addView(axleRow);
			// Horizontal rows register tire cells in reverse index order (Double gives 4, 3, 1,
			// 0); vertical rows register them in ascending order.
			if (mHorizontal) for (int j = bTiresChildId.size() - 1; j >= 0; j--) {
				mControllerTireView.addTireView((LayoutSquare) axleRow.getChildAt(bTiresChildId.get(j)));
			}
			else {
				for (int k : bTiresChildId) {
					mControllerTireView.addTireView((LayoutSquare) axleRow.getChildAt(k));
				}
			}
		}
		axleNum++;
	}

	public void clearLayout() {
		mLinearLayout.removeAllViews();
		axleNum = 0;
		axlesTypes.clear();
	}

	public void updateAxles() {
		// Posting defers the sizing to the container's UI thread instead of running it during this
		// call.
		mLinearLayout.post(new Runnable() {

			@Override
			public void run() {
				if (mLinearLayout.getChildCount() > 0) {
					int minSize = Math.min(mMeaserer.getWidth(), mMeaserer.getHeight());
					int maxSize = Math.max(mMeaserer.getWidth(), mMeaserer.getHeight());
					// Taken before INSPECTION shrinks maxSize, which then no longer equals the height.
					boolean heightIsMax = maxSize == mMeaserer.getHeight();

					if(mMode == IncludeFile.AXLES_MODE.INSPECTION){
						// Compound assignment on an int truncates: 1100 becomes 1000.
						maxSize /=1.1;
					}

					LinearLayout.LayoutParams axleParams = (LinearLayout.LayoutParams) mLinearLayout
							.getChildAt(0).getLayoutParams();

					// 6/25 is the row's aspect ratio: a 500 short side gives min1 = 120.
					int min1 = (minSize * 6) / 25;
					int max1 = (maxSize * 6) / 25;
					int rowCount = mLinearLayout.getChildCount();

					boolean vertical = mMode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK_VERT;

					// Vertical mode splits the longer side evenly between rows: width 500, height
					// 1000 and 4 rows give 500×250.
					if (vertical && heightIsMax) {
						axleParams.width = minSize;
						axleParams.height = maxSize / rowCount;
					} else if (vertical && minSize == mMeaserer.getHeight()) {
						axleParams.width = maxSize;
						axleParams.height = minSize / rowCount;

					} else if (mHorizontal && mMode != IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK) {
						// The four checks are separate ifs, so when several match, the last one
						// wins, and exact equality leaves the inflated size. Example with width
						// 500, height 1000 and 3 rows: max1 = 240 and 720 > 500, so width = 166
						// and height = (166/6)*25 = 675.
						if ((max1 * rowCount) > minSize && heightIsMax) {
							axleParams.width = minSize / rowCount;
							axleParams.height = (axleParams.width / 6) * 25;
						}
						if ((max1 * rowCount) < minSize && heightIsMax) {
							axleParams.height = maxSize;
							axleParams.width = (maxSize / 25) * 6;
						}
						if ((min1 * rowCount) < maxSize && minSize == mMeaserer.getHeight()) {
							axleParams.height = minSize;
							axleParams.width = (minSize / 25) * 6;
						}
						if ((min1 * rowCount) > maxSize && minSize == mMeaserer.getHeight()) {
							axleParams.width = maxSize / rowCount;
							axleParams.height = (axleParams.width / 6) * 25;

						}
					} else if (!mHorizontal) {
						// Example with width 500, height 1000 and 3 rows: min1 = 120 and 360 <
						// 1000, so width = 500 and height = (500/25)*6 = 120.
						if ((min1 * rowCount) < maxSize && heightIsMax) {
							axleParams.width = minSize;
							axleParams.height = (minSize / 25) * 6;
						}
						if ((min1 * rowCount) > maxSize && heightIsMax) {
							axleParams.height = maxSize / rowCount;
							axleParams.width = (axleParams.height / 6) * 25;
						}
						if ((max1 * rowCount) < minSize && minSize == mMeaserer.getHeight()) {
							axleParams.width = maxSize;
							axleParams.height = (maxSize / 25) * 6;
						}
						if ((max1 * rowCount) > minSize && minSize == mMeaserer.getHeight()) {
							axleParams.height = minSize / rowCount - 10;
							axleParams.width = minSize;
						}
					}
					// Text scale depends on the pressure unit: 0.5 by default, 0.55 for BAR and
					// 0.35 for KG.
					double sizeFactor = 0.5;
					switch (IncludeFile.PRESSURE_DIMENSIONS.fromInteger(PrefStatic.getPressureDim(mContext))) {
						case BAR:
							sizeFactor = 0.55;
							break;
						case KG:
							sizeFactor = 0.35;
							break;
						default:
							break;
					}

					// Every row shares the one params object and ends up the same size. Text size
					// comes from the smaller side minus 5: a 500×120 row gives 115, so 57 and 28
					// at factor 0.5.
					for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
						// Only ONLY_TIRE_CLICK mode adds 2-pixel top and bottom margins.
						if(mMode == IncludeFile.AXLES_MODE.ONLY_TIRE_CLICK) axleParams.setMargins(0, 2, 0, 2);
						mLinearLayout.getChildAt(i).setLayoutParams(axleParams);
						int size = Math.min(axleParams.width, axleParams.height);
						size -= 5;
						mControllerTireView.setTextSize((int) (sizeFactor * size), (int) (size * 0.25));
					}
					mLinearLayout.getChildAt(0).setLayoutParams(axleParams);
				}
			}
		});
	}
}
