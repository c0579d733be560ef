package com.mimetix.spacewatch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The wearer's ship: drawn near the bottom of the face, steered sideways by tilting the watch and
 * firing laser shots that climb up the screen.
 */
public class Spaceship {
    /**
     * Set by the engine on the first frame: the display size, the ship's side and half of it, and
     * its image scaled to that side. width == 0 means the ship has not been sized yet.
     */
    static int width, height, size, msize;
    static Bitmap image;

    private static final Paint laserPaint = new Paint();

    static {
        laserPaint.setColor(Color.GREEN);
        laserPaint.setStrokeWidth(3);
    }

    /** Top-left corner of the ship. */
    float x, y;
    /** Sideways move per frame, set from the accelerometer. */
    float dir;
    /** Top ends of the laser shots in flight; each shot is msize long. */
    private final List<PointF> shots = new ArrayList<>();

    public void show(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Called once a frame: the ship moves across by dir and each shot climbs a quarter ship. */
    public void move() {
        x += dir;
        for (Iterator<PointF> it = shots.iterator(); it.hasNext(); ) {
            PointF shot = it.next();
            shot.y -= size / 4f;
            if (shot.y + msize < 0) it.remove();
        }
    }

    /** Launches a shot from the ship's nose, the middle of its top edge. */
    public void fire() {
        shots.add(new PointF(x + msize, y - msize));
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(image, x, y, null);
        for (PointF shot : shots) {
            canvas.drawLine(shot.x, shot.y, shot.x, shot.y + msize, laserPaint);
        }
    }
}
