/*
 * Shows a countdown timer whose length is set with arrow buttons: hours 0 to 9, minutes 0 or 30,
 * at most 9:00. It sends that length to the device through BluetoothCommand.setTimer. Starting a
 * run stores the running flag, the length in seconds and the start time in Prefs; updateControls
 * rebuilds the screen from those stored values, so a run keeps counting correctly after the view
 * is recreated. While running, a java.util.Timer ticks every second on its own thread, steps
 * timerCalendar down and posts refreshes to the UI thread.
 */
package com.brilera.fireplace.timer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilera.fireplace.R;
import com.brilera.fireplace.bluetooth.BluetoothCommand;
import com.brilera.fireplace.bluetooth.BluetoothFragment;
import com.brilera.fireplace.prefs.Prefs;
import com.natasa.progressviews.CircleProgressBar;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimerFragment extends BluetoothFragment {

    private static final String TAG = TimerFragment.class.getSimpleName();

    private ImageView stopButton;
    private ImageView startButton;
    private ImageView startDisabledButton;

    private TextView hourText;
    private TextView minuteText;

    private ImageView hourUpButton;
    private ImageView hourDownButton;
    private ImageView minuteUpButton;
    private ImageView minuteDownButton;

    /**
     * Serves as an hour:minute:second duration, not a date; the click handlers and updateControls
     * write it on the UI thread and the Timer thread decrements it.
     */
    private Calendar timerCalendar;
    private CircleProgressBar circleProgress;

    /**
     * At most one Timer is live: startTimer2 cancels the old one first and stopTimer2 nulls this
     * field.
     */
    private Timer timer;

    private ProgressBar reconnectProgressBar;
    private LinearLayout reconnectMask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_timer, container, false);

        stopButton = (ImageView) rootView.findViewById(R.id.timer_stop);
        startButton = (ImageView) rootView.findViewById(R.id.timer_start);
        startDisabledButton = (ImageView) rootView.findViewById(R.id.timer_start_disabled);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // send a zero timer to stop it
                BluetoothCommand.setTimer(getBluetoothService(), 0, getContext());
                // Clearing the flag before updateControls sends it down the idle branch, which
                // cancels the countdown and shows the start button again.
                Prefs.setRunning(false, getActivity());

                timerCalendar.set(Calendar.HOUR_OF_DAY, 0);
                timerCalendar.set(Calendar.MINUTE, 0);
                timerCalendar.set(Calendar.SECOND, 0);

                updateControls();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if the Calendar timer is zero, do nothing
                if (timerCalendar.get(Calendar.HOUR_OF_DAY) > 0 || timerCalendar.get(Calendar.MINUTE) > 0) {

                    Prefs.setRunning(true, getActivity());

                    // send the timer length in seconds
                    int value = (timerCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (timerCalendar.get(Calendar.MINUTE) * 60);
                    BluetoothCommand.setTimer(getBluetoothService(), value, getContext());

                    // Length and start time are saved together so updateControls can later compute
                    // remaining = length − elapsed seconds.
                    Prefs.setTimerSeconds(value, getActivity());
                    Prefs.setTimerInfoTime(Calendar.getInstance().getTimeInMillis(), getActivity());

                    updateControls();
                }
            }
        });

        // Must exist before the updateControls call at the end of this method; a fresh view starts
        // from 0:00:00 unless a stored running timer overrides it.
        timerCalendar = Calendar.getInstance();
        timerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        timerCalendar.set(Calendar.MINUTE, 0);
        timerCalendar.set(Calendar.SECOND, 0);

        hourText = (TextView) rootView.findViewById(R.id.timer_time_h);
        minuteText = (TextView) rootView.findViewById(R.id.timer_time_m);

        hourUpButton = (ImageView) rootView.findViewById(R.id.timer_time_h_up);
        hourDownButton = (ImageView) rootView.findViewById(R.id.timer_time_h_down);

        minuteUpButton = (ImageView) rootView.findViewById(R.id.timer_time_m_up);
        minuteDownButton = (ImageView) rootView.findViewById(R.id.timer_time_m_down);

        circleProgress = (CircleProgressBar) rootView.findViewById(R.id.circle_progress);

        reconnectProgressBar = (ProgressBar) rootView.findViewById(R.id.reconnect_progressbar);
        reconnectMask = (LinearLayout) rootView.findViewById(R.id.reconnect_progressbar_mask);

        hourUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "timerTime_H_up onclick()");

                int hour = timerCalendar.get(Calendar.HOUR_OF_DAY);
                int mintue = timerCalendar.get(Calendar.MINUTE);

                Log.i(TAG, "displayTimer: " + timerCalendar.toString());
                Log.i(TAG, "hour: " + hour);
                Log.i(TAG, "mintue: " + mintue);

                // Reaching 9 forces the minutes to 0 so the longest timer is 9:00, the 540 minutes
                // refreshTimerDisplay divides by; 8:30 becomes 9:00.
                if (hour < 9) {
                    hour++;

                    // if hour is 9, minute should be 0
                    if (hour == 9) {
                        mintue = 0;
                    }
                    timerCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    timerCalendar.set(Calendar.MINUTE, mintue);

                    updateControls();
                }
            }
        });

        hourDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "timerTime_H_down onclick()");

                int hour = timerCalendar.get(Calendar.HOUR_OF_DAY);
                // From 9:00 this gives 8:00, since the minutes were forced to 0 at 9.
                if (hour > 0) {
                    hour--;
                    timerCalendar.set(Calendar.HOUR_OF_DAY, hour);

                    updateControls();
                }
            }
        });

        minuteUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "timerTime_M_up onclick()");

                int hour = timerCalendar.get(Calendar.HOUR_OF_DAY);

                // when hour is 9, minute must be 0
                if (timerCalendar.get(Calendar.MINUTE) < 30 && hour != 9) {
                    // Minutes only take 0 or 30, so up jumps straight to 30 and minute down
                    // straight back to 0.
                    timerCalendar.set(Calendar.MINUTE, 30);
                    updateControls();
                }
            }
        });

        minuteDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "timerTime_M_down onclick()");

                int mintue = timerCalendar.get(Calendar.MINUTE);

                if (mintue > 0) {
                    timerCalendar.set(Calendar.MINUTE, 0);
                    updateControls();
                }
            }
        });

        // Runs once the views and timerCalendar are ready, so a timer stored as running resumes
        // its countdown on this new view.
        updateControls();

        return rootView;
    }

    /**
     * Ticks every second, the first one a second from now, on the Timer's background thread. At
     * 0:00:00 a tick cancels the Timer, clears the running flag and refreshes the controls;
     * otherwise it subtracts one second, e.g. 1:00:00 becomes 0:59:59. UI work is posted with
     * runOnUiThread and skipped while getActivity is null, i.e. the fragment is detached.
     */
    private void startTimer2() {

        Log.i(TAG, "startTimer()");
        stopTimer2();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if ((timerCalendar.get(Calendar.HOUR_OF_DAY) == 0) && (timerCalendar.get(Calendar.MINUTE) == 0) && (timerCalendar.get(Calendar.SECOND) == 0)) {
                    // Cancelling from inside its own task ends further ticks; this run still
                    // finishes.
                    stopTimer2();

                    if (getActivity() != null) {
                        Prefs.setRunning(false, getActivity());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateControls();
                            }
                        });
                    }
                } else {
                    // update the timer
                    timerCalendar.add(Calendar.SECOND, -1);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshTimerDisplay();
                            }
                        });
                    }
                }
            }

        }, TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));


    }

    @Override
    public void onDestroyView() {
        // Cancelling first stops later ticks from posting refreshes to views of the destroyed
        // layout.
        stopTimer2();
        super.onDestroyView();
    }

    private void stopTimer2() {
        Log.i(TAG, "stopTimer()");
        // Does nothing when no Timer exists, so callers can call it unconditionally.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * time2 is the total minutes and time3 the 540-minute cap, so 4:30 fills the circle to 270 /
     * 540 × 100 = 50; seconds neither show nor move the circle.
     */
    private void refreshTimerDisplay() {
        Log.i(TAG, "timerDisplayRefresh()");
        int hour = timerCalendar.get(Calendar.HOUR_OF_DAY);
        int mintue = timerCalendar.get(Calendar.MINUTE);

        Log.i(TAG, "hour: " + hour);
        Log.i(TAG, "mintue: " + mintue);

        hourText.setText(getString(R.string.timer_time, hour));
        minuteText.setText(getString(R.string.timer_time, mintue));

        float time2 = hour * 60f + mintue * 1f;
        float time3 = 540f;

        circleProgress.setProgress(time2 / time3 * 100f);
    }

    /**
     * Redraws the screen from Prefs and the connection state and decides whether the countdown
     * runs: connected with power on and running, connected with power on but idle, or anything
     * else, which shows zero and the disabled start image.
     */
    @Override
    protected void updateControls() {
        Log.i(TAG, "IsTimerRunning: " + Prefs.isRunning(getActivity()));
        Log.i(TAG, "TimerValue: " + Prefs.getTimerSeconds(getActivity()));

        // the start and stop buttons are not clickable while buttonsLocked is set
        startButton.setClickable(!Prefs.buttonsLocked);
        stopButton.setClickable(!Prefs.buttonsLocked);

        if (isBluetoothConnected() && Prefs.isPowerOn(getActivity())) {
            if (Prefs.isRunning(getActivity())) {

                Log.i(TAG, "Timer is Running");

                hourUpButton.setAlpha(0f);
                hourDownButton.setAlpha(0f);
                minuteUpButton.setAlpha(0f);
                minuteDownButton.setAlpha(0f);

                // calculate remaining time from the saved start time

                // read the timer setting time (unit: seconds)
                int setTimerTime = Prefs.getTimerSeconds(getActivity());

                // read now timestamp
                Calendar nowCalendar = Calendar.getInstance();

                // read last get timer info timestamp
                Calendar lastGetTimeInfoCalendar = Calendar.getInstance();
                lastGetTimeInfoCalendar.setTimeInMillis(Prefs.getTimerInfoTime(getActivity()));

                // calculate time length in seconds from last get info and now, across midnight too
                int timeLength = (int) TimeUnit.MILLISECONDS.toSeconds(nowCalendar.getTimeInMillis() - lastGetTimeInfoCalendar.getTimeInMillis());
                // a run that has already ended shows zero
                int leftSeconds = Math.max(0, setTimerTime - timeLength);

                // now can calculate left hours, minutes and seconds for display
                timerCalendar.set(Calendar.HOUR_OF_DAY, leftSeconds / 60 / 60);
                // The modulo keeps minutes below 60: a 5400-second run started 100 seconds ago
                // leaves 5300, giving 1 hour, 88 % 60 = 28 minutes and 20 seconds.
                timerCalendar.set(Calendar.MINUTE, (leftSeconds / 60) % 60);
                timerCalendar.set(Calendar.SECOND, leftSeconds % 60);

                // Replacing any live Timer keeps repeated updateControls calls from stacking
                // countdowns; an ended run shows 0:00:00 and its first tick clears the running
                // flag.
                startTimer2();
                refreshTimerDisplay();

                startButton.setVisibility(View.GONE);
                startDisabledButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
            } else {
                Log.i(TAG, "Timer is not Running");

                // The hour and minute the user picked are kept; only a leftover countdown is
                // cancelled.
                stopTimer2();
                refreshTimerDisplay();

                int hour = timerCalendar.get(Calendar.HOUR_OF_DAY);
                int mintue = timerCalendar.get(Calendar.MINUTE);

                // The 0.4 alpha only hints at each limit; the click handlers enforce the same
                // limits themselves.
                if (hour == 9) {
                    hourUpButton.setAlpha(0.4f);
                } else {
                    hourUpButton.setAlpha(1.0f);
                }

                if (hour == 0) {
                    hourDownButton.setAlpha(0.4f);
                } else {
                    hourDownButton.setAlpha(1.0f);
                }

                // Also dimmed at hour 9, matching the handler that keeps minutes at 0 at 9:00.
                if (mintue == 30 || hour == 9) {
                    minuteUpButton.setAlpha(0.4f);
                } else {
                    minuteUpButton.setAlpha(1.0f);
                }

                if (mintue == 0) {
                    minuteDownButton.setAlpha(0.4f);
                } else {
                    minuteDownButton.setAlpha(1.0f);
                }

                startButton.setVisibility(View.VISIBLE);
                startDisabledButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
            }
        } else {

            // The stored running flag, length and start time are left untouched here, so once
            // connection and power return, updateControls can resume the run from them.
            stopTimer2();

            timerCalendar.set(Calendar.HOUR_OF_DAY, 0);
            timerCalendar.set(Calendar.MINUTE, 0);
            timerCalendar.set(Calendar.SECOND, 0);
            refreshTimerDisplay();

            hourUpButton.setAlpha(0.4f);
            hourDownButton.setAlpha(0.4f);
            minuteUpButton.setAlpha(0.4f);
            minuteDownButton.setAlpha(0.4f);

            startButton.setVisibility(View.GONE);
            startDisabledButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showReconnectMask() {
        reconnectMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideReconnectMask() {
        // INVISIBLE hides the mask but keeps its layout space.
        reconnectMask.setVisibility(View.INVISIBLE);
    }
}
