package android.support.wearable.watchface;

import android.app.Service;

/**
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry here serves: the
 * settings a watch face asks of the watch's system UI, with only the members that
 * DigitalWatchFaceService uses.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private boolean acceptsTapEvents;
    private boolean showSystemUiTime;
    private int cardPeekMode;
    private int statusBarGravity;
    private int backgroundVisibility;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        public Builder(Service service) {
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            style.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setCardPeekMode(int peekMode) {
            style.cardPeekMode = peekMode;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            style.statusBarGravity = gravity;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public WatchFaceStyle build() {
            return style;
        }
    }
}
