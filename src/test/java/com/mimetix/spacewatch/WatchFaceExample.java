package com.mimetix.spacewatch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does the watch's part for the face under Robolectric. It starts DigitalWatchFaceService
 * as a watch does when the face is picked, lets the engine's own timer draw for about a second and
 * writes the last frame to target/watchface.png. Run it with: mvn -B test -Dtest=WatchFaceExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp-round-mdpi")
public class WatchFaceExample {

    /** Starts the service and its engine through the calls a watch makes, up to the face showing. */
    static CanvasWatchFaceService.Engine startFace() {
        String lazer = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.lazer;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lazer), new ShadowMediaPlayer.MediaInfo());
        DigitalWatchFaceService service = Robolectric.setupService(DigitalWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void showFace() throws Exception {
        CanvasWatchFaceService.Engine engine = startFace();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File png = new File("target/watchface.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            engine.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Watch face frame: " + png.getAbsolutePath());
    }
}
