/*
 * Drives a set of tire tiles, each a LayoutSquare whose child 0 is a large TextView and child 1 a
 * small one, and keeps parallel lists indexed in the order the tiles are added. A click is handled
 * according to AXLES_MODE: it selects one tire, toggles a pair of tires, or asks the callbacks to
 * open a tire. Selections are stored through PrefStatic and reported to
 * FragmentTiresScheme.Callbacks. A background thread posts to a Handler every 500 ms, so
 * changeImage flips a flag and, in VIEW_CLICK mode, Alarm tires' text alternates red and white.
 * Pressure, temperature and status setters address tiles by the same index, and the inspection
 * methods repaint tile backgrounds as ok or warning.
 */
package com.sydaro.tktpms;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydaro.tktpms.IncludeFile.AXLES_MODE;
import com.sydaro.tktpms.IncludeFile.TireStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ControllerTireView {
	FragmentTiresScheme.Callbacks mCallbacks;
	Context mContext;
	
	/**
	 * Created in the constructor with no Looper argument, so it is bound to the constructing
	 * thread's Looper and every blink tick runs changeImage on that thread.
	 */
	private Handler h;
	private ShowImageThread showImageThread;
	
	/**
	 * These four lists grow together in addTireView and shrink together in clear, so index i in
	 * each one refers to the same tile.
	 */
	ArrayList<TextView> tvLargeValue;
	ArrayList<TextView> tvSmallValue;
	ArrayList<TireStatus> mTireStatus;
	ArrayList<LayoutSquare> llBackgroundImages;
	/**
	 * Flipped on every blink tick; only the Alarm color reads it.
	 */
	private boolean alertPinPongColor = false;	// false:white true:red
	
	private IncludeFile.AXLES_MODE mMode;
	private int  viewMode = 0;	// 0:pressure and temperature 1:pressure 2:temperature
		
	/**
	 * Index of the single selected tile. In VIEW_CLICK it is the clicked tile passed to
	 * onOpenTire, and the inspection markers never repaint this tile.
	 */
	private int mTirePosition;
	/**
	 * The two selection slots of ONLY_TIRE_CLICK_DOUBLE mode; each holds a tile index, or -1 when
	 * the slot is empty.
	 */
	private int mTirePositionPrev1;
	private int mTirePositionPrev2;
	
	boolean truckSource = true;		// true = truck, false = trailer
	/**
	 * Records which slot the last toggle touched; when both slots are full and a third tile is
	 * clicked, this picks the slot that gets overwritten.
	 */
	boolean lastTire1 = true;
	
	public ControllerTireView(Context context, AXLES_MODE mode, FragmentTiresScheme.Callbacks callbacks, int position, boolean isTruck) {
		mContext = context;
		mMode = mode;
		mTirePosition = position;
		mCallbacks = callbacks;
		tvLargeValue = new ArrayList<TextView>();
		tvSmallValue = new ArrayList<TextView>();
		mTireStatus = new ArrayList<TireStatus>();
		llBackgroundImages = new ArrayList<LayoutSquare>();
		
		// The thread starts at once and keeps posting until stopBlink is called. The no-argument
		// Handler constructor throws if the current thread has no Looper, so the controller must
		// be built on a Looper thread such as the UI thread.
		h = new Handler();
		showImageThread = new ShowImageThread(h);
		showImageThread.start();
		
		truckSource = isTruck;
		
		// The constructor and clear both start the pair as tiles 0 and 1 and persist them. With
		// lastTire1 false, a third tile clicked first replaces slot 2.
		mTirePositionPrev1 = 0;
		mTirePositionPrev2 = 1;
		PrefStatic.setCurrentTire(mContext, mTirePositionPrev1);
		PrefStatic.setSecondTire(mContext, mTirePositionPrev2);
		
		lastTire1 = false;
	}
	
	public int getPosition() {
		return mTirePosition;
	}
	
	public void addTireView(LayoutSquare squareLayout) {
		llBackgroundImages.add(squareLayout);
		// Child order matters: 0 is taken as the large value and 1 as the small one, and the small
		// view is set up for the current viewMode straight away.
		tvLargeValue.add((TextView)squareLayout.getChildAt(0));
		tvSmallValue.add((TextView)squareLayout.getChildAt(1));
		mTireStatus.add(TireStatus.Normal);
		setDataViewTV((TextView)squareLayout.getChildAt(1));
		
		if(mMode == AXLES_MODE.ONLY_TIRE_CLICK_VERT || mMode == AXLES_MODE.ONLY_TIRE_CLICK
				|| mMode == AXLES_MODE.ONLY_TIRE_VIEW || mMode == AXLES_MODE.ONLY_TIRE_CLICK_DOUBLE) {
			// In the ONLY_TIRE modes a tile shows only its background, so both value views are
			// hidden.
			squareLayout.getChildAt(0).setVisibility(View.INVISIBLE);
			squareLayout.getChildAt(1).setVisibility(View.INVISIBLE);
		}
		
		squareLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The clicked view's position in llBackgroundImages is its tire index. It becomes
				// mTirePosition even in modes that then ignore it.
				mTirePosition = llBackgroundImages.indexOf(v);
				LinearLayout llTemp = (LinearLayout)v;

				switch(mMode){				
				case INSPECTION:
				case ONLY_TIRE_CLICK:
				case ONLY_TIRE_CLICK_VERT:
					// Every tile is reset to the unselected background before the new one is
					// marked, so at most one tile looks selected.
					updateTiresImage();
					updateSelectedView(mTirePosition, llTemp);
					PrefStatic.setCurrentTire(mContext, mTirePosition);
					mCallbacks.onDiagramUpdated(mTirePosition);
					break;
					
				case ONLY_TIRE_CLICK_DOUBLE:
					updateTiresImage();
					
					// Toggle rules: an empty slot takes the clicked tile unless the other slot
					// already holds it; clicking a selected tile empties its slot; otherwise the
					// slot named by lastTire1 is overwritten. Example, starting from 0 and 1 with
					// lastTire1 false: click 0 empties slot 1 and sets lastTire1; click 2 puts 2
					// in slot 1; click 5 replaces slot 1 again, giving 5 and 1.
					if(mTirePositionPrev1 == -1 && mTirePositionPrev2 != mTirePosition) {
						mTirePositionPrev1 = mTirePosition;
						lastTire1 = true;
					} else if(mTirePositionPrev2 == -1 && mTirePositionPrev1 != mTirePosition) {
						mTirePositionPrev2 = mTirePosition;
						lastTire1 = false;
					} else if(mTirePositionPrev1 == mTirePosition) {
						mTirePositionPrev1 = -1;
						lastTire1 = true;
					} else if(mTirePositionPrev2 == mTirePosition) {
						mTirePositionPrev2 = -1;
						lastTire1 = false;
					} else if(lastTire1)
						mTirePositionPrev1 = mTirePosition;
					else
						mTirePositionPrev2 = mTirePosition;
		
					if(mTirePositionPrev1 != -1) {
						LinearLayout ll = llBackgroundImages.get(mTirePositionPrev1);
						updateSelectedView(mTirePositionPrev1, ll);
					}
					
					if(mTirePositionPrev2 != -1) {
						LinearLayout ll = llBackgroundImages.get(mTirePositionPrev2);
						updateSelectedView(mTirePositionPrev2, ll);
					}
					
					// Both slots are reported, including -1 for an empty one.
					mCallbacks.onDiagramUpdated2(mTirePositionPrev1, mTirePositionPrev2);
					
					break;
				case VIEW_CLICK:
					mCallbacks.onOpenTire(mTirePosition);
					break;
				case ONLY_TIRE_VIEW:
				default:
					break;					
				}
			}
		});
		
		// Mark selected tire once all tires are added
		if(truckSource) {
			// The selection is drawn only when the tile count reaches the tire count from Truck
			// (or from Trailer below), which happens on the last addTireView call. Before that,
			// the tile at mTirePosition or at a slot index may not be in the list yet. The trailer
			// branch does not include INSPECTION.
			if( (mMode == AXLES_MODE.INSPECTION || mMode == AXLES_MODE.ONLY_TIRE_CLICK_VERT || mMode == AXLES_MODE.ONLY_TIRE_CLICK)
					&& Truck.get(mContext).getTires().size() == llBackgroundImages.size()) {
				// mTirePosition comes from the constructor and must be below the tile count, or
				// get throws IndexOutOfBoundsException.
				LinearLayout ll = llBackgroundImages.get(mTirePosition);
				updateTiresImage();
				updateSelectedView(mTirePosition, ll);
			} else if(mMode == AXLES_MODE.ONLY_TIRE_CLICK_DOUBLE && Truck.get(mContext).getTires().size() == llBackgroundImages.size()) {
				updateTiresImage();
				
				if(mTirePositionPrev1 != -1) {
					LinearLayout ll = llBackgroundImages.get(mTirePositionPrev1);
					updateSelectedView(mTirePositionPrev1, ll);
				}
				
				if(mTirePositionPrev2 != -1) {
					LinearLayout ll = llBackgroundImages.get(mTirePositionPrev2);
					updateSelectedView(mTirePositionPrev2, ll);
				}
			}
		} else { // TRAILER source
			if( (mMode == AXLES_MODE.ONLY_TIRE_CLICK_VERT || mMode == AXLES_MODE.ONLY_TIRE_CLICK)
					&& Trailer.get(mContext).getTires().size() == llBackgroundImages.size()) {
				LinearLayout ll = llBackgroundImages.get(mTirePosition);
				updateTiresImage();
				updateSelectedView(mTirePosition, ll);
			} else if(mMode == AXLES_MODE.ONLY_TIRE_CLICK_DOUBLE && Trailer.get(mContext).getTires().size() == llBackgroundImages.size()) {
				updateTiresImage();
				
				if(mTirePositionPrev1 != -1) {
					LinearLayout ll = llBackgroundImages.get(mTirePositionPrev1);
					updateSelectedView(mTirePositionPrev1, ll);
				}
				
				if(mTirePositionPrev2 != -1) {
					LinearLayout ll = llBackgroundImages.get(mTirePositionPrev2);
					updateSelectedView(mTirePositionPrev2, ll);
				}
			}
		}
	}
	
	/**
	 * Resets the lists and the pair selection as the constructor does, but leaves mTirePosition,
	 * lastTire1, viewMode and the blink thread unchanged.
	 */
	public void clear() {
		llBackgroundImages.clear();
		tvLargeValue.clear();
		tvSmallValue.clear();
		mTireStatus.clear();
		
		mTirePositionPrev1 = 0;
		mTirePositionPrev2 = 1;
		PrefStatic.setCurrentTire(mContext, mTirePositionPrev1);
		PrefStatic.setSecondTire(mContext, mTirePositionPrev2);
	}
	
	public int size() {
		return llBackgroundImages.size();
	}
	
	/**
	 * Only VIEW_CLICK and INSPECTION show pressure, and only in the large view for viewMode 0 or
	 * 1. In mode 2 the large view belongs to temperature, so the pressure value is dropped.
	 */
	public void setPressure(int index, String value) {
		switch(mMode){		
		case VIEW_CLICK:
		case INSPECTION:
			if(this.viewMode == 0) {
				tvLargeValue.get(index).setText(value);			
			} else if(this.viewMode == 1) {
				tvLargeValue.get(index).setText(value);
			} else if(this.viewMode == 2) {
			} else {

			}
			break;

		case ONLY_TIRE_VIEW:
		case ONLY_TIRE_CLICK_DOUBLE:
		case ONLY_TIRE_CLICK:
		case ONLY_TIRE_CLICK_VERT:			
		default:
			break;			
		}
	}
	
	/**
	 * Recolors this tile at once instead of waiting up to 500 ms for the next blink tick; index
	 * must already exist in the lists.
	 */
	public void setStatus(int index, TireStatus status) {
		mTireStatus.set(index, status);
		setTextColor(index);
	}
	
	/**
	 * Only VIEW_CLICK shows temperature: in mode 0 it goes to the small view, in mode 2 to the
	 * large view, and in mode 1 it is dropped.
	 */
	public void setTemperature(int index, String value) {
		switch(mMode){			
		case VIEW_CLICK:
			if(this.viewMode == 0) {
				tvSmallValue.get(index).setText(value);
			} else if(this.viewMode == 1) {				
			} else if(this.viewMode == 2) {
				tvLargeValue.get(index).setText(value);				
			}
			break;
			
		case INSPECTION:
		case ONLY_TIRE_VIEW:
		case ONLY_TIRE_CLICK_VERT:
		case ONLY_TIRE_CLICK_DOUBLE:
		case ONLY_TIRE_CLICK:
		default:
			break;			
		}
	}

	/**
	 * Applies only to tiles already added; tiles added later pick up viewMode in addTireView.
	 */
	public void setDataView(int mode) {
		viewMode = mode;	
		for(TextView tv : tvSmallValue)
			setDataViewTV(tv);
	}
	
	/**
	 * In modes 1 and 2 the small view becomes a unit label from PrefStatic. Mode 0 only makes it
	 * visible and leaves its text to setTemperature.
	 */
	private void setDataViewTV(TextView tv) {
		if(viewMode == 0) {
			tv.setVisibility(View.VISIBLE);
		} else if(viewMode == 1) {
			tv.setText(PrefStatic.getPressureDimString(mContext));
		} else if(viewMode == 2) {
			tv.setText(PrefStatic.getTemperatureDimString(mContext));
		}
	}
	
	public void updateTiresImage() {
		for(int i = 0; i < this.size(); i++) {
			setBackgroundImage(llBackgroundImages.get(i), R.drawable.tire_view_click); // clear all marks.
		}		
	}
	
	/*
	 *  Mark tire that has been selected
	 */
	private void updateSelectedView(int position, LinearLayout ll) {
		// -1 marks an empty double-mode slot, which is left unselected.
		if(position != -1) {
			setBackgroundImage(ll, R.drawable.tire_view_click_selected);
		}
	}
	
	private void setBackgroundImage(LinearLayout ll, int resId) {
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable, and
		// the newer call sits in a separate @TargetApi(16) method.
		if (android.os.Build.VERSION.SDK_INT < 16) {
			ll.setBackgroundDrawable(mContext.getResources().getDrawable(resId));
		} else {			
			setBackgr(ll, resId);
		}
	}	
	
	@TargetApi(16)
	private void setBackgr(LinearLayout ll, int resId) {
		ll.setBackground(mContext.getResources().getDrawable(resId));		
	}

	// color alter
    private class ShowImageThread extends Thread
    {
    	/**
    	 * Written by stopLeakBlink on the caller's thread and read by the loop; volatile makes the
    	 * stop visible without locking.
    	 */
    	private volatile boolean show;
    	private Handler h;
    	public ShowImageThread(Handler h) {
    		show = true;
    		this.h = h;
    	}
        
    	@Override
        public void run() {
            // After stopLeakBlink, the loop ends only once its current sleep and post finish, so
            // one more changeImage can still run. An interrupt also ends the loop.
            try {
                while (show) {
                	TimeUnit.MILLISECONDS.sleep(500);
                    h.post(updateLeakColor);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        public void stopLeakBlink() {
        	show = false;
        }
    }
    
    /**
     * Runs on the Handler's thread, so the TextViews are changed there and not on the sleeping
     * thread.
     */
    Runnable updateLeakColor = new Runnable() {
    	@Override
    	public void run() {
    		changeImage();
    	}
    };
    
    
    enum InspectionTireState {
    	TIRE_OK, 
    	TIRE_WARNING 
    }
    
	/**
	 * Sizes are in pixels and apply only to tiles already added.
	 */
	public void setTextSize(int largeSize, int smallSize) {
		for(TextView tv : tvLargeValue)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeSize);
		
		for(TextView tv : tvSmallValue)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
	}
	
	public void stopBlink() {
		showImageThread.stopLeakBlink();
	}
	
	
	
	/**
	 * Each tick flips the flag and recolors every tile. Only the Alarm color depends on the flag,
	 * so only alarm tiles blink, and setTextColor does nothing outside VIEW_CLICK.
	 */
	public void changeImage() {
		alertPinPongColor = !alertPinPongColor;
		for(int i = 0; i < mTireStatus.size(); i++)
			setTextColor(i);
	}
	
	private void setTextColor(int index) {
		
		if(mMode == AXLES_MODE.VIEW_CLICK) {
			tvLargeValue.get(index).setTextColor(getColor(index));
			tvSmallValue.get(index).setTextColor(getColor(index));
		}
	}
	
	/**
	 * Example: an Alarm tile is red when the flag is true and white when it is false. Normal and
	 * any other status get lime rgb(187, 255, 0), and NoData gets gray.
	 */
	private int getColor(int index) {
		int color ;
		switch(mTireStatus.get(index)){
		case Alarm:
			color = (alertPinPongColor) ? Color.RED : Color.WHITE;
			break;
		case Normal:
			color = Color.rgb(187, 255, 0);
			break;
		case NoData:
			color = Color.GRAY;
			break;			
		default:
			color = Color.rgb(187, 255, 0);
			break;
		}
		
		return color;		
	}
	
	// For inspection
	void markTiresOk(List<Integer> problemTires) {
		// Each entry is a tile index; the tile at mTirePosition keeps whatever background it
		// already has.
		for(int tire = 0; tire < problemTires.size(); tire++) {
			if(problemTires.get(tire) >= size()) { // avoid error, when we got pressure from different number of tires 
			} else {
				if(problemTires.get(tire) == mTirePosition) {
					// don't mark current tire
				} else
					setBackgroundImage(llBackgroundImages.get(problemTires.get(tire)), R.drawable.tire_view_ok);
			}
		}
	}
	
	/**
	 * Follows the same rules as the list form of markTiresOk, but draws the warning background.
	 */
	void markTiresWarning(List<Integer> problemTires) {
		for(int tire = 0; tire < problemTires.size(); tire++) {
			if(problemTires.get(tire) >= size()) {  //avoid error, when we got pressure from different number of tires
			} else {
				if(problemTires.get(tire) == mTirePosition) {
					// don't mark current tire
				} else
					setBackgroundImage(llBackgroundImages.get(problemTires.get(tire)), R.drawable.tire_view_warning);
			}
		}
	}	
	
	/**
	 * Paints every tile except mTirePosition as ok, overwriting any selection marks on them.
	 */
	void markTiresOk() {
		for(int i = 0; i < size(); i++) {
			if(i != mTirePosition) {
				setBackgroundImage(llBackgroundImages.get(i), R.drawable.tire_view_ok);
			}
		}
	}
	
	/**
	 * Works like markTiresOk() but uses the warning background.
	 */
	void markTiresWarning() {
		for(int i = 0; i < size(); i++) {
			if(i != mTirePosition) {
				setBackgroundImage(llBackgroundImages.get(i), R.drawable.tire_view_warning);
			}
		}
	}
	
}
