/*
 * Maps a seek bar's progress to a lock duration in minutes, stores it on ControlSettingActivity
 * and shows it through the given format string.
 */
package com.melvera.redkangaroo.family.activity;

import android.widget.SeekBar;
import android.widget.TextView;

class ControlSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final ControlSettingActivity activity;
    private final TextView valueView;
    private final String format;

    ControlSeekBarListener(ControlSettingActivity activity, TextView valueView, String format) {
        this.activity = activity;
        this.valueView = valueView;
        this.format = format;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For progress 0 to 100 this gives 15 to 120 minutes, and multiplying before the integer
        // division keeps precision: progress 50 gives 15 + 5250 / 100 = 15 + 52 = 67.
        activity.lockMinutes = 15 + 105 * progress / 100;
        valueView.setText(String.format(format, activity.lockMinutes));
    }
}
