package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry here serves: the
 * settings a watch face asks of the watch's system UI, with only the members that
 * DigitalWatchFaceService uses. The stand-in watch has no system UI, so nothing reads them.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static class Builder {
        public Builder(Service service) {
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        public Builder setCardPeekMode(int peekMode) {
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
