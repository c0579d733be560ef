package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

/**
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here serves.
 * It holds only the members that DigitalWatchFaceService uses. It also stands in for the watch: the
 * engine keeps the visibility and ambient mode that the watch reports, and invalidate() draws one
 * frame at once into a bitmap the size of the display, which the start example and the tests read.
 */
public abstract class CanvasWatchFaceService extends Service {

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
        public static final int TAP_TYPE_TOUCH = 0;
        public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

        private boolean visible;
        private boolean ambient;
        /** The watch's screen: the last frame that invalidate() drew, and the canvas over it. */
        public Bitmap screen;
        public Canvas screenCanvas;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        public void invalidate() {
            if (screen == null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                screenCanvas = new Canvas(screen);
            }
            onDraw(screenCanvas, new Rect(0, 0, screen.getWidth(), screen.getHeight()));
        }
    }
}
