/*
 * Builds the tire-pressure display for a truck and up to three trailers as nested LinearLayouts,
 * with one square wheel cell per tire slot, and later changes the text, colour and blinking of
 * those cells. The constructor inflates the root layout, and initTireWidget puts a wheel_formula
 * container into it. setScreenWidth and setScreenHeight must supply the available size before
 * addToWidget sizes the cells, groups axles per vehicle and appends each drawn cell to its owner
 * STruck's wheel layout list. The pressure, temperature, alarm and enable setters then find cells
 * by index in that list, so the indices follow the order in which addToWidget registered them.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;

public class STireWidget extends LinearLayout {

    /**
     * Wheel slots per axle, reset on every addToWidget call: 2 for the 2x2 formula and 4
     * otherwise, which leaves room for dual wheels on both sides.
     */
    private static int WHEEL_COUNT = 4;
    /**
     * Used both as a dp amount in the size formulas and as a raw pixel size for the separator
     * drawn between wheel slots 1 and 2.
     */
    private int SEPARATOR_VERTICAL = 20;
    private int SEPARATOR_HORIZONTAL = 0;
    private int PARENT_LAYOUT_MARGIN_ALL = 2;
    private int WHEEL_LAYOUT_MARGIN_ALL = 2;
    private boolean formula_2x2 = false;// train has only 2 axles and none of them has dual wheels
    /**
     * Chooses between the enabled and disabled text colours whenever a tire is not in alarm; set
     * through setEnable.
     */
    private boolean widgetEnable = false;
    /**
     * Scroll mode picks the scrolling container layout and sizes cells from the width alone; it is
     * ignored for the 2x2 formula and in vertical mode.
     */
    private boolean ENABLE_SCROLL = false;

    private Context mContext;
    private View mTireWidget;
    private TextView mTrailer1Number;
    private TextView mTrailer2Number;
    private TextView mTrailer3Number;
    /**
     * Offsets in dp that are later converted to pixels; addToWidget recomputes them on each build
     * from margins, separators, wheel count and axle count.
     */
    private int offset_width;
    private int offset_height;
    /**
     * Flat list of all axles in drawing order (truck, then trailers 1 to 3), rebuilt on each
     * addToWidget call.
     */
    private ArrayList<STruckAxle> mSTruckAxleList;
    private LayoutInflater layoutInflater;
    private LinearLayout wheel_formula;

    public STireWidget(Context context) {
        super(context);
        mContext = context;
        setWillNotDraw(true);
        mSTruckAxleList = new ArrayList<STruckAxle>();
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent only for layout params with attachToRoot false means the inflated
        // root is not added to this view; callers get it through getTireWidget.
        mTireWidget = layoutInflater.inflate(R.layout.tire_widget, this, false);
        initTireWidget();
    }

    public void setScreenWidth(int width) {
        mScreenWidth = width;
    }

    public void setScreenHeight(int height) {
        mScreenHeight = height;
    }

    /**
     * Changing scroll mode swaps the container, so the new wheel_formula holds no axles until
     * addToWidget runs again.
     */
    public void setEnableScroll(boolean enable, STrailerTrain sTrailerTrain) {
        ENABLE_SCROLL = enable;
        formula_2x2 = sTrailerTrain.isFormula_2x2();
        initTireWidget();
    }

    private int mScreenWidth;
    private int mScreenHeight;
    private int mWheelItemSize;


    /**
     * Replaces whatever is inside tire_widget with a fresh formula container and looks
     * wheel_formula up again. Later addToWidget calls draw into that new container, so this must
     * run before them.
     */
    public void initTireWidget() {
        View wheel_formulas;
        if (ENABLE_SCROLL & !formula_2x2) {
            wheel_formulas = layoutInflater.inflate(R.layout.wheel_formula, this, false);
        } else {
            wheel_formulas = layoutInflater.inflate(R.layout.wheel_formula_no_scroll, this, false);
        }
        LinearLayout tire_widget = mTireWidget.findViewById(R.id.tire_widget);
        tire_widget.removeAllViews();
        tire_widget.addView(wheel_formulas);
        wheel_formula = mTireWidget.findViewById(R.id.wheel_formula);
    }

    /**
     * Draws the whole train into wheel_formula. All axles are collected, each STruck's wheel
     * layout list is emptied, and cell size is derived from the screen size minus margins and
     * separators. Each axle becomes a row or column of WHEEL_COUNT cells, and axles are grouped
     * per vehicle so a trailer's number label sits with its axles. The caller must clear
     * wheel_formula first, because views are only appended.
     */
    public void addToWidget(STrailerTrain sTrailerTrain) {

        boolean isVerticalMode = PrefStatic.isVerticalMode(getContext());


        // Both this list and the wheel layout lists are emptied first, because the loops below
        // only append and a rebuild would otherwise double every wheel.
        mSTruckAxleList.clear();
        formula_2x2 = sTrailerTrain.isFormula_2x2();
        clearWheelLayoutList(sTrailerTrain);
        // One 20 dp gap is counted for each trailer that has axles; with two trailers attached the
        // value is 40.
        SEPARATOR_HORIZONTAL = 0;
        boolean landscape = mScreenWidth > mScreenHeight;
        int axles = sTrailerTrain.getAxleCount();
        // With no axles the method stops before drawing, and the wheel layout lists stay empty, so
        // the tire setters leave everything unchanged.
        if (axles == 0) return;


        mWheelItemSize = 0;
        if (sTrailerTrain.getTruck() != null) {
            for (STruckAxle sTruckAxle : sTrailerTrain.getTruck().getAxleList()) {
                mSTruckAxleList.add(sTruckAxle);
            }
        }

        if (sTrailerTrain.getTrailer1().getAxleList().size() != 0) {
            for (STruckAxle sTruckAxle : sTrailerTrain.getTrailer1().getAxleList()) {
                mSTruckAxleList.add(sTruckAxle);
            }
            SEPARATOR_HORIZONTAL += 20;
        }
        if (sTrailerTrain.getTrailer2().getAxleList().size() != 0) {
            for (STruckAxle sTruckAxle : sTrailerTrain.getTrailer2().getAxleList()) {
                mSTruckAxleList.add(sTruckAxle);
            }
            SEPARATOR_HORIZONTAL += 20;
        }
        if (sTrailerTrain.getTrailer3().getAxleList().size() != 0) {
            for (STruckAxle sTruckAxle : sTrailerTrain.getTrailer3().getAxleList()) {
                mSTruckAxleList.add(sTruckAxle);
            }
            SEPARATOR_HORIZONTAL += 20;
        }


        if (formula_2x2) {
            WHEEL_COUNT = 2;
        } else {
            WHEEL_COUNT = 4;
        }


        // Example for 4 slots and 3 axles with one trailer: offset_width = 20 + 2 + 2*4*2 = 38 dp
        // and offset_height = 2 + 2*3*2 + 20 = 34 dp.
        offset_width = SEPARATOR_VERTICAL + PARENT_LAYOUT_MARGIN_ALL + (WHEEL_LAYOUT_MARGIN_ALL * WHEEL_COUNT * 2);
        offset_height = PARENT_LAYOUT_MARGIN_ALL + (WHEEL_LAYOUT_MARGIN_ALL * axles * 2) + SEPARATOR_HORIZONTAL;


        // These locals hide the dp fields and hold the same offsets in pixels.
        int offset_height = convertDpToPixel(this.offset_height, getContext());
        int offset_width = convertDpToPixel(this.offset_width, getContext());

        // Example at densityDpi 320 (factor 2) on a 1080-pixel-wide area: the 38 dp width offset
        // becomes 76 px, so item_size_w = (1080 - 76) / 4 = 251.
        int item_size_h = (mScreenHeight - offset_height) / axles;
        int item_size_w = (mScreenWidth - offset_width) / WHEEL_COUNT;


        // In landscape, unless 2x2 or vertical mode, the drawing is rotated: axles run along the
        // width and wheel slots along the height, so the two sizes divide by WHEEL_COUNT and the
        // axle count the other way round.
        if (landscape && !formula_2x2 && !isVerticalMode) {
            wheel_formula.setOrientation(HORIZONTAL);
            item_size_h = mScreenHeight -
                    convertDpToPixel(
                            (PARENT_LAYOUT_MARGIN_ALL + (WHEEL_LAYOUT_MARGIN_ALL * WHEEL_COUNT * 2) + SEPARATOR_VERTICAL), getContext());
            item_size_h /= WHEEL_COUNT;
            item_size_w = mScreenWidth - (convertDpToPixel((SEPARATOR_VERTICAL * 3) + (PARENT_LAYOUT_MARGIN_ALL * axles * 2) + WHEEL_LAYOUT_MARGIN_ALL, getContext()));
            item_size_w /= axles;
        }


        // In scroll mode only the width bounds the cell, because the container can scroll along
        // the other axis. Otherwise the smaller of the two sizes keeps every square cell inside
        // the screen.
        if (ENABLE_SCROLL & !formula_2x2 && !isVerticalMode) {
            mWheelItemSize = item_size_w;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.gravity = Gravity.TOP;
            wheel_formula.setLayoutParams(layoutParams);
        } else {
            mWheelItemSize = Math.min(item_size_h, item_size_w);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            llp.gravity = Gravity.CENTER;
            wheel_formula.setLayoutParams(llp);
        }
        wheel_formula.setGravity(Gravity.CENTER);

        // The current vehicle group: a vertical column holding an optional number label above a
        // layout of that vehicle's axles.
        VerticalVehicleLayout verticalVehicleLayout = new VerticalVehicleLayout(mContext, landscape);
        LinearLayout trailerNumberLayout = (LinearLayout) layoutInflater.inflate(R.layout.truck_number, null);
        LinearLayout.inflate(mContext, R.layout.truck_number, null);


        // The first group's label is set to a blank string so it takes up a line like the trailer
        // labels below it.
        TextView trailerTextSeparator = trailerNumberLayout.findViewById(R.id.truckTextSeparator);
        trailerTextSeparator.setText(" ");


        // The portrait test below uses width < height, while landscape uses width > height, so a
        // square area falls into one of the landscape branches.
        for (int j = 0; j < mSTruckAxleList.size(); j++) {

            STruckAxle sTruckAxle = mSTruckAxleList.get(j);

            LinearLayout vehicleAxleLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams vehicleAxleLayoutLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );


            //check orientation of device
            if (mScreenWidth < mScreenHeight) {//portrait
                vehicleAxleLayout.setOrientation(HORIZONTAL);
                vehicleAxleLayoutLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );

                // For 2x2 in portrait the two axles get weight 1 each and opposite gravity, which
                // pins the first axle to the top and the second to the bottom.
                if (formula_2x2 & j == 0) {
                    vehicleAxleLayoutLP.gravity = Gravity.TOP | Gravity.CENTER;
                    vehicleAxleLayoutLP.weight = 1;
                    vehicleAxleLayout.setGravity(Gravity.TOP);
                }
                else if (formula_2x2 & j == 1) {
                    vehicleAxleLayoutLP.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    vehicleAxleLayoutLP.weight = 1;
                    vehicleAxleLayout.setGravity(Gravity.BOTTOM);
                }
            } else if (formula_2x2 & landscape) {//landscape

                vehicleAxleLayout.setOrientation(HORIZONTAL);
                vehicleAxleLayoutLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                wheel_formula.setOrientation(VERTICAL);

            } else {//landscape
                // In vertical mode the axle layout keeps LinearLayout's default horizontal
                // orientation.
                if (!isVerticalMode)
                vehicleAxleLayout.setOrientation(VERTICAL);


            }

            vehicleAxleLayout.setLayoutParams(vehicleAxleLayoutLP);

            // An axle that belongs to a trailer and is flagged to draw a separator starts a new
            // group. The current group is closed with its pending label and added to
            // wheel_formula, and a label for this trailer is created and kept in the matching
            // mTrailerN field so updateTrailersNumber can fill it.
            if (sTruckAxle.getTruck() != sTrailerTrain.getTruck() & sTruckAxle.isDrawSeparator()) {
                LinearLayout nextTrailerLayout = (LinearLayout) layoutInflater.inflate(R.layout.truck_number, null);
                LinearLayout.inflate(mContext, R.layout.truck_number, null);
                if (sTruckAxle.getTruck() == sTrailerTrain.getTrailer1()) {
                    mTrailer1Number = nextTrailerLayout.findViewById(R.id.truckTextSeparator);
                } else if (sTruckAxle.getTruck() == sTrailerTrain.getTrailer2()) {
                    mTrailer2Number = nextTrailerLayout.findViewById(R.id.truckTextSeparator);
                }
                else if (sTruckAxle.getTruck() == sTrailerTrain.getTrailer3()) {
                    mTrailer3Number = nextTrailerLayout.findViewById(R.id.truckTextSeparator);
                }

                updateTrailersNumber(sTrailerTrain);

                // In rotated landscape an empty cell of at least 80 px is appended after the
                // previous vehicle's axles, which spaces the vehicles apart along the width.
                if (landscape && !formula_2x2 && !isVerticalMode) {
                    LinearLayout trailerLayout = (LinearLayout) layoutInflater.inflate(R.layout.truck_number, null);
                    trailerLayout.setMinimumHeight(80);
                    trailerLayout.setMinimumWidth(80);
                    trailerTextSeparator = trailerLayout.findViewById(R.id.truckTextSeparator);
                    trailerTextSeparator.setText("");
                    verticalVehicleLayout.vehicleLayout.addView(trailerLayout);
                }
                // The label of the group being closed is added above its axles only when the
                // layout is not 2x2 and not in vertical mode.
                if  (!formula_2x2 && !isVerticalMode)
                    verticalVehicleLayout.verticalLayout.addView(trailerNumberLayout);
                verticalVehicleLayout.verticalLayout.addView(verticalVehicleLayout.vehicleLayout);
                wheel_formula.addView(verticalVehicleLayout.verticalLayout);
                // A fresh group receives this trailer's axles; the label created above becomes the
                // pending label for that group.
                verticalVehicleLayout = new VerticalVehicleLayout(mContext, landscape);
                // the number label of this trailer is added once its axles are drawn
                trailerNumberLayout = nextTrailerLayout;
            }

            //draw wheels and separator axles
            for (int i = 0; i < WHEEL_COUNT; i++) {

                //draw separator between inner wheels when the axle has four wheel slots
                if (i == 2) {
                    // Reached only when WHEEL_COUNT is 4, so the gap separates the left pair of
                    // slots (0, 1) from the right pair (2, 3).
                    LinearLayout separator_vertical = new LinearLayout(mContext);
                    LinearLayout.LayoutParams separator_ll = new LinearLayout.LayoutParams(
                            SEPARATOR_VERTICAL, LinearLayout.LayoutParams.MATCH_PARENT
                    );

                    // In rotated landscape the axle is a vertical column, so the gap becomes a
                    // horizontal bar with SEPARATOR_VERTICAL as its height.
                    if (landscape && !formula_2x2 && !isVerticalMode) {
                        separator_ll = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, SEPARATOR_VERTICAL
                        );
                    }

                    separator_vertical.setLayoutParams(
                            separator_ll
                    );

                    vehicleAxleLayout.addView(separator_vertical);
                }

                // Each cell is a fixed mWheelItemSize square with WHEEL_LAYOUT_MARGIN_ALL on every
                // side; the margin is given in raw pixels.
                LinearLayout wheel_layout = (LinearLayout) layoutInflater.inflate(R.layout.wheel_item, null);
                LinearLayout.inflate(mContext, R.layout.wheel_item, null);

                LinearLayout.LayoutParams wheel_item_layout = new LinearLayout.LayoutParams(
                        mWheelItemSize, mWheelItemSize
                );

                wheel_item_layout.setMargins(
                        WHEEL_LAYOUT_MARGIN_ALL, WHEEL_LAYOUT_MARGIN_ALL, WHEEL_LAYOUT_MARGIN_ALL, WHEEL_LAYOUT_MARGIN_ALL
                );

                wheel_layout.setLayoutParams(wheel_item_layout);

                // This decides which cells get tire indices. For a 2-wheel axle outside 2x2, the
                // inner slots 1 and 2 are skipped. Example: a truck whose first axle has 2 wheels
                // and second axle has 4 registers slots 0 and 3 as indices 0 and 1, then slots 0
                // to 3 of the second axle as 2 to 5.
                if (formula_2x2 || !(sTruckAxle.getWheelCount() == 2 & (i == 2 | i == 1))) {
                    sTruckAxle.getTruck().addWheelLayoutToList(wheel_layout);
                }

                // Inner slots of a single-wheel axle stay in the layout but are hidden, so every
                // axle keeps the same width and the wheels line up.
                if ((sTruckAxle.isDoubleWheel() == 0 & (i == 1 | i == 2)) & !formula_2x2) {
                    wheel_layout.setVisibility(View.INVISIBLE);
                }

                // In rotated landscape each cell is inserted at the front, so the slots appear in
                // reverse order (3, 2, 1, 0) along the axle column.
                if (landscape && !formula_2x2 && !isVerticalMode) {
                    vehicleAxleLayout.addView(wheel_layout,0);
                } else  {
                    vehicleAxleLayout.addView(wheel_layout);
                }

                // for formula 2x2 in landscape, fill the space between the left and the right wheel
                if (i == 0 & formula_2x2 & landscape) {
                    LinearLayout separator_linear = new LinearLayout(mContext);
                    // The spacer width is whatever is left after two cells and their margins.
                    // Example: 1080 - (2 + 300) * 2 = 476 px between the left and right wheel.
                    LinearLayout.LayoutParams separator_ll = new LinearLayout.LayoutParams(
                            mScreenWidth - ((WHEEL_LAYOUT_MARGIN_ALL + mWheelItemSize) * 2),
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    separator_linear.setLayoutParams(separator_ll);
                    vehicleAxleLayout.addView(separator_linear);
                }

            }
            verticalVehicleLayout.vehicleLayout.addView(vehicleAxleLayout);
        }

        // The last group's pending label is added only when preferences report a trailer
        // connected, so a truck alone gets no label row.
        if (!formula_2x2 && isTrailerConnected() && !isVerticalMode) {
            verticalVehicleLayout.verticalLayout.addView(trailerNumberLayout);
        }

        // The last group is never closed inside the loop, so it is added to the container here.
        verticalVehicleLayout.verticalLayout.addView(verticalVehicleLayout.vehicleLayout);
        wheel_formula.addView(verticalVehicleLayout.verticalLayout);

    }

    // check if any trailer is connected
    boolean isTrailerConnected() {
        // Reads the connection flags from preferences, not from the axle lists, so the result can
        // differ from whether a trailer has axles.
        return (PrefStatic.getTrailer1Connect(getContext()) ||
                PrefStatic.getTrailer2Connect(getContext()) || PrefStatic.getTrailer3Connect(getContext()));
    }

    /**
     * Builds an axle holder that wraps its content, laid out horizontally in landscape and
     * vertically otherwise.
     */
    private LinearLayout getNewVehicleLayout(boolean landscape) {
        LinearLayout llv = new LinearLayout(getContext());
        LinearLayout.LayoutParams llvLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llv.setLayoutParams(llvLP);
        llv.setOrientation(landscape ? HORIZONTAL : VERTICAL);
        return llv;
    }

    /**
     * Fades the view from transparent to opaque over 400 ms and reverses it indefinitely, which
     * makes it blink until clearAnimation is called.
     */
    public static void setBlinkAnimation(View view) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        view.startAnimation(anim);
    }

    public View getTireWidget() {
        return mTireWidget;
    }

    /**
     * tireNumber indexes the STruck's wheel layout list as filled by addToWidget. An index past
     * the end, or a null entry, leaves the display unchanged.
     */
    public void setTirePressure(STruck sTruck, int tireNumber, String pressValue) {

        if (tireNumber < sTruck.getWheelLayouts().size()) {
            LinearLayout wheel_layout = sTruck.getWheelLayouts().get(tireNumber);
            if (wheel_layout != null) {
                AutoResizeTextView pressureView = wheel_layout.findViewById(R.id.pressureValue);
                pressureView.setText(pressValue);
                pressureView.setMaxLines(1);
            }
        }
    }

    public void setTireTemperature(STruck sTruck, int tireNumber, String tempValue) {
        if (tireNumber < sTruck.getWheelLayouts().size()) {
            LinearLayout wheel_layout = sTruck.getWheelLayouts().get(tireNumber);
            if (wheel_layout != null) {
                AutoResizeTextView temperatureView = wheel_layout.findViewById(R.id.temperatureValue);
                temperatureView.setText(tempValue);
                temperatureView.setMaxLines(1);
            }
        }
    }

    /**
     * Walks the vehicle's axles and adds 2 + 2 * the axle type's ordinal wheels per axle. It
     * returns the first axle whose running total passes wheelNumber, or null when the number is
     * beyond every axle. Example: ordinals 0 then 1 give totals 2 and 6, so wheelNumber 3 maps to
     * the second axle.
     */
    public TruckAxle findTiresAxle(STruck sTruck, int wheelNumber) {
        ArrayList<TruckAxle> truckAxleArrayList = sTruck.getVehicle().getAxles();
        int axles = 0;
        for (int i = 0; i < truckAxleArrayList.size(); i++) {
            axles += 2 + (2 * truckAxleArrayList.get(i).getAxleType().ordinal());
            if (axles > wheelNumber) {
                return truckAxleArrayList.get(i);
            }
        }
        return null;
    }

    /**
     * The alarm state turns both values red and makes them blink. Clearing it stops the blink and
     * restores the colour that follows the shared widgetEnable flag.
     */
    public void setAlarm(STruck sTruck, int tireNumber, boolean isAlarm) {
        if (tireNumber < sTruck.getWheelLayouts().size()) {
            LinearLayout linearLayout = sTruck.getWheelLayouts().get(tireNumber);
            AutoResizeTextView pressureText = linearLayout.findViewById(R.id.pressureValue);
            pressureText.setMaxLines(1);
            AutoResizeTextView tempText = linearLayout.findViewById(R.id.temperatureValue);
            tempText.setMaxLines(1);
            if (isAlarm) {
                setBlinkAnimation(pressureText);
                setBlinkAnimation(tempText);
                String alarmColor = "#FFFF1E1E";
                pressureText.setTextColor(Color.parseColor(alarmColor));
                tempText.setTextColor(Color.parseColor(alarmColor));
            } else {
                pressureText.clearAnimation();
                tempText.clearAnimation();
                if (widgetEnable) {
                    String enabledColor = "#bbff00";
                    pressureText.setTextColor(Color.parseColor(enabledColor));
                    tempText.setTextColor(Color.parseColor(enabledColor));
                } else {
                    String disabledColor = "#bebebe";
                    pressureText.setTextColor(Color.parseColor(disabledColor));
                    tempText.setTextColor(Color.parseColor(disabledColor));
                }
            }
        }

    }

    /**
     * Recolours one tire only and leaves widgetEnable as it is, so a later setAlarm(false) or
     * setEnable call can override this colour.
     */
    public void setEnableTire(STruck sTruck, int tireNumber, boolean isEnabled) {
        if (tireNumber < sTruck.getWheelLayouts().size()) {
            LinearLayout linearLayout = sTruck.getWheelLayouts().get(tireNumber);
            TextView tempText = linearLayout.findViewById(R.id.temperatureValue);
            String color = isEnabled ? "#bbff00" : "#bebebe";
            tempText.setTextColor(Color.parseColor(color));
            TextView pressureText = linearLayout.findViewById(R.id.pressureValue);
            pressureText.setTextColor(Color.parseColor(color));
        }

    }

    /**
     * Stores the flag before recolouring, so later alarm clears also use the new enabled or
     * disabled colour.
     */
    public void setEnable(ArrayList<LinearLayout> trailerLayoutArrayList, boolean enable) {
        widgetEnable = enable;
        for (int i = 0; i < trailerLayoutArrayList.size(); i++) {
            LinearLayout linearLayout = trailerLayoutArrayList.get(i);
            setTextViewTextColor((TextView) linearLayout.findViewById(R.id.temperatureValue));
            setTextViewTextColor((TextView) linearLayout.findViewById(R.id.pressureValue));
        }
    }

    public void setTextViewTextColor(TextView textView) {
        if (widgetEnable) {
            String enabledColor = "#bbff00";
            textView.setTextColor(Color.parseColor(enabledColor));
            return;
        }
        String disabledColor = "#bebebe";
        textView.setTextColor(Color.parseColor(disabledColor));
    }

    public void clearWheelFormula() {
        wheel_formula.removeAllViews();
    }

    /**
     * Pressure shows a dash and temperature is emptied, using the same index rules as the two
     * setters.
     */
    public void clearSensorData(STruck sTruck, int tireNumber) {
        setTirePressure(sTruck, tireNumber, "-");
        setTireTemperature(sTruck, tireNumber, "");
    }

    /**
     * Dereferences all four vehicles, so a train must always have its truck and three trailer
     * slots set.
     */
    public void clearWheelLayoutList(STrailerTrain strailerTrain) {
        strailerTrain.getTruck().getWheelLayouts().clear();
        strailerTrain.getTrailer1().getWheelLayouts().clear();
        strailerTrain.getTrailer2().getWheelLayouts().clear();
        strailerTrain.getTrailer3().getWheelLayouts().clear();
    }

    public void setEmptyScreen(boolean isAnimationOff) {
        mTireWidget = layoutInflater.inflate(R.layout.wheel_formula_empty, this, false);
    }

    public boolean isScrollEnable() {
        return ENABLE_SCROLL;
    }

    public void checkPCRCondition() {
    }

    /**
     * Only labels that a previous addToWidget call created are updated. Each label keeps pointing
     * at the view from the last build in which that trailer started a group.
     */
    public void updateTrailersNumber(STrailerTrain strailerTrain) {
        if (mTrailer1Number != null) {
            mTrailer1Number.setText(strailerTrain.getTrailer1().getTruckNumber());
        }

        if (mTrailer2Number != null) {
            mTrailer2Number.setText(strailerTrain.getTrailer2().getTruckNumber());
        }

        if (mTrailer3Number != null) {
            mTrailer3Number.setText(strailerTrain.getTrailer3().getTruckNumber());
        }
    }

    /**
     * The density factor is densityDpi / 160, so at densityDpi 480 (factor 3), 60 px becomes 20
     * dp.
     */
    public static int convertPixelsToDp(int px, Context context) {
        Resources resources = context.getResources();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return Math.round(px / (displayMetrics.densityDpi / 160f));
    }

    /**
     * Example: at densityDpi 480, 20 dp * 3 gives 60 px; the result is rounded to the nearest
     * pixel.
     */
    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return Math.round(dp * (displayMetrics.densityDpi / 160f));
    }

    /**
     * Pairs a vertical column (label on top) with the vehicle layout that holds its axles. For 2x2
     * both fill their parent so the two axles can spread to the edges.
     */
    private class VerticalVehicleLayout {
        public LinearLayout verticalLayout;
        public LinearLayout vehicleLayout;

        VerticalVehicleLayout(Context context, boolean landscape) {

            boolean isVerticalMode = PrefStatic.isVerticalMode(getContext());
            verticalLayout = new LinearLayout(context);
            vehicleLayout = new LinearLayout(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (formula_2x2) {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            verticalLayout.setLayoutParams(layoutParams);
            verticalLayout.setOrientation(VERTICAL);
            vehicleLayout.setLayoutParams(layoutParams);
            // The axle holder is vertical except in rotated landscape, where axles run side by
            // side along the width.
            vehicleLayout.setOrientation(!landscape || formula_2x2 || isVerticalMode? VERTICAL : HORIZONTAL);

        }
    }
}
