/*
 * Collects all strokes in one Path that onDraw paints with an anti-aliased round stroke. A touch
 * down starts a subpath. Moves and the final lift append quadratic segments through lineTo, which
 * shares the last point with the touch handler in mLastX/mLastY. clear resets the path, and
 * isEmpty reports whether anything was drawn.
 */
package com.bririzo.merp.ui.widgets.binary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A drawing surface for a signature: the finger's strokes are drawn in black on a white
 * background. The owner renders it into a bitmap with {@link #draw(Canvas)}.
 */
public class SignatureView extends View {

    /**
     * init multiplies this by the display density, so at density 2 the stroke is 6 px wide.
     */
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    /**
     * The last touch point, used by lineTo as the control point of the next segment.
     */
    private float mLastX;
    private float mLastY;

    public SignatureView(Context context) {
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Removes everything drawn so far.
     */
    public void clear() {
        mPath.reset();
        invalidate();
    }

    /**
     * @return true when nothing has been drawn
     */
    public boolean isEmpty() {
        return mPath.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture in the middle of a stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                // A tap leaves a dot.
                mPath.lineTo(x + 0.1f, y + 0.1f);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Points batched into this move event are added first and in order, so fast
                // strokes keep their shape.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel add one more segment toward the lift point, the same way a move
                // does.
                lineTo(x, y);
                invalidate();
                return true;
            default:
                // Other actions, such as a second finger touching down, are not consumed.
                return false;
        }
    }

    private void lineTo(float x, float y) {
        // Quadratic segments through the midpoints give smooth strokes.
        mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
        // For example, a last point of (0,0) and a new point of (10,4) give control (0,0) and a
        // segment ending at (5,2); (10,4) then becomes the last point.
        mLastX = x;
        mLastY = y;
    }
}
