/*
 * Settings screen for a digital watch face. Each button handler sends one broadcast with one
 * setting and closes the screen. The speech path is separate: the platform speech recognizer is
 * launched, and when it returns successfully, onActivityResult sends a broadcast with a "type" of
 * "text". Handlers share no state. The only link is SPEECH_REQUEST_CODE, which ties the recognizer
 * launch to its result.
 */
package com.mimetix.spacewatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;

import java.util.List;

/**
 * Each handler below sends one broadcast with the action "com.mimetix.spacewatch" and a single
 * extra, then closes the screen, so one tap changes exactly one setting. A receiver must be
 * registered for that exact action string.
 */
public class DigitalWatchFaceConfigActivity extends Activity {

    private static final String TAG = "Space Watch";
    /**
     * Package-visible rather than private, so other classes in this package can read this path.
     */
    static final String PATH = "/watch_face_config/Digital";

    // Request code for launching the speech recognizer intent
    private static final int SPEECH_REQUEST_CODE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The digital_config layout provides the buttons whose taps reach the public handlers
        // below.
        setContentView(R.layout.digital_config);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The public void signature with a single View parameter is the form an android:onClick layout
     * attribute requires. Renaming a handler or changing its signature breaks that link.
     */
    public void selectBlue(View V)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        // The "type" key is shared by colour values (blue, amber, red, white), font values
        // (monitor, led, lcd) and "text", so a receiver must tell them apart by value alone.
        broadcastIntent.putExtra("type", "blue");
        sendBroadcast(broadcastIntent);
        // sendBroadcast returns without waiting for receivers, so closing the activity straight
        // away does not stop delivery.
        finish();
    }

    public void selectAmber(View V)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("type", "amber");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void selectRed(View V)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("type", "red");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void selectWhite(View V)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("type", "white");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void setMonitorFont(View v)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("type", "monitor");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void setLEDFont(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("type", "led");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void setLCDFont(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("type", "lcd");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void set12(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        // The hour format travels as the string "12" or "24", not as an int, so a receiver must
        // read it with getStringExtra.
        broadcastIntent.putExtra("time", "12");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void set24(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("time", "24");
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void soundOn(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        // Unlike the other settings, sound is a boolean extra, so a receiver reads it with
        // getBooleanExtra.
        broadcastIntent.putExtra("sound", true);
        sendBroadcast(broadcastIntent);
        finish();
    }

    public void soundOff(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimetix.spacewatch");
        broadcastIntent.putExtra("sound", false);
        sendBroadcast(broadcastIntent);
        finish();
    }

    /**
     * Fire an intent to start the speech recognition activity.
     */
    private void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model asks for general dictation rather than search-style phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The result comes back asynchronously through onActivityResult, tagged with this request
        // code.
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled recognizer or any other request code skips this branch and only reaches the
        // super call.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Only the first entry, the recognizer's top candidate, is taken.
            String spokenText = results.get(0);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mimetix.spacewatch");
            broadcastIntent.putExtra("type", "text");
            sendBroadcast(broadcastIntent);
            finish();
        }
        // Runs on every path, including after finish() in the success branch.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
