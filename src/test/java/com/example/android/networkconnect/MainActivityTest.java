package com.example.android.networkconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SeekBar seekBar(int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private CheckBox checkBox(int id) {
        return (CheckBox) activity.findViewById(id);
    }

    @Test
    public void startShowsControlsWithLabelsAndMenu() {
        assertNotNull(seekBar(R.id.seekBarSpeed));
        assertNotNull(seekBar(R.id.seekBarFeedback));
        assertEquals("Feedback control", checkBox(R.id.checkBoxControlFeedback).getText().toString());
        assertEquals("Motor control", checkBox(R.id.checkBoxControlMotor).getText().toString());
        assertEquals("Motor test", checkBox(R.id.checkBoxControlMotorTest).getText().toString());
        assertEquals("Main switch", checkBox(R.id.checkBoxMainSwitch).getText().toString());
        assertEquals("Auto refresh", checkBox(R.id.checkBoxRefresh).getText().toString());
        assertNotNull(activity.getActionBar());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }
}
