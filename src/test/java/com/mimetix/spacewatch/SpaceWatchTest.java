/*
 * Robolectric tests that start the face through WatchFaceExample.startFace and check each frame by
 * reading the ShadowCanvas history of engine.screenCanvas. Frames come from the engine's own
 * timer, which runs only when the main looper is idled. Settings reach the face in two ways:
 * committed to the "spacewatch" preferences before startFace, or clicked in
 * DigitalWatchFaceConfigActivity and delivered by broadcast. Every test first pins the zone to UTC
 * and clears the ship's static size, so the first frame shows Jan 1 Thu at midnight and sizes the
 * ship again.
 */
package com.mimetix.spacewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** The jobs of ../shared/JOBS.md, the face started as the watch starts it (WatchFaceExample). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public class SpaceWatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CanvasWatchFaceService.Engine engine;
    /**
     * The last MediaPlayer the face created, caught by the listener set in freshProcess; tests
     * check isPlaying on it after a tap.
     */
    private MediaPlayer laser;

    @Before
    public void freshProcess() {
        // With UTC fixed, the hour, date and AM/PM expectations are exact; the time-zone tests
        // change the face's zone by broadcast instead.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Spaceship keeps the display size and image in static fields that outlive a test, and
        // width 0 marks it as not yet sized.
        Spaceship.width = 0;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> laser = player);
    }

    /**
     * This is the file the face reads at start, so committing to it before startFace sets the
     * stored settings.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("spacewatch", Context.MODE_PRIVATE);
    }

    private void startFace() {
        engine = WatchFaceExample.startFace();
    }

    /** Runs what is due on the main looper, then lets that much time pass. */
    private static void idle(long ms) {
        // idle() first runs work already posted, then advances the clock by ms so timer frames
        // falling due inside that span are drawn.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next frame that the engine's own timer draws, 40 ms on. */
    private ShadowCanvas frame() {
        // Flushing first lets a pending tap or broadcast draw before the history reset, so the
        // returned canvas holds only the next timer frame.
        idle(0);
        // screenCanvas stays null until the engine's first invalidate() creates the screen bitmap.
        if (engine.screenCanvas != null) shadowOf(engine.screenCanvas).resetCanvasHistory();
        idle(40);
        return shadowOf(engine.screenCanvas);
    }

    private static List<String> texts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<>();
        // Text events come back in draw order; in a normal frame that is date, hour, colon,
        // minutes, colon, seconds.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    /** The paint of the hour, the second text of a frame after the date. */
    private static Paint hourPaint(ShadowCanvas canvas) {
        // Index 1 is the hour only while the date is drawn first, which is not the case in ambient
        // mode.
        return canvas.getDrawnTextEvent(1).paint;
    }

    private static String font(Paint paint) {
        // The family name here is the font file name, such as "digitaldream.ttf".
        return ((ShadowLegacyTypeface) Shadow.extract(paint.getTypeface())).getFontDescription().getFamilyName();
    }

    /** Where the frame drew the ship, or -1 where it drew none. */
    private static int shipX(ShadowCanvas canvas) {
        // The canvas description lists each draw call as text, and the group takes the first
        // integer after "at (" in the ship's entry. For example, "... at (138, ..." gives 138.
        Matcher m = Pattern.compile("drawable/ship .* at \\((-?\\d+),").matcher(canvas.getDescription());
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private void tap() {
        // 160, 160 is the centre of the 320 px display that the mdpi qualifiers give.
        engine.onTapCommand(CanvasWatchFaceService.Engine.TAP_TYPE_TOUCH, 160, 160, 0);
    }

    /** Opens the settings screen as the watch does, through the action that the face's manifest entry names. */
    private DigitalWatchFaceConfigActivity openSettings() throws Exception {
        // The watch finds the settings screen through the configuration action in the service's
        // manifest metadata, so resolving that action checks the manifest wiring too.
        ServiceInfo face = app.getPackageManager().getServiceInfo(
                new ComponentName(app, DigitalWatchFaceService.class), PackageManager.GET_META_DATA);
        Intent open = new Intent(face.metaData.getString("com.google.android.wearable.watchface.wearableConfigurationAction"));
        ResolveInfo settings = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(DigitalWatchFaceConfigActivity.class.getName(), settings.activityInfo.name);
        return Robolectric.buildActivity(DigitalWatchFaceConfigActivity.class, open).setup().get();
    }

    /** Opens the settings screen, clicks the button with that label and lets the broadcast arrive. */
    private void click(String label) throws Exception {
        Activity screen = openSettings();
        // The buttons sit two levels below the content view: the first child, then its first
        // child.
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        for (int i = 0; i < column.getChildCount(); i++) {
            View button = column.getChildAt(i);
            // Every child is cast to Button, so any other view in the column would fail the test.
            if (((Button) button).getText().toString().equals(label)) button.performClick();
        }
        // Each button is expected to close the screen, and the label names the failing button.
        assertTrue(label, screen.isFinishing());
        // Delivers the broadcast the screen sent, so the engine applies the setting before the
        // next frame.
        idle(0);
    }

    @Test
    public void showsDateStarsShipAndBlinkingTime() {
        startFace();
        ShadowCanvas canvas = frame();
        // Midnight UTC on the 12-hour clock shows "12", and the seconds are drawn as a separate
        // text.
        assertEquals(Arrays.asList("Jan 1 Thu", "12", ":", "00", ":", "00"), texts(canvas));
        // The 40 circles are the stars.
        assertEquals(40, canvas.getCirclePaintHistoryCount());
        // 138 is the centred left edge: (320 − 44) / 2, which makes the ship 44 px wide.
        assertEquals(138, shipX(canvas));
        boolean hidden = false;
        // At 40 ms a frame, 25 frames span one second, long enough to meet a frame without colons.
        for (int i = 0; i < 25 && !hidden; i++) hidden = !texts(frame()).contains(":");
        assertTrue("the colons blink", hidden);
    }

    @Test
    public void time24ShowsHourFrom0To23() {
        prefs().edit().putBoolean("time24", true).commit();
        startFace();
        // Index 1 is the hour, and with time24 set, midnight shows "0".
        assertEquals("0", texts(frame()).get(1));
    }

    @Test
    public void ambientModeGreysTheTimeAndStopsTheTimer() {
        startFace();
        frame();
        engine.onAmbientModeChanged(true);
        // Clearing the history after the switch means any text seen after idling a full second
        // would come from a timer that kept running.
        shadowOf(engine.screenCanvas).resetCanvasHistory();
        idle(1000);
        assertEquals("the timer stopped", 0, shadowOf(engine.screenCanvas).getTextHistoryCount());
        // In ambient mode the frame comes from onTimeTick, not from the timer.
        engine.onTimeTick();
        ShadowCanvas canvas = shadowOf(engine.screenCanvas);
        // The ambient frame has no date and no seconds, and AM/PM follows the minutes at index 3.
        assertEquals(Arrays.asList("12", ":", "00", "AM"), texts(canvas).subList(0, 4));
        assertEquals(Color.LTGRAY, canvas.getDrawnTextEvent(0).paint.getColor());
        assertEquals(Color.GRAY, canvas.getDrawnTextEvent(3).paint.getColor());
        // No stars and no ship are drawn in ambient mode.
        assertEquals(0, canvas.getCirclePaintHistoryCount());
        assertEquals(-1, shipX(canvas));

        engine.onAmbientModeChanged(false);
        canvas = frame();
        assertEquals(Color.WHITE, hourPaint(canvas).getColor());
        assertEquals(6, texts(canvas).size());
    }

    @Test
    public void muteFadesTheDigitsAndShowsAmPm() {
        startFace();
        // With notifications muted the digits drop to alpha 200, and AM/PM takes the place of the
        // seconds at index 4.
        engine.onInterruptionFilterChanged(CanvasWatchFaceService.Engine.INTERRUPTION_FILTER_NONE);
        ShadowCanvas canvas = frame();
        assertEquals(200, hourPaint(canvas).getAlpha());
        assertEquals("AM", texts(canvas).get(4));
        // 1 is NotificationManager.INTERRUPTION_FILTER_ALL, which brings back full alpha and the
        // seconds.
        engine.onInterruptionFilterChanged(1);
        canvas = frame();
        assertEquals(255, hourPaint(canvas).getAlpha());
        assertEquals(6, texts(canvas).size());
    }

    @Test
    public void tapFiresAShotThatClimbs() {
        prefs().edit().putBoolean("sound", true).commit();
        startFace();
        tap();
        // Before any frame the ship is unsized, so the tap neither draws a shot nor plays the
        // sound.
        assertEquals("a tap before the first frame does nothing", 0, frame().getLinePaintHistoryCount());
        assertFalse(laser.isPlaying());

        tap();
        assertTrue(laser.isPlaying());
        // The line starts at the shot's top end. Spaceship.move lifts it a quarter ship each
        // frame, so the next frame's start is higher.
        float first = frame().getDrawnLine(0).startY;
        assertTrue("the shot is above the ship", first < 253);
        assertTrue("the shot climbs", frame().getDrawnLine(0).startY < first);
    }

    @Test
    public void tiltSteersTheShipAndItComesBack() {
        // The sensor must exist before startFace so that the face can find it when it starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        startFace();
        frame();
        // An x reading of −20 tilts the ship to the right.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {-20, 0, 0}).build());
        List<Integer> xs = new ArrayList<>();
        for (int i = 0; i < 20; i++) xs.add(shipX(frame()));
        // The ship moves 10 px a frame: index 1 is 148 and index 18 is 138 + 18 × 10 = 318. The
        // next frame draws it back at 138.
        assertEquals(148, (int) xs.get(1));
        assertEquals(318, (int) xs.get(18));
        assertEquals("put back at the bottom centre", 138, (int) xs.get(19));
    }

    @Test
    public void timeZoneChangeShowsTheTimeThere() {
        startFace();
        frame();
        // The new zone travels in the "time-zone" extra, and idle(0) delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        idle(0);
        // Kolkata is UTC+5:30, so midnight UTC reads 5:30.
        assertEquals(Arrays.asList("5", ":", "30"), texts(frame()).subList(1, 4));
    }

    @Test
    public void twelveHourClockAndAmPm() {
        startFace();
        // Muting makes the frame draw AM/PM at index 4, so both the hour and the marker can be
        // checked.
        engine.onInterruptionFilterChanged(CanvasWatchFaceService.Engine.INTERRUPTION_FILTER_NONE);
        // Etc zone signs are inverted: GMT-12 is UTC+12, giving noon as "12 PM", and GMT-13 gives
        // 1 PM.
        String[][] cases = {{"UTC", "12", "AM"}, {"Etc/GMT-12", "12", "PM"}, {"Etc/GMT-13", "1", "PM"}};
        for (String[] c : cases) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", c[0]));
            idle(0);
            List<String> texts = texts(frame());
            assertEquals(c[0], Arrays.asList(c[1], c[2]), Arrays.asList(texts.get(1), texts.get(4)));
        }
    }

    @Test
    public void settingsAreRestoredAtStart() {
        prefs().edit().putString("font", "led").putString("color", "red")
                .putBoolean("sound", true).putBoolean("time24", true).commit();
        startFace();
        ShadowCanvas canvas = frame();
        assertEquals("0", texts(canvas).get(1));
        assertEquals(app.getColor(R.color.red), hourPaint(canvas).getColor());
        // The stored name "led" maps to the file digitaldream.ttf.
        assertEquals("digitaldream.ttf", font(hourPaint(canvas)));
        tap();
        assertTrue(laser.isPlaying());
    }

    @Test
    public void unknownStoredNamesFallBackToMonitorAndBlue() {
        // Neither name is known, so the face uses blue and printchar.ttf, the Monitor font.
        prefs().edit().putString("font", "comic").putString("color", "green").commit();
        startFace();
        Paint hour = hourPaint(frame());
        assertEquals(app.getColor(R.color.blue), hour.getColor());
        assertEquals("printchar.ttf", font(hour));
    }

    @Test
    public void pickColour() throws Exception {
        startFace();
        String[][] cases = {{"Blue", "blue"}, {"Amber", "amber"}, {"Red", "red"}, {"White", "white"}};
        // The colours are listed in the same order as cases; White uses Color.WHITE, not a
        // resource.
        int[] colours = {app.getColor(R.color.blue), app.getColor(R.color.amber), app.getColor(R.color.red), Color.WHITE};
        for (int i = 0; i < cases.length; i++) {
            click(cases[i][0]);
            // The stored value is the lower-case name, not the button label.
            assertEquals(cases[i][1], prefs().getString("color", null));
            assertEquals(cases[i][0], colours[i], hourPaint(frame()).getColor());
        }
    }

    @Test
    public void pickFont() throws Exception {
        startFace();
        float led = app.getResources().getDimension(R.dimen.led_digit_size);
        String[][] cases = {{"LED", "led", "digitaldream.ttf"}, {"Monitor", "monitor", "printchar.ttf"}, {"LCD", "lcd", "lcd.ttf"}};
        for (String[] c : cases) {
            click(c[0]);
            assertEquals(c[1], prefs().getString("font", null));
            Paint hour = hourPaint(frame());
            assertEquals(c[2], font(hour));
            // The LED digit size must be used exactly when the label is LED.
            assertEquals(c[0], c[0].equals("LED"), hour.getTextSize() == led);
        }
    }

    @Test
    public void pick12Or24HourTime() throws Exception {
        startFace();
        click("24 hour");
        assertTrue(prefs().getBoolean("time24", false));
        assertEquals("0", texts(frame()).get(1));
        click("12 hour");
        assertFalse(prefs().getBoolean("time24", true));
        assertEquals("12", texts(frame()).get(1));
    }

    @Test
    public void soundOnOrOff() throws Exception {
        startFace();
        frame();
        click("Sound off");
        assertFalse(prefs().getBoolean("sound", true));
        tap();
        assertFalse(laser.isPlaying());
        click("Sound on");
        assertTrue(prefs().getBoolean("sound", false));
        tap();
        assertTrue(laser.isPlaying());
    }

    @Test
    public void speechReplySendsTextAndChangesNoSetting() throws Exception {
        startFace();
        click("Amber");
        DigitalWatchFaceConfigActivity screen = openSettings();
        int sent = shadowOf(app).getBroadcastIntents().size();
        // A cancelled speech result must neither broadcast nor close the screen.
        screen.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("another reply sends nothing", sent, shadowOf(app).getBroadcastIntents().size());
        assertFalse(screen.isFinishing());

        Intent reply = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("red")));
        // A recognised reply closes the screen and sends a broadcast whose type is "text".
        screen.onActivityResult(0, Activity.RESULT_OK, reply);
        assertTrue(screen.isFinishing());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("text", broadcasts.get(broadcasts.size() - 1).getStringExtra("type"));
        idle(0);
        // The spoken word "red" is not taken as a setting, so the colour stays amber.
        assertEquals("amber", prefs().getString("color", null));
        assertEquals(app.getColor(R.color.amber), hourPaint(frame()).getColor());
    }
}
