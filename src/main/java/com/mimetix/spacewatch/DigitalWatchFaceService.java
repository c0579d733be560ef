/*
 * Draws an animated digital watch face: a starfield streaming out from the centre, a tilt-steered
 * ship image, a date line, and hour:minute followed by either seconds (interactive) or an AM/PM
 * marker (ambient or mute). The display settings (colour, font, 24-hour, sound) live in static
 * fields. They are loaded from shared preferences in onCreate and changed by a broadcast receiver,
 * which saves them back and sets configChanged; the next onDraw sees that flag and calls setMode
 * to rebuild the paints. While the face is visible and interactive, a Handler redraws about every
 * 40 ms; in ambient mode only the system time tick redraws. The accelerometer steers the ship, and
 * taps fire it and can play a sound.
 */
package com.mimetix.spacewatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.Random;
import java.util.TimeZone;

public class DigitalWatchFaceService extends CanvasWatchFaceService {

    private static final String TAG = "Space Watch";
    /**
     * Active typeface, chosen from the three loaded fonts by fontMode; assigned in Engine.onCreate
     * and again in setMode.
     */
    private static Typeface sFont;
    private static Typeface monFont;
    private static Typeface ledFont;
    private static Typeface lcdFont;
    private static boolean time24 = false;
    private static ColorMode colorMode = ColorMode.white;
    private static FontMode fontMode = FontMode.monitor;
    /**
     * Set by configReceiver and cleared by onDraw, which then calls setMode; it is static, so it
     * stays set until a frame is drawn.
     */
    private static boolean configChanged = false;

    private enum ColorMode { blue, amber, red, white};
    private enum FontMode {monitor, led, lcd};

    /**
     * A 40 ms period gives about 25 redraws per second while interactive.
     */
    private static final long NORMAL_UPDATE_RATE_MS = 40;
    private static final long MUTE_UPDATE_RATE_MS = 40;

    private MediaPlayer spaceShipAudio;
    private SharedPreferences pref;

    private Random rnd = new Random();
    private Paint starPaint = new Paint();
    private boolean soundOn = false;

    /**
     * Filled in onCreate; each star is drawn and then moved once per interactive frame.
     */
    private Star[] stars = new Star[40];

    /**
     * One particle with position, per-frame velocity, radius and fill colour; draw reuses the
     * service-wide starPaint, only changing its colour.
     */
    private final class Star {
        float x;
        float y;
        float speedX;
        float speedY;
        float size;
        int color;

        public Star(float x, float y, float speedX, float speedY, float size, int color) {
            this.x = x;
            this.y = y;
            this.speedX = speedX;
            this.speedY = speedY;
            this.size = size;
            this.color = color;
        }

        /**
         * Each call moves the star, then speeds it up by 10% and grows it by 2%, so a star
         * starting at speed 2 moves 2, 2.2, 2.42... pixels per frame and accelerates towards the
         * edge.
         */
        public void move(int dispWidth, int dispHeight) {
            x += speedX;
            y += speedY;
            speedX *= 1.1;
            speedY *= 1.1;
            size *= 1.02;

            // once off screen, respawn near the centre with a new random velocity
            if (x < 0 || x > dispWidth || y < 0 || y > dispHeight) {
                size = 1.2f;
                speedX = rnd.nextFloat() * 8 - 4;
                speedY = rnd.nextFloat() * 8 - 4;

                // The offset takes the sign of the new velocity, so the star starts up to 5 px
                // from the centre on the side it is heading to; e.g. width 320 and speedX -2.5
                // give x in (155, 160]. dispWidth/2 is integer division.
                x = dispWidth/2 + rnd.nextFloat() * (speedX < 0 ? -5 : 5);
                y = dispHeight/2 + rnd.nextFloat() * (speedY < 0 ? -5 : 5);
            }
        }
        public void draw(Canvas canvas) {
            starPaint.setColor(color);
            canvas.drawCircle(x, y, size, starPaint);
        }
    }

    /**
     * Exact, case-sensitive match; any other text returns null, which callers treat as "not a
     * colour".
     */
    public ColorMode getColorMode(String color) {
        return color.equals("white") ? ColorMode.white : color.equals("red")? ColorMode.red :
               color.equals("amber") ? ColorMode.amber : color.equals("blue")? ColorMode.blue: null;
    }

    /**
     * Same scheme for fonts; configReceiver tries a "type" value as a colour first and only then
     * as a font, so one extra can carry either.
     */
    public FontMode getFontMode(String fnt) {
        return  fnt.equals("monitor")? FontMode.monitor: fnt.equals("led")? FontMode.led:
                (fnt.equals("lcd"))? FontMode.lcd: null;
    }

    /**
     * Stored defaults are font "lcd" and colour "white". An unrecognised stored font falls back to
     * monitor and an unrecognised colour to blue, while any exception while reading gives white
     * and monitor.
     */
    @Override public void onCreate() {
        super.onCreate();
        try {
            pref = getSharedPreferences("spacewatch", MODE_PRIVATE);
            String font = pref.getString("font", "lcd");
            String color = pref.getString("color", "white");
            soundOn = pref.getBoolean("sound", false);
            FontMode fm = getFontMode(font);
            if (fm != null) fontMode = fm; else fontMode = FontMode.monitor;
            ColorMode cm = getColorMode(color);
            if (cm != null) colorMode = cm; else colorMode = ColorMode.blue;
            time24 = pref.getBoolean("time24", false);
        } catch (Exception e) {
            colorMode = ColorMode.white; fontMode = FontMode.monitor;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mimetix.spacewatch");
        registerReceiver(configReceiver, intentFilter);
        for (int i = 0; i < stars.length; i++) {
            // Every star starts at the fixed point (160, 160) with velocity components in [-4, 4),
            // so the first stars fan out from there until they respawn around the real centre.
            stars[i] = new Star(160, 160, rnd.nextFloat() * 8 - 4, rnd.nextFloat() * 8 - 4, 1.2f, Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
        }
        // Loads the tap sound at half volume on both channels. Exceptions from prepare are caught
        // and ignored, so onCreate continues either way.
        spaceShipAudio = MediaPlayer.create(this,R.raw.lazer);
        spaceShipAudio.setVolume(0.5f,0.5f);
        try { spaceShipAudio.prepare(); } catch(Exception e) {}
    }

    /**
     * Undoes the receiver registration made in onCreate and frees the player.
     */
    @Override public void onDestroy() {
        unregisterReceiver(configReceiver);
        spaceShipAudio.release();
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() { return new Engine(); }

    /**
     * Handles only the first extra present, in the order type, time, sound. An unrecognised "type"
     * leaves both modes unchanged but still sets configChanged. A "time" of exactly "24" selects
     * 24-hour; any other value selects 12-hour.
     */
    final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.mimetix.spacewatch")) {
                if (intent.hasExtra("type")) {
                    String type = intent.getStringExtra("type");
                    ColorMode cm = getColorMode(type);
                    if (cm != null) colorMode = cm;
                    else {
                        FontMode fm = getFontMode(type);
                        if (fm != null) fontMode = fm;
                    }
                    configChanged = true;
                } else if (intent.hasExtra("time"))  {
                    String t24 = intent.getStringExtra("time");
                    time24 = t24.equals("24");
                    configChanged = true;
                } else if (intent.hasExtra("sound")) {
                    soundOn = intent.getBooleanExtra("sound", false);
                    configChanged = true;
                }
                // Because configChanged stays set until onDraw clears it, a broadcast with none of
                // these extras still saves the settings if an earlier change has not yet been
                // drawn.
                if (configChanged) {
                    try {
                        SharedPreferences.Editor editor = pref.edit();
                        // All four settings are written every time, using the same strings that
                        // getColorMode and getFontMode accept, so onCreate can read them back; any
                        // colour other than white, amber or red is stored as "blue". commit writes
                        // synchronously, and errors are ignored.
                        if (colorMode == ColorMode.white) editor.putString("color", "white");
                        else if (colorMode == ColorMode.amber) editor.putString("color", "amber");
                        else if (colorMode == ColorMode.red) editor.putString("color", "red");
                        else editor.putString("color", "blue");
                        if (fontMode == FontMode.led) editor.putString("font", "led");
                        else if (fontMode == FontMode.lcd) editor.putString("font", "lcd");
                        else editor.putString("font", "monitor");
                        editor.putBoolean("time24", time24);
                        editor.putBoolean("sound", soundOn);
                        editor.commit();
                    } catch (Exception e) {}
                }
            }
        }
    };

    /**
     * Draws on the watch surface. It also listens to the accelerometer, which is registered only
     * while the face is visible.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements SensorEventListener {
        static final int MSG_UPDATE_TIME = 0;
        static final int NORMAL_ALPHA = 255;
        /**
         * 200 of 255 is about 78% opacity, applied to the main digits when the interruption filter
         * is NONE.
         */
        static final int MUTE_ALPHA = 200;
        static final String COLON_STRING = ":";

        /**
         * Period used by updateTimeHandler to schedule the next redraw.
         */
        long userUpdateRateMs = NORMAL_UPDATE_RATE_MS;

        Paint datePaint;
        Paint hourPaint;
        Paint minutePaint;
        Paint secondPaint;
        Paint ampmPaint;
        Paint colonPaint;
        float colonWidth;
        /**
         * Set in onApplyWindowInsets: the left edge and baseline of the time row; the date is
         * drawn 70 px above the baseline.
         */
        float xOffset;
        float yOffset;
        String amString;
        String pmString;
        int digitsColor;
        int dimDigitsColor;

        /**
         * Recomputed every frame: true during the first half of each second.
         */
        boolean shouldDrawColons;
        Time currentTime;

        /**
         * Guards both the time-zone receiver and the accelerometer listener, so each is registered
         * or unregistered at most once per visibility change.
         */
        boolean registeredTimeZoneReceiver = false;

        boolean mute;
        boolean lowBitAmbient;
        String date = "";
        SensorManager sensorManager;

        /**
         * Its shared Spaceship size and image fields are set on the first onDraw.
         */
        Spaceship ship = new Spaceship();

        float sensorX;
        float sensorY;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // All three fonts are loaded into static fields so that setMode can switch between
            // them later without reloading.
            monFont = Typeface.createFromAsset(DigitalWatchFaceService.this.getAssets(), "printchar.ttf");
            ledFont = Typeface.createFromAsset(DigitalWatchFaceService.this.getAssets(), "digitaldream.ttf");
            lcdFont = Typeface.createFromAsset(DigitalWatchFaceService.this.getAssets(), "lcd.ttf");
            if (fontMode == FontMode.led)
                sFont = ledFont;
            else if (fontMode == FontMode.lcd)
                sFont = lcdFont;
            else
                sFont = monFont;

            // Accepting taps routes touches to onTapCommand; the system clock is hidden because
            // the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(DigitalWatchFaceService.this)
                    .setAcceptsTapEvents(true)
                    .setShowSystemUiTime(false)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setStatusBarGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .build());

            datePaint = new Paint();
            datePaint.setTextAlign(Paint.Align.CENTER);
            datePaint.setTypeface(sFont);
            hourPaint = new Paint();
            hourPaint.setTypeface(sFont);
            minutePaint = new Paint();
            minutePaint.setTypeface(sFont);
            secondPaint = new Paint();
            secondPaint.setTypeface(sFont);
            ampmPaint = new Paint();
            ampmPaint.setTypeface(sFont);
            colonPaint = new Paint();
            colonPaint.setTypeface(sFont);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // setMode must run after all six paints exist, because it sets colour, typeface and
            // size on each of them.
            setMode();
            currentTime = new Time();
        }

        /**
         * Maps colorMode to a bright/dim colour pair from resources (white uses WHITE and GRAY
         * directly). The digits and date get the bright colour, and the colons and AM/PM get the
         * dim one. It then applies the font and its text sizes and re-measures colonWidth. It runs
         * at creation and from onDraw after a settings change.
         */
        public void setMode() {
            Resources resources = DigitalWatchFaceService.this.getResources();
            amString = resources.getString(R.string.digital_am);
            pmString = resources.getString(R.string.digital_pm);
            if (colorMode == ColorMode.amber) {
                digitsColor = resources.getColor(R.color.amber);
                dimDigitsColor = resources.getColor(R.color.amber_dim);
            }
            else if (colorMode == ColorMode.red) {
                digitsColor = resources.getColor(R.color.red);
                dimDigitsColor = resources.getColor(R.color.red_dim);
            } else if (colorMode == ColorMode.blue) {
                digitsColor = resources.getColor(R.color.blue);
                dimDigitsColor = resources.getColor(R.color.blue_dim);
            } else {
                digitsColor = Color.WHITE;
                dimDigitsColor = Color.GRAY;
            }
            datePaint.setColor(digitsColor);
            hourPaint.setColor(digitsColor);
            minutePaint.setColor(digitsColor);
            secondPaint.setColor(digitsColor);
            ampmPaint.setColor(dimDigitsColor);
            colonPaint.setColor(dimDigitsColor);
            if (fontMode == FontMode.led)
                sFont = ledFont;
            else if (fontMode == FontMode.lcd)
                sFont = lcdFont;
            else
                sFont = monFont;

            datePaint.setTypeface(sFont);
            hourPaint.setTypeface(sFont);
            minutePaint.setTypeface(sFont);
            secondPaint.setTypeface(sFont);
            ampmPaint.setTypeface(sFont);
            colonPaint.setTypeface(sFont);

            // Only the LED font has its own size dimensions; monitor and lcd share the standard
            // ones.
            float digitSize = resources.getDimension( fontMode == FontMode.led ? R.dimen.led_digit_size : R.dimen.digit_size);
            float amPmSize = resources.getDimension(fontMode == FontMode.led? R.dimen.led_am_pm_size : R.dimen.am_pm_size);
            float dateSize = resources.getDimension(fontMode == FontMode.led? R.dimen.led_date_size : R.dimen.date_size);

            datePaint.setTextSize(dateSize);
            hourPaint.setTextSize(digitSize);
            minutePaint.setTextSize(digitSize);
            secondPaint.setTextSize(digitSize);
            ampmPaint.setTextSize(amPmSize);
            colonPaint.setTextSize(digitSize);
            colonWidth = colonPaint.measureText(COLON_STRING);

        }

        @Override
        public void onDestroy() {
            // Drops any pending redraw so the self-rescheduling handler stops with the engine.
            updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            if (tapType == TAP_TYPE_TOUCH) {
                // Spaceship.width is zero until the first onDraw sizes and places the ship, so
                // taps before then are ignored; the sound plays only when soundOn is set.
                if (ship != null && Spaceship.width > 0) {
                    ship.fire();
                    if (soundOn) {
                        spaceShipAudio.start();

                    }
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Becoming visible registers the time-zone receiver and accelerometer and reloads the
            // current zone; hiding unregisters them. updateTimer then starts or stops the redraw
            // loop to match.
            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                currentTime.clear(TimeZone.getDefault().getID());
                currentTime.setToNow();
            } else {
                unregisterReceiver();
            }

            updateTimer();
        }

        /**
         * Registers the accelerometer at normal delay next to the time-zone receiver, so tilt
         * readings arrive only while the face is visible.
         */
        private void registerReceiver() {
            if (registeredTimeZoneReceiver) { return; }
            registeredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            DigitalWatchFaceService.this.registerReceiver(timeZoneReceiver, filter);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        private void unregisterReceiver() {
            if (!registeredTimeZoneReceiver) { return; }
            registeredTimeZoneReceiver = false;
            DigitalWatchFaceService.this.unregisterReceiver(timeZoneReceiver);
            sensorManager.unregisterListener(this);
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            Resources resources = DigitalWatchFaceService.this.getResources();
            boolean isRound = insets.isRound();
            xOffset = resources.getDimension(isRound? R.dimen.x_offset_round: R.dimen.x_offset);
            yOffset = resources.getDimension(isRound? R.dimen.y_offset_round: R.dimen.y_offset);
            float digitSize = resources.getDimension(fontMode == FontMode.led? R.dimen.led_digit_size : R.dimen.digit_size);
            float amPmSize = resources.getDimension(fontMode == FontMode.led? R.dimen.led_am_pm_size : R.dimen.am_pm_size);
            float dateSize = resources.getDimension(fontMode == FontMode.led? R.dimen.led_date_size : R.dimen.date_size);
            datePaint.setTextSize(dateSize);

            hourPaint.setTextSize(digitSize);
            minutePaint.setTextSize(digitSize);
            secondPaint.setTextSize(digitSize);
            ampmPaint.setTextSize(amPmSize);
            // colonWidth is measured here and in setMode, and reused as the fixed advance for every
            // colon in onDraw.
            colonPaint.setTextSize(digitSize);
            colonWidth = colonPaint.measureText(COLON_STRING);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            boolean burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            hourPaint.setTypeface(sFont);
            // Reapplies the current typeface to hourPaint and stores the low-bit ambient flag.
            lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Redraws on each system time tick, which keeps the time current in ambient mode,
            // where the handler loop is stopped.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Ambient uses fixed greys, light grey for hours and minutes and grey for the rest,
            // while interactive mode restores the configured colours. updateTimer then stops or
            // restarts the handler loop.
            adjustPaintColorToCurrentMode(hourPaint, digitsColor, Color.LTGRAY);
            adjustPaintColorToCurrentMode(minutePaint, digitsColor, Color.LTGRAY);
            adjustPaintColorToCurrentMode(secondPaint, digitsColor, Color.GRAY);
            adjustPaintColorToCurrentMode(datePaint, digitsColor, Color.GRAY);
            adjustPaintColorToCurrentMode(colonPaint, dimDigitsColor, Color.GRAY);
            adjustPaintColorToCurrentMode(ampmPaint, dimDigitsColor, Color.GRAY);
            invalidate();
            updateTimer();
        }

        private void adjustPaintColorToCurrentMode(Paint paint, int interactiveColor, int ambientColor) {
            // setColor also sets the alpha, so the mute fade is kept.
            int alpha = paint.getAlpha();
            paint.setColor(isInAmbientMode() ? ambientColor : interactiveColor);
            // E.g. in mute the alpha 200 is read, setColor(Color.LTGRAY) raises it to 255, and
            // this line puts 200 back.
            paint.setAlpha(alpha);
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Mute is on only for the NONE filter. The dimming applies to hours, minutes, colons
            // and AM/PM; seconds and the date keep full opacity. Paints and redraw change only
            // when the mute state actually flips.
            boolean inMuteMode = interruptionFilter == INTERRUPTION_FILTER_NONE;
            setInteractiveUpdateRateMs(NORMAL_UPDATE_RATE_MS);
            if (mute != inMuteMode) {
                mute = inMuteMode;
                int alpha = inMuteMode ? MUTE_ALPHA : NORMAL_ALPHA;
                hourPaint.setAlpha(alpha);
                minutePaint.setAlpha(alpha);
                colonPaint.setAlpha(alpha);
                ampmPaint.setAlpha(alpha);
                invalidate();
            }
        }

        public void setInteractiveUpdateRateMs(long updateRateMs) {
            if (updateRateMs == userUpdateRateMs) { return; }
            userUpdateRateMs = updateRateMs;

            // Stop and restart the timer so the new update rate takes effect immediately.
            if (shouldTimerBeRunning()) {
                updateTimer();
            }
        }

        private void updatePaintIfInteractive(Paint paint, int interactiveColor) {
            // Changes the colour only in interactive mode and only for a non-null paint.
            if (!isInAmbientMode() && paint != null) {
                paint.setColor(interactiveColor);
            }
        }

        private String formatTwoDigitNumber(int number) {
            // Zero-pads to two digits, e.g. 7 becomes "07"; 42 stays "42".
            return String.format("%02d", number);
        }

        private int convertTo12Hour(int hour) {
            // Hours run 0 to 23: 0 gives 12, 13 gives 1, and 12 stays 12.
            int result = hour % 12;
            return (result == 0) ? 12: result;
        }

        private String getAmPmString(int hour) {
            // Hours 0 to 11 are AM and 12 to 23 are PM.
            return (hour < 12) ? amString : pmString;
        }
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            int w = bounds.width();
            int h = bounds.height();
            // The static Spaceship.width doubles as a "ship initialised" flag. On a 320 px square,
            // size = 45 and msize = 22, so the ship goes to x = 160 - 22 = 138 and y = 320 - 67 =
            // 253. On later frames it is put back at the same spot whenever its position leaves
            // the bounds.
            if (Spaceship.width == 0) {
                int size = w/7;
                Spaceship.width = w;
                Spaceship.height = h;
                Spaceship.size = size;
                Spaceship.msize = size/2;
                Spaceship.image = getBitmap(R.drawable.ship, size, size);
                ship.show(w / 2 - size / 2, h - 3 * size / 2);
            } else if (ship.x < 0 || ship.x > w || ship.y < 0 || ship.y > h) ship.show(w/2 - Spaceship.msize, h - 3*Spaceship.size/2);
            // Applies settings changed by configReceiver before this frame is drawn.
            if (configChanged) {
                configChanged = false;
                setMode();
            }
            currentTime.setToNow();
            // Builds a date such as "Mar 5 Tue". %e space-pads single-digit days and trim drops
            // that pad.
            date = currentTime.format("%b ") + currentTime.format("%e %a").trim();
            shouldDrawColons = (System.currentTimeMillis() % 1000) < 500;
            canvas.drawColor(Color.BLACK);

            // The date, stars and ship appear only in interactive mode, so ambient shows just the
            // time on black. Each star is drawn before it moves, so its new position shows on the
            // next frame.
            if (!isInAmbientMode()) {
                canvas.drawText(date, w/2, yOffset - 70, datePaint);
                for (Star s: stars) {
                    s.draw(canvas); s.move(w, h);
                }
                ship.draw(canvas);
                ship.move();
            }

            // The time row is laid out left to right from xOffset, with each piece advancing x by
            // its measured width.
            float x = xOffset;
            String hourString = String.valueOf(time24 ? currentTime.hour : convertTo12Hour(currentTime.hour));
            // A one-digit hour starts 18 px further right, e.g. "9" is drawn at xOffset + 18.
            if (hourString.length() == 1) x += 9*2;
            canvas.drawText(hourString, x, yOffset, hourPaint);
            x += hourPaint.measureText(hourString);

            // In ambient or mute the first colon is always drawn; otherwise it blinks. x advances
            // either way, so the minutes never shift.
            if (isInAmbientMode() || mute || shouldDrawColons) {
                canvas.drawText(COLON_STRING, x, yOffset, colonPaint);
            }
            x += colonWidth;

            String minuteString = formatTwoDigitNumber(currentTime.minute);
            canvas.drawText(minuteString, x, yOffset, minutePaint);
            x += minutePaint.measureText(minuteString);

            // Ambient and mute show no seconds. In 12-hour mode they put AM/PM one colon width
            // after the minutes; in 24-hour mode they show nothing more. Interactive mode shows a
            // blinking colon and two-digit seconds.
            if (isInAmbientMode() || mute) {
                if (!time24) {
                    x += colonWidth;
                    canvas.drawText(getAmPmString(currentTime.hour), x, yOffset, ampmPaint);
                }
            } else {
                if (shouldDrawColons)
                    canvas.drawText(COLON_STRING, x, yOffset, colonPaint);
                x += colonWidth;
                canvas.drawText(formatTwoDigitNumber(currentTime.second), x, yOffset, secondPaint);
           }

        }

        private void updateTimer() {
            // Clears any queued redraw before sending one immediately, so at most one redraw
            // message is ever pending; the handler then reschedules itself.
            updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) { updateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME); }
        }

        private boolean shouldTimerBeRunning() {
            // The redraw loop runs only while the face is visible and interactive.
            return isVisible() && !isInAmbientMode();
        }

        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets the time to the zone named in the broadcast's "time-zone" extra, then
                // reloads the current moment.
                currentTime.clear(intent.getStringExtra("time-zone"));
                currentTime.setToNow();
            }
        };

        /**
         * Each message redraws and, while the loop should run, queues the next one; onDestroy and
         * updateTimer remove pending messages.
         */
        final Handler updateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns redraws to multiples of the period: at a clock reading ending
                            // in 1013 ms, 1013 % 40 = 13, so the delay is 27 ms and the next
                            // redraw lands on 1040.
                            long delayMs = userUpdateRateMs - ( timeMs % userUpdateRateMs);
                            updateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For the accelerometer, values[0] and values[1] are the x and y accelerations. dir is
            // set to the negated half of x, e.g. x = 4 gives dir = -2.
            sensorX = event.values[0];
            sensorY = event.values[1];

            if (ship != null) {
                ship.dir = -sensorX * 0.5f;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Decodes the resource at full size and returns a filtered copy scaled to exactly width by
     * height; onDraw asks for a square of side w/7 for the ship.
     */
    private Bitmap getBitmap(int res, int width, int height) {
        Bitmap image = BitmapFactory.decodeResource(getResources(), res);
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
