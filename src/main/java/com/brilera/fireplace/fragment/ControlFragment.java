/*
 * Runs a control screen whose eight buttons step four settings (wood level, temperature, flame
 * level and colour theme) and, once clicks pause, sends the changed value over Bluetooth through
 * FlameCommands and stores it in Prefs. onControlClick changes one level and calls a mark method,
 * which starts a debounce through the shared handler, lastCommandTime and mode. commandRunnable
 * waits for the pause, then calls sendCommand, which resets both fields. While a change is
 * pending, clicks on the other settings are ignored. refreshUi shows the values and the flame
 * image, and theme 4 runs a looping three-step cross-fade chained on the same handler.
 */
package com.brilera.fireplace.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilera.fireplace.R;
import com.brilera.fireplace.bluetooth.BluetoothFragment;
import com.brilera.fireplace.bluetooth.FlameCommands;
import com.brilera.fireplace.prefs.Prefs;

import java.util.Calendar;

public class ControlFragment extends BluetoothFragment {
    private static final String TAG = ControlFragment.class.getSimpleName();
    private View rootView;
    private Handler handler;
    private Runnable commandRunnable;
    /**
     * Names the setting that owns the pending command, or NONE when idle; onControlClick only
     * accepts clicks for NONE or this setting.
     */
    private ControlMode mode = ControlMode.NONE;
    /**
     * Wall-clock time in ms of the latest change in the pending batch, or 0 when nothing is
     * pending, so it also serves as the pending flag.
     */
    private long lastCommandTime = 0;
    /**
     * Quiet period in ms that must pass after the last change before the command is sent.
     */
    private final int commandDelay = 200;

    private TextView woodLevelText, tempLevelText, fireLevelText, themeLevelText;

    /**
     * fireNullImage is shown only when disconnected or powered off; the other three show the
     * theme's flame colours.
     */
    private ImageView fireNullImage, fireYellowImage,
            fireBlueImage, fireYellowBlueImage;

    private ProgressBar reconnectProgressBar;
    private LinearLayout reconnectMask;

    enum ControlMode {
        NONE, LLEVEL, TEMP, FLEVEL, FSTYLE
    }

    /**
     * onControlClick keeps wood and fire in 0..5, temperature in 15..32 (Celsius) or 59..88
     * (Fahrenheit), and theme in 1..4.
     */
    private int woodLevel, tempLevel, fireLevel, themeLevel;

    public ControlFragment() {
    }

    @Override
    protected void loadSettings() {
        // Prefs slots map as value3 wood, value2 temperature, value1 fire, value4 theme;
        // sendCommand and onCreateView use the same mapping.
        woodLevel = Prefs.getValue3(getActivity());
        tempLevel = Prefs.getValue2(getActivity());
        fireLevel = Prefs.getValue1(getActivity());
        themeLevel = Prefs.getValue4(getActivity());
        refreshUi();
    }

    @Override
    protected void showReconnectMask() {
        // Needs reconnectMask, which onCreateView assigns.
        reconnectMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideReconnectMask() {
        reconnectMask.setVisibility(View.INVISIBLE);
    }

    /**
     * True from the first change of a batch until sendCommand clears lastCommandTime.
     */
    public boolean isCommandPending() {
        return lastCommandTime > 0;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The first change posts commandRunnable and claims LLEVEL; later wood changes only move
     * lastCommandTime forward, which pushes the send back. Example: clicks at 0 ms and 150 ms make
     * the runnable, due at 200 ms, see a 50 ms gap and wait until 350 ms.
     */
    private void markWoodChange() {
        if (lastCommandTime == 0) {
            handler.postDelayed(commandRunnable, commandDelay);
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
            mode = ControlMode.LLEVEL;
        } else if (mode.equals(ControlMode.LLEVEL))
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Same debounce as markWoodChange, claiming TEMP.
     */
    private void markTempChange() {
        if (lastCommandTime == 0) {
            handler.postDelayed(commandRunnable, commandDelay);
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
            mode = ControlMode.TEMP;
        } else if (mode.equals(ControlMode.TEMP))
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Same debounce as markWoodChange, claiming FLEVEL.
     */
    private void markFireChange() {
        if (lastCommandTime == 0) {
            handler.postDelayed(commandRunnable, commandDelay);
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
            mode = ControlMode.FLEVEL;
        } else if (mode.equals(ControlMode.FLEVEL))
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Same debounce as markWoodChange, claiming FSTYLE.
     */
    private void markThemeChange() {
        if (lastCommandTime == 0) {
            handler.postDelayed(commandRunnable, commandDelay);
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
            mode = ControlMode.FSTYLE;
        } else if (mode.equals(ControlMode.FSTYLE))
            lastCommandTime = Calendar.getInstance().getTimeInMillis();
    }

    private void onControlClick(View v) {
        // Clicks do nothing unless connected, powered on and not locked, so levels only change
        // while a command can be sent.
        if (isBluetoothConnected() && Prefs.isPowerOn(getActivity()) && !Prefs.buttonsLocked) {
            switch (v.getId()) {
                case R.id.wood_increase:
                    // A wood click is taken only if no other setting owns the pending command; at
                    // the bound (5 up, 0 down) nothing changes and no command is scheduled.
                    if ((mode.equals(ControlMode.NONE) || mode.equals(ControlMode.LLEVEL)) && woodLevel < 5) {
                        woodLevel++;
                        markWoodChange();
                        refreshUi();
                    }
                    break;
                case R.id.wood_decrease:
                    if ((mode.equals(ControlMode.NONE) || mode.equals(ControlMode.LLEVEL)) && woodLevel > 0) {
                        woodLevel--;
                        markWoodChange();
                        refreshUi();
                    }
                    break;
                case R.id.temp_increase:
                    if (mode.equals(ControlMode.NONE) || mode.equals(ControlMode.TEMP)) {
                        // The bounds depend on the current unit: Celsius steps between 15 and 32,
                        // and the top two values show as off and on in refreshUi.
                        if (Prefs.isCelsius(getActivity())) {
                            if (tempLevel < 32) {
                                tempLevel++;
                                markTempChange();
                                refreshUi();
                            }
                        } else {
                            // Fahrenheit steps between 59 and 88.
                            if (tempLevel < 88) {
                                tempLevel++;
                                markTempChange();
                                refreshUi();
                            }
                        }
                    }
                    break;
                case R.id.temp_decrease:
                    if (mode.equals(ControlMode.NONE) || mode.equals(ControlMode.TEMP)) {
                        if (Prefs.isCelsius(getActivity())) {
                            if (tempLevel > 15) {
                                tempLevel--;
                                markTempChange();
                                refreshUi();
                            }
                        } else {
                            if (tempLevel > 59) {
                                tempLevel--;
                                markTempChange();
                                refreshUi();
                            }
                        }
                    }
                    break;
                case R.id.fire_increase:
                    if ((mode.equals(ControlMode.NONE) || mode.equals(ControlMode.FLEVEL)) && fireLevel < 5) {
                        fireLevel++;
                        markFireChange();
                        refreshUi();
                    }
                    break;
                case R.id.fire_decrease:
                    if ((mode.equals(ControlMode.NONE) || mode.equals(ControlMode.FLEVEL)) && fireLevel > 0) {
                        fireLevel--;
                        markFireChange();
                        refreshUi();
                    }
                    break;
                case R.id.theme_increase:
                    // Themes run from 1 to 4; 4 is the animated cross-fade in updateFireImages.
                    if ((mode.equals(ControlMode.NONE) || mode.equals(ControlMode.FSTYLE)) && themeLevel < 4) {
                        themeLevel++;
                        markThemeChange();
                        refreshUi();
                    }
                    break;
                case R.id.theme_decrease:
                    // The lower bound is 1, not 0, unlike wood and fire.
                    if ((mode.equals(ControlMode.NONE) || mode.equals(ControlMode.FSTYLE)) && themeLevel > 1) {
                        themeLevel--;
                        markThemeChange();
                        refreshUi();
                    }
                    break;
            }
        }
    }

    /**
     * Sends only the setting named by mode, then stores the same value in Prefs so a reload shows
     * what the device was sent.
     */
    private void sendCommand() {
        if (getActivity() != null) {
            switch (mode) {
                case LLEVEL:
                    FlameCommands.setWoodLevel(getBluetoothService(), woodLevel, getContext());
                    Prefs.setValue3(woodLevel, getActivity());
                    break;
                case TEMP:
                    FlameCommands.setTemperature(getBluetoothService(), tempLevel, Prefs.isCelsius(getActivity()), getContext());
                    Prefs.setValue2(tempLevel, getActivity());
                    break;
                case FLEVEL:
                    FlameCommands.setFlameLevel(getBluetoothService(), fireLevel, getContext());
                    Prefs.setValue1(fireLevel, getActivity());
                    break;
                case FSTYLE:
                    FlameCommands.setFlameStyle(getBluetoothService(), themeLevel, getContext());
                    Prefs.setValue4(themeLevel, getActivity());
                    break;
                default:
                    break;
            }

            // Clearing both fields ends the batch, so the next click starts a new debounce and any
            // setting can be changed again; this happens only while the fragment has an activity.
            lastCommandTime = 0;
            mode = ControlMode.NONE;
        }
    }

    /**
     * Picks the flame image by theme: 2 blue, 3 yellow/blue, 4 the animated cycle, any other value
     * yellow.
     */
    private void updateFireImages() {
        // All images are hidden first so only the chosen theme's images remain visible.
        fireNullImage.setVisibility(View.GONE);
        fireYellowImage.setVisibility(View.GONE);
        fireBlueImage.setVisibility(View.GONE);
        fireYellowBlueImage.setVisibility(View.GONE);
        switch (themeLevel) {
            case 2:
                stopFireAnimation();
                // The level-4 cycle sets image alphas to 0, and stopFireAnimation does not reset
                // them, so alpha is raised to 1 here to make the still image visible.
                fireBlueImage.setAlpha(1f);
                fireBlueImage.setVisibility(View.VISIBLE);
                break;
            case 3:
                stopFireAnimation();
                fireYellowBlueImage.setAlpha(1f);
                fireYellowBlueImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                Log.d(TAG, "fireAnimationing: " + fireAnimating);
                // The set stays shown while a cycle already runs.
                fireYellowImage.setVisibility(View.VISIBLE);
                fireBlueImage.setVisibility(View.VISIBLE);
                fireYellowBlueImage.setVisibility(View.VISIBLE);
                if (!fireAnimating) {
                    fireAnimating = true;
                    startLevel4Animation();
                }
                break;
            // Covers theme 1 and any stored value outside 2..4.
            default:
                stopFireAnimation();
                fireYellowImage.setAlpha(1f);
                fireYellowImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Each cycle step fades for 6000 ms, so one yellow-blue-yellow/blue loop takes 18000 ms.
     */
    private final int animationDuration = 6000;
    /**
     * True while the level-4 chain runs; refreshUi can call updateFireImages again with theme 4,
     * and this keeps a second chain from starting.
     */
    private boolean fireAnimating = false;
    /**
     * One flag per cycle step stops a step from restarting its fades while they are already
     * running; each is cleared when the step's delayed runnable fires.
     */
    private boolean fireAnim1Running = false, fireAnim2Running = false, fireAnim3Running = false;
    // Marks the posted cycle steps, so stopFireAnimation removes them and no old chain runs on.
    private final Object fireCycleToken = new Object();

    private void stopFireAnimation() {
        fireAnimating = false;
        // Removes every queued cycle step posted with the token, so the loop stops even mid-fade.
        handler.removeCallbacksAndMessages(fireCycleToken);
        fireAnim1Running = fireAnim2Running = fireAnim3Running = false;
        // The fades use fill-after, so their end alpha would stay on the views; clearing them
        // drops that state before another theme is shown.
        fireYellowImage.clearAnimation();
        fireBlueImage.clearAnimation();
        fireYellowBlueImage.clearAnimation();
        Log.d(TAG, "fireAnimationing: " + fireAnimating);
    }

    /**
     * Fill-after keeps the view at full alpha when the fade ends, instead of snapping back.
     */
    private AlphaAnimation createFadeInAnimation() {
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(animationDuration);
        fadeInAnimation.setFillAfter(true);
        return fadeInAnimation;
    }

    /**
     * Fill-after keeps the faded-out view transparent until the next step fades it back in or
     * stopFireAnimation clears it.
     */
    private AlphaAnimation createFadeOutAnimation() {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(animationDuration);
        fadeOutAnimation.setFillAfter(true);
        return fadeOutAnimation;
    }

    /**
     * Starts with yellow at its own alpha and blue and yellow/blue at 0, so the first step's
     * cross-fade begins from the yellow image alone.
     */
    private void startLevel4Animation() {
        fireYellowImage.setVisibility(View.VISIBLE);
        fireBlueImage.setVisibility(View.VISIBLE);
        fireYellowBlueImage.setVisibility(View.VISIBLE);
        fireBlueImage.setAlpha(0f);
        fireYellowBlueImage.setAlpha(0f);

        fireCycleOne();
        Log.d(TAG, "fireLevel4Animation");
    }

    // Cross-fades yellow -> blue, then hands over to the next cycle step.
    private void fireCycleOne() {
        Activity activity = getActivity();
        // Each step checks these conditions again, so the loop ends by itself once the theme
        // changes, the link drops, power goes off or the fragment detaches.
        if (activity != null && themeLevel == 4 && isBluetoothConnected() && Prefs.isPowerOn(getActivity())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Raising the view alpha to 1 before the fade-in lets the animated alpha show,
                    // since startLevel4Animation left it at 0.
                    if (!fireAnim1Running) {
                        fireAnim1Running = true;
                        fireYellowImage.startAnimation(createFadeOutAnimation());
                        fireBlueImage.setAlpha(1f);
                        fireBlueImage.startAnimation(createFadeInAnimation());
                    }
                }
            });
            // The next step is posted with fireCycleToken at uptime plus 6000 ms, so it starts as
            // this fade ends and stopFireAnimation can cancel it.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    fireAnim1Running = false;
                    fireCycleTwo();
                }
            }, fireCycleToken, SystemClock.uptimeMillis() + animationDuration);
        }
    }

    // Cross-fades blue -> yellow/blue.
    private void fireCycleTwo() {
        Activity activity = getActivity();
        if (activity != null && themeLevel == 4 && isBluetoothConnected() && Prefs.isPowerOn(getActivity())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Blue fades out while yellow/blue, whose alpha is lifted from 0, fades in.
                    if (!fireAnim2Running) {
                        fireAnim2Running = true;
                        fireBlueImage.startAnimation(createFadeOutAnimation());
                        fireYellowBlueImage.setAlpha(1f);
                        fireYellowBlueImage.startAnimation(createFadeInAnimation());
                    }
                }
            });
            // Queues step three with the same token and delay.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    fireAnim2Running = false;
                    fireCycleThree();
                }
            }, fireCycleToken, SystemClock.uptimeMillis() + animationDuration);
        }
    }

    // Cross-fades yellow/blue -> yellow and restarts the cycle.
    private void fireCycleThree() {
        Activity activity = getActivity();
        if (activity != null && themeLevel == 4 && isBluetoothConnected() && Prefs.isPowerOn(getActivity())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Yellow fades back in and yellow/blue fades out, closing the loop.
                    if (!fireAnim3Running) {
                        fireAnim3Running = true;
                        fireYellowBlueImage.startAnimation(createFadeOutAnimation());
                        fireYellowImage.setAlpha(1f);
                        fireYellowImage.startAnimation(createFadeInAnimation());
                    }
                }
            });
            // Posting step one again makes the cycle repeat until a check above fails or the
            // token's callbacks are removed.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    fireAnim3Running = false;
                    fireCycleOne();
                }
            }, fireCycleToken, SystemClock.uptimeMillis() + animationDuration);
        }
    }

    @Override
    public void onDestroyView() {
        // Stopped before the views are released so no queued cycle step animates images of a
        // destroyed view.
        stopFireAnimation();
        super.onDestroyView();
    }

    /**
     * When connected and powered on, shows the four levels and the theme's flame; otherwise shows
     * the placeholder text and the empty flame image, and stops any level-4 cycle.
     */
    public void refreshUi() {
        Log.i(TAG, "isBleConnected: " + isBluetoothConnected());
        if (isBluetoothConnected() && Prefs.isPowerOn(getActivity())) {
            String t;
            // The top value of each scale means "off", the one below it "on".
            if (tempLevel == 32 || tempLevel == 88)
                t = getString(R.string.control_temp_off);
            else if (tempLevel == 31 || tempLevel == 87)
                t = getString(R.string.control_temp_on);
            else {
                // Below the top two values the number is formatted with the Celsius or Fahrenheit
                // string for the current unit, for example 20 becomes the Celsius text with 20.
                int res = R.string.control_temp_c;
                if (!Prefs.isCelsius(getActivity()))
                    res = R.string.control_temp_f;
                t = getString(res, tempLevel);
            }

            // Levels are passed as strings into the format resources.
            woodLevelText.setText(getString(R.string.control_l, String.valueOf(woodLevel)));
            tempLevelText.setText(t);
            fireLevelText.setText(getString(R.string.control_f, String.valueOf(fireLevel)));
            themeLevelText.setText(getString(R.string.control_c, String.valueOf(themeLevel)));

            updateFireImages();
        } else {
            // Stopping the cycle first keeps a queued step from showing flame images over the
            // empty one.
            stopFireAnimation();
            fireBlueImage.setVisibility(View.GONE);
            fireYellowBlueImage.setVisibility(View.GONE);
            fireYellowImage.setVisibility(View.GONE);
            fireNullImage.setVisibility(View.VISIBLE);

            woodLevelText.setText(getString(R.string.control_hide));
            tempLevelText.setText(getString(R.string.control_hide));
            fireLevelText.setText(getString(R.string.control_hide));
            themeLevelText.setText(getString(R.string.control_hide));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_control, container, false);

        // Created in onCreateView, so it posts to the UI thread; the debounce runnable and the
        // cycle steps both run on it.
        handler = new Handler();
        // Sends the pending command once no further change arrived within commandDelay ms.
        commandRunnable = new Runnable() {
            @Override
            public void run() {
                // Measures time since the latest change in this batch.
                long diff = Calendar.getInstance().getTimeInMillis() - lastCommandTime;
                Log.d(TAG, "BT command time diff: " + diff);
                // Sends only when the last change is at least commandDelay old; otherwise it waits
                // for the rest. Example: the last change was 120 ms ago, so it reposts itself for
                // 80 ms.
                if (lastCommandTime > 0 && diff >= commandDelay) {
                    sendCommand();
                } else {
                    Log.d(TAG, "try BT command after: " + (commandDelay - diff));
                    // Reposting the same runnable keeps one timer per batch; the mark methods only
                    // post when lastCommandTime is 0.
                    handler.postDelayed(commandRunnable, commandDelay - diff);
                }
            }
        };

        woodLevelText = rootView.findViewById(R.id.wood_level);
        tempLevelText = rootView.findViewById(R.id.temp_level);
        fireLevelText = rootView.findViewById(R.id.fire_level);
        themeLevelText = rootView.findViewById(R.id.theme_level);

        fireNullImage = rootView.findViewById(R.id.fire_null);
        fireYellowImage = rootView.findViewById(R.id.fire_y);
        fireBlueImage = rootView.findViewById(R.id.fire_b);
        fireYellowBlueImage = rootView.findViewById(R.id.fire_yb);

        reconnectProgressBar = rootView.findViewById(R.id.reconnect_progressbar);
        reconnectMask = rootView.findViewById(R.id.reconnect_progressbar_mask);

        // Reads the stored levels before the listeners are attached, so early clicks step from
        // saved values.
        woodLevel = Prefs.getValue3(getActivity());
        tempLevel = Prefs.getValue2(getActivity());
        fireLevel = Prefs.getValue1(getActivity());
        themeLevel = Prefs.getValue4(getActivity());

        // All eight buttons route to onControlClick, which tells them apart by view id.
        rootView.findViewById(R.id.wood_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.wood_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.temp_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.temp_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.fire_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.fire_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.theme_increase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });
        rootView.findViewById(R.id.theme_decrease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlClick(v);
            }
        });

        // Runs last because refreshUi touches every view found above; it also reads the levels
        // from Prefs again before drawing.
        loadSettings();

        return rootView;
    }
}
