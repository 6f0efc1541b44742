/*
 * A fragment screen that shows and adjusts four fireplace settings over Bluetooth and keeps them
 * in Prefs. The settings are a level, a temperature step, a second level and a style numbered 1 to
 * 5. A click changes the value in memory and redraws the labels at once, while a Handler-driven
 * debounce sends one FrameCommands call per burst of clicks and then stores the value. The mode
 * field ties the pending burst to the setting that started it, and a non-zero lastChangeTime marks
 * that a burst is waiting. refreshUi shows the values only while connected and powered on, and
 * placeholder text otherwise.
 */
package com.brilera.fireplace.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilera.fireplace.R;
import com.brilera.fireplace.bluetooth.BluetoothFragment;
import com.brilera.fireplace.bluetooth.FrameCommands;
import com.brilera.fireplace.prefs.Prefs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.Calendar;
import java.util.List;

public class ControlFragment2 extends BluetoothFragment {

    private final static String LOG_TAG = ControlFragment2.class.getSimpleName();

    /**
     * Names the setting whose change is waiting to be sent; NONE means nothing is pending and any
     * button group may start a change.
     */
    enum Mode {
        NONE,
        SLSTYLE,
        TEMP,
        MBLEVEL,
        MFSTYLE
    }

    private View rootView;

    private Mode mode = Mode.NONE;
    /**
     * Time in ms of the latest click of the pending burst. The schedule methods treat 0 as the
     * sign that no runnable is posted yet.
     */
    private long lastChangeTime = 0;

    /**
     * Created with no Looper argument, so it is bound to the thread that runs onCreateView, and
     * the debounce runnable runs on that thread.
     */
    private Handler handler;
    private Runnable commandRunnable;

    //state
    private int slLevel;
    /**
     * Holds the temperature value itself, not its index, in whichever unit Prefs.isCelsius
     * selects.
     */
    private int tempValue;
    private int mbLevel;
    private int mfStyle;

    //ui fields
    private TextView level1Text;
    private TextView level2Text;
    private TextView level3Text;
    private TextView level4Text;

    //v2 layout
    private LinearLayout reconnectMask;
    private ProgressBar reconnectProgress;

    // image target for the fire animation
    private GlideDrawableImageViewTarget fireTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment framework adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_v2_control, container, false);

        handler = new Handler();
        // sends the pending command once no change happened for debounceMs, otherwise reschedules itself
        commandRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: a first click at t=1000 posts the runnable for 1200, and a second click
                // at 1150 moves lastChangeTime to 1150. At 1200, diff is 50, which is below 200,
                // so the runnable reposts itself for 150 ms later. At 1350, diff is 200 and the
                // command is sent.
                long diff = Calendar.getInstance().getTimeInMillis() - lastChangeTime;
                Log.d(LOG_TAG, "BT command time diff: " + diff);
                if ((lastChangeTime > 0 && diff >= debounceMs)) {
                    sendPendingCommand();
                } else {
                    Log.d(LOG_TAG, "try BT command after: " + (debounceMs - diff));
                    handler.postDelayed(commandRunnable, debounceMs - diff);
                }
            }
        };

        // Looked up once here and used by refreshUi, so refreshUi needs onCreateView to have run
        // first.
        level1Text = (TextView) rootView.findViewById(R.id.btn1_level);
        level2Text = (TextView) rootView.findViewById(R.id.btn2_level);
        level3Text = (TextView) rootView.findViewById(R.id.btn3_level);
        level4Text = (TextView) rootView.findViewById(R.id.btn4_level);
        fireTarget = new GlideDrawableImageViewTarget(rootView.findViewById(R.id.fire));
        reconnectProgress = (ProgressBar) rootView.findViewById(R.id.reconnect_progressbar);
        reconnectMask = (LinearLayout) rootView.findViewById(R.id.reconnect_progressbar_mask);

        //restore states
        mbLevel = Prefs.getValue1(getActivity());
        // tempIndex is kept from here, but loadSettings below replaces tempValue with
        // Prefs.getValue2.
        tempIndex = Prefs.getValue2Index(getActivity());
        // The stored index picks the entry from the step list of the unit that is currently
        // selected.
        if (Prefs.isCelsius(getActivity()))
            tempValue = FrameCommands.tempStepsCelsius.get(tempIndex);
        else
            tempValue = FrameCommands.tempStepsFahrenheit.get(tempIndex);
        slLevel = Prefs.getValue3(getActivity());
        mfStyle = Prefs.getValue4(getActivity());

        // All eight buttons share handleButtonClick, which tells them apart by view id.
        rootView.findViewById(R.id.btn_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn1_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn2_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn2_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn3_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn3_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn4_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        rootView.findViewById(R.id.btn4_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

        // Reads the four stored values again and fills the labels before the view is returned, so
        // these reads decide what is shown first.
        loadSettings();
        return rootView;
    }

    /**
     * True while a burst of clicks is waiting for the debounce to send it.
     */
    public boolean hasPendingChange() {
        return lastChangeTime > 0;
    }

    @Override
    protected void loadSettings() {
        slLevel = Prefs.getValue1(getActivity());
        tempValue = Prefs.getValue2(getActivity());
        mbLevel = Prefs.getValue3(getActivity());
        mfStyle = Prefs.getValue4(getActivity());

        refreshUi();
    }

    @Override
    protected void showReconnectMask() {
        // Shows the mask while the base class reconnects.
        reconnectMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideReconnectMask() {
        // INVISIBLE keeps the mask's layout space, unlike GONE.
        reconnectMask.setVisibility(View.INVISIBLE);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Redraws all four labels from the in-memory fields, not from Prefs, so it shows values that
     * have not been sent yet.
     */
    public void refreshUi() {
        Log.i(LOG_TAG, "isBleConnected: " + isBluetoothConnected());
        if (isBluetoothConnected() && Prefs.isPowerOn(getActivity())) {
            String tempSuffix = "";
            // Checks the ends of both unit lists whatever the current unit is, so a value equal to
            // the last entry of either list shows the hi text, and one equal to the first entry of
            // either list shows the off text.
            if (tempValue == FrameCommands.tempStepsCelsius.get(FrameCommands.tempStepsCelsius.size() - 1) ||
                    tempValue == FrameCommands.tempStepsFahrenheit.get(FrameCommands.tempStepsFahrenheit.size() - 1)) {
                tempSuffix = getString(R.string.control_temp_hi);
            } else if (tempValue == FrameCommands.tempStepsCelsius.get(0) ||
                    tempValue == FrameCommands.tempStepsFahrenheit.get(0)) {
                tempSuffix = getString(R.string.control_temp_off);
            } else {
                //not off, or hi
                int resourceId = R.string.control_temp_f;
                if (Prefs.isCelsius(getActivity())) {
                    resourceId = R.string.control_temp_c;
                }
                // Any value between the two ends is passed as the format argument of the Celsius
                // or Fahrenheit string.
                tempSuffix = getString(resourceId, tempValue);
            }

            level1Text.setText(String.valueOf(slLevel));
            level2Text.setText(tempSuffix);
            level3Text.setText(getString(R.string.control_f, String.valueOf(mbLevel)));
            level4Text.setText(getString(R.string.control_c, String.valueOf(mfStyle)));

            // The fire image is updated only in this branch, so the placeholder branch leaves the
            // last image in place.
            updateFireImage();
        } else {
            level1Text.setText(getString(R.string.control_hide));
            level2Text.setText(getString(R.string.control_hide));
            level3Text.setText(getString(R.string.control_hide));
            level4Text.setText(getString(R.string.control_hide));
        }
    }

    private int tempIndex;
    /**
     * Quiet time in ms that must pass after the latest click before the pending command is sent.
     */
    private final int debounceMs = 200;
    private final int timeoutMs = 6000;

    /**
     * Applies one step to the setting that belongs to the button, clamps it at its bounds and
     * starts or extends the debounce. A click at a bound changes nothing and schedules nothing.
     */
    private void handleButtonClick(View v) {
        // Clicks do nothing while disconnected, while control is disabled, or while Prefs.buttonsLocked
        // is set.
        if (!isBluetoothConnected() || !Prefs.isPowerOn(getActivity()) || Prefs.buttonsLocked)
            return;

        switch (v.getId()) {
            case R.id.btn_increase: {
                // While another setting's change is pending, this group's clicks are ignored, so
                // only one kind of command waits at a time.
                if (mode.equals(Mode.NONE) || mode.equals(Mode.SLSTYLE)) {
                    // Keeps slLevel within 0 to 4.
                    if (slLevel < 4) {
                        slLevel++;
                        scheduleSlStyle();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn1_decrease: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.SLSTYLE)) {
                    if (slLevel > 0) {
                        slLevel--;
                        scheduleSlStyle();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn2_increase: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.TEMP)) {
                    List<Integer> tempList;
                    if (Prefs.isCelsius(getActivity()))
                        tempList = FrameCommands.tempStepsCelsius;
                    else
                        tempList = FrameCommands.tempStepsFahrenheit;

                    // The bound is checked on the value, and the step is made on tempIndex. At the
                    // list's last entry the value equals the bound, so the index does not move
                    // past the end.
                    if (tempValue < tempList.get(tempList.size() - 1)) {
                        tempIndex++;
                        tempValue = tempList.get(tempIndex);
                        scheduleTemp();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn2_decrease: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.TEMP)) {
                    List<Integer> tempList;
                    if (Prefs.isCelsius(getActivity()))
                        tempList = FrameCommands.tempStepsCelsius;
                    else
                        tempList = FrameCommands.tempStepsFahrenheit;

                    // Example: at tempIndex 0 the value equals the first entry, so this check
                    // fails and the index never goes below 0.
                    if (tempValue > tempList.get(0)) {
                        tempIndex--;
                        tempValue = tempList.get(tempIndex);
                        scheduleTemp();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn3_increase: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.MBLEVEL)) {
                    // Keeps mbLevel within 0 to 4.
                    if (mbLevel < 4) {
                        mbLevel++;
                        scheduleMbLevel();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn3_decrease: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.MBLEVEL)) {
                    if (mbLevel > 0) {
                        mbLevel--;
                        scheduleMbLevel();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn4_increase: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.MFSTYLE)) {
                    // Keeps mfStyle within 1 to 5, the same range updateFireImage has drawables
                    // for.
                    if (mfStyle < 5) {
                        mfStyle++;
                        scheduleMfStyle();
                        refreshUi();
                    }
                }
                break;
            }
            case R.id.btn4_decrease: {
                if (mode.equals(Mode.NONE) || mode.equals(Mode.MFSTYLE)) {
                    // The lower bound is 1, not 0, since style numbering starts at 1.
                    if (mfStyle > 1) {
                        mfStyle--;
                        scheduleMfStyle();
                        refreshUi();
                    }
                }
                break;
            }
        }
    }

    /**
     * The first click of a burst posts the runnable and claims the mode. Later clicks of the same
     * mode only move lastChangeTime forward, which makes the runnable wait longer. A click for
     * another mode is already filtered out in handleButtonClick.
     */
    private void scheduleSlStyle() {
        if (lastChangeTime == 0) {
            // Posting before setting lastChangeTime is fine because both happen on the handler's
            // thread, so the runnable cannot run in between.
            handler.postDelayed(commandRunnable, debounceMs);
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
            mode = Mode.SLSTYLE;
        } else if (mode.equals(Mode.SLSTYLE)) {
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Same debounce steps as scheduleSlStyle, for the temperature.
     */
    private void scheduleTemp() {
        if (lastChangeTime == 0) {
            handler.postDelayed(commandRunnable, debounceMs);
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
            mode = Mode.TEMP;
        } else if (mode.equals(Mode.TEMP)) {
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Same debounce steps as scheduleSlStyle, for mbLevel.
     */
    private void scheduleMbLevel() {
        if (lastChangeTime == 0) {
            handler.postDelayed(commandRunnable, debounceMs);
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
            mode = Mode.MBLEVEL;
        } else if (mode.equals(Mode.MBLEVEL)) {
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Same debounce steps as scheduleSlStyle, for mfStyle.
     */
    private void scheduleMfStyle() {
        if (lastChangeTime == 0) {
            handler.postDelayed(commandRunnable, debounceMs);
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
            mode = Mode.MFSTYLE;
        } else if (mode.equals(Mode.MFSTYLE)) {
            lastChangeTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Clearing lastChangeTime and mode happens only when getActivity() is non-null. Otherwise nothing is
     * sent, the mode stays set, and the runnable is not reposted.
     */
    private void sendPendingCommand() {
        if (getActivity() != null) {
            // Sends the current value of the pending setting and then stores it. Only the value at
            // send time goes out, not each click of the burst.
            switch (mode) {
                case SLSTYLE: {
                    FrameCommands.setFrameLevel(getBluetoothService(), slLevel, getContext());
                    Prefs.setValue1(slLevel, getActivity());
                    break;
                }
                case TEMP: {
                    FrameCommands.setFrameTemperature(getBluetoothService(), tempValue, Prefs.isCelsius(getActivity()), getContext());
                    Prefs.setValue2(tempValue, getActivity());
                    // The index is stored with the value so that onCreateView can restore the
                    // position in the step list.
                    Prefs.setValue2Index(tempIndex, getActivity());
                    break;
                }
                case MBLEVEL: {
                    FrameCommands.setSideLightLevel(getBluetoothService(), mbLevel, getContext());
                    Prefs.setValue3(mbLevel, getActivity());
                    break;
                }
                case MFSTYLE: {
                    FrameCommands.setFrameStyle(getBluetoothService(), mfStyle, getContext());
                    Prefs.setValue4(mfStyle, getActivity());
                    break;
                }
            }
            // Returning to 0 and NONE unlocks all button groups and makes the next click post a
            // fresh runnable.
            lastChangeTime = 0;
            mode = Mode.NONE;
        }
    }

    private void updateFireImage() {
        // Maps styles 1 to 5 to drawables c1 to c5. Any other value leaves the current image
        // unchanged.
        switch (mfStyle) {
            case 1:
                // Boxing the resource id as Integer makes Glide load it as an Android resource
                // into the animation target.
                Glide.with(this).load(Integer.valueOf(R.drawable.c1)).into(fireTarget);
                break;
            case 2:
                Glide.with(this).load(Integer.valueOf(R.drawable.c2)).into(fireTarget);
                break;
            case 3:
                Glide.with(this).load(Integer.valueOf(R.drawable.c3)).into(fireTarget);
                break;
            case 4:
                Glide.with(this).load(Integer.valueOf(R.drawable.c4)).into(fireTarget);
                break;
            case 5:
                Glide.with(this).load(Integer.valueOf(R.drawable.c5)).into(fireTarget);
                break;
        }
    }

}
