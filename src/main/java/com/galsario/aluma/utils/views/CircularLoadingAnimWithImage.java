/*
 * Draws an optional drawable inside the largest square centred in the view and, while spinning, a
 * quarter-circle arc around it that moves forward every frame. startSpinning and stopSpinning only
 * set a flag and invalidate. onDraw posts the next animation frame for as long as the flag is set,
 * so the arc keeps turning until stopSpinning, after which the next draw shows only the image.
 */
package com.galsario.aluma.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galsario.aluma.R;

/**
 * The image given as android:src, with an arc spinning around it between startSpinning and
 * stopSpinning.
 */
public class CircularLoadingAnimWithImage extends View {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Drawable image;
    private boolean isSpinning;
    private float startAngle;

    public CircularLoadingAnimWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:src from the layout. When no src is given the drawable is null and only
        // the arc can be drawn.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        image = a.getDrawable(0);
        a.recycle();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void startSpinning() {
        isSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        isSpinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is one twelfth of the square's side. For a 120 by 200 px view the side is
        // 120, the stroke is 10 px and the image is inset by 20 px on each side.
        float stroke = size / 12f;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        if (image != null) {
            int inset = (int) (stroke * 2);
            image.setBounds((int) left + inset, (int) top + inset, (int) (left + size) - inset, (int) (top + size) - inset);
            image.draw(canvas);
        }
        if (isSpinning) {
            arcPaint.setStrokeWidth(stroke);
            // The bounds are pulled in by half a stroke so the stroke's outer edge stays inside
            // the square.
            arcBounds.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
            canvas.drawArc(arcBounds, startAngle, 90, false, arcPaint);
            // The arc moves 6 degrees per frame, so a full turn takes 60 frames. The modulo keeps
            // the angle in [0, 360).
            startAngle = (startAngle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
