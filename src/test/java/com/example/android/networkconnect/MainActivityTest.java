/*
 * Robolectric tests that drive MainActivity's sliders and check boxes and then inspect what
 * reached a local BoardStandIn HTTP server. That server stores each key and value from the request
 * path and answers every request with all stored values. setUp starts the server and points the
 * JVM's HTTP proxy at it before the activity is built; tearDown stops it. Most tests call
 * finishRequests to drain the serial AsyncTask queue and the main looper before asserting. The
 * polling tests wait on real time with waitFor and Thread.sleep. Assertions read the shared
 * board.values and board.requests.
 */
package com.example.android.networkconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import stubs.BoardStandIn;

// The app's requests go to its fixed address; the JVM's proxy setting takes them to the board's stand-in here.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh server for each test; port 0 lets the OS choose a free port, which is read back
     * through port().
     */
    private BoardStandIn board;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Wall-clock time taken just before the activity is built, used as the base for the check that
     * the first poll comes no sooner than one second after start.
     */
    private long startedAt;

    @Before
    public void setUp() throws Exception {
        board = new BoardStandIn(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(board.port()));
        startedAt = System.currentTimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        board.stop();
    }

    private SeekBar seekBar(int id) {
        return activity.findViewById(id);
    }

    private CheckBox checkBox(int id) {
        return activity.findViewById(id);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 500 rounds, about ten seconds, then checks once more so
        // that a timeout fails with a message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    // Requests run one after another: once a task queued now has run, the earlier ones are done and their answers
    // posted to the UI thread, which then runs them.
    private static void finishRequests() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        // idle() runs everything already posted to the main looper, so the answers have updated
        // the views before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void slidersSendTheirProgress() throws Exception {
        seekBar(R.id.seekBarSpeed).setProgress(40);
        seekBar(R.id.seekBarFeedback).setProgress(3);
        finishRequests();
        assertEquals("40", board.values.get("speed"));
        assertEquals("3", board.values.get("feedback"));
    }

    @Test
    public void boxesSendOneWhenTickedAndZeroWhenCleared() throws Exception {
        // ids and keys are parallel arrays: ids[i] is expected to send its state under keys[i];
        // for example, ticking the motor box should store cmo=1 and clearing it cmo=0.
        int[] ids = {R.id.checkBoxControlFeedback, R.id.checkBoxControlMotor,
                R.id.checkBoxControlMotorTest, R.id.checkBoxMainSwitch};
        String[] keys = {"cfb", "cmo", "cmt", "cms"};
        for (int i = 0; i < ids.length; i++) {
            checkBox(ids[i]).setChecked(true);
            finishRequests();
            assertEquals("1", board.values.get(keys[i]));
            checkBox(ids[i]).setChecked(false);
            finishRequests();
            assertEquals("0", board.values.get(keys[i]));
        }
    }

    @Test
    public void autoRefreshPollsEveryTwoSecondsUntilCleared() throws Exception {
        // Preloaded so that every poll's answer carries speed=25, which the speed slider is later
        // expected to show.
        board.values.put("speed", "25");
        checkBox(R.id.checkBoxRefresh).setChecked(true);
        long[] arrivals = new long[3];
        for (int i = 0; i < arrivals.length; i++) {
            int count = i + 1;
            // A fresh effectively final copy of i for each round, because the lambda cannot
            // capture the changing loop variable.
            waitFor(() -> board.requests.size() >= count);
            arrivals[i] = System.currentTimeMillis();
        }
        checkBox(R.id.checkBoxRefresh).setChecked(false);
        finishRequests();
        for (String path : board.requests) assertEquals("/arduino/custom/refresh/1", path);
        assertTrue(arrivals[0] - startedAt >= 1000);
        // The bound is looser than the two-second period, so small scheduling delays do not fail
        // the test.
        assertTrue(arrivals[2] - arrivals[1] >= 1500);
        assertEquals(25, seekBar(R.id.seekBarSpeed).getProgress());

        // The count is taken after clearing and must stay the same across 2.5 s, longer than one
        // period, so any poll still scheduled would show up here.
        int seen = board.requests.size();
        Thread.sleep(2500);
        assertEquals(seen, board.requests.size());
    }

    @Test
    public void destroyedScreenStopsPolling() throws Exception {
        checkBox(R.id.checkBoxRefresh).setChecked(true);
        controller.pause().stop().destroy();
        Thread.sleep(2500);
        // Zero means polling stopped before even its first request, which the previous test
        // expects no sooner than one second in.
        assertEquals(0, board.requests.size());
    }

    @Test
    public void answerSetsControlsWithoutSendingBack() throws Exception {
        checkBox(R.id.checkBoxControlMotorTest).setChecked(true);
        finishRequests();
        // These stored values come back in the answer to the main switch's request:
        // {cmt=2,speed=40,feedback=3,cfb=1,lamp=on,cms=1}. cmt=2 is expected to untick the
        // motor-test box although it was ticked, the absent cmo leaves motor unticked, and the
        // unknown lamp key must cause no harm.
        board.values.put("speed", "40");
        board.values.put("feedback", "3");
        board.values.put("cfb", "1");
        board.values.put("cmt", "2");
        board.values.put("lamp", "on");
        checkBox(R.id.checkBoxMainSwitch).setChecked(true);
        finishRequests();

        assertEquals(40, seekBar(R.id.seekBarSpeed).getProgress());
        assertEquals(3, seekBar(R.id.seekBarFeedback).getProgress());
        assertTrue(checkBox(R.id.checkBoxControlFeedback).isChecked());
        assertFalse(checkBox(R.id.checkBoxControlMotor).isChecked());
        assertFalse(checkBox(R.id.checkBoxControlMotorTest).isChecked());
        assertTrue(checkBox(R.id.checkBoxMainSwitch).isChecked());
        finishRequests();
        // Only the two ticks reach the board, so setting controls from an answer must not send
        // their new states back.
        assertEquals(2, board.requests.size());
    }

    @Test
    public void unreachableBoardLeavesScreenAndAppRunning() throws Exception {
        int closedPort;
        // Binds a free port and releases it at once, so connections to it are expected to be
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", Integer.toString(closedPort));
        seekBar(R.id.seekBarSpeed).setProgress(40);
        checkBox(R.id.checkBoxMainSwitch).setChecked(true);
        finishRequests();

        System.setProperty("http.proxyPort", Integer.toString(board.port()));
        seekBar(R.id.seekBarFeedback).setProgress(3);
        finishRequests();
        // The two requests sent to the closed port are lost, so only the feedback request is
        // recorded; the views keep the values set locally.
        assertEquals(1, board.requests.size());
        assertEquals(40, seekBar(R.id.seekBarSpeed).getProgress());
        assertTrue(checkBox(R.id.checkBoxMainSwitch).isChecked());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void convertStreamToStringEndsEachLineAndClosesTheStream() throws Exception {
        boolean[] closed = {false};
        ByteArrayInputStream in = new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Both "\r\n" and the end of input produce "\n", so "a\r\nb" becomes "a\nb\n"; the
        // overridden close records that the method closed the stream.
        assertEquals("a\nb\n", MainActivity.convertStreamToString(in));
        assertTrue(closed[0]);
    }
}
