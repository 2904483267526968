package com.huawei.norvovel.otaupgrade.cableupgrade.ui.circle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.norvovel.R;

/**
 * Draws a ring of short radial scale lines around the view centre. Sizes come from dimension
 * resources, and the setters only take effect at the next measure or refresh.
 */
public class StaticCircleView extends View {
    // width of entire above the background image view
    public float width;
    // inner circle surround by scale
    public float radius;
    // rate of scale angle
    public float angleOffset;
    // length of line
    public float paintLength;
    // width of line
    public float lineWidth;
    public float[] linePoints;
    public Paint paint;
    public int centerX;
    public int centerY;
    public Context context;

    public StaticCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        angleOffset = getResources().getDimension(R.dimen.circle_view_scale);
        paintLength = getResources().getDimension(R.dimen.circle_view_scale_lenth);
        lineWidth = getResources().getDimension(R.dimen.circle_view_scale_width);
        width = getResources().getDimension(R.dimen.above_background_image_size);
        radius = getResources().getDimension(R.dimen.circle_inner_radiux);
        this.context = context;
    }

    /**
     * fill the start and stop points of every scale line
     *
     * @param start  the outer circle start angle(0-360)
     * @param points line point float
     * @param length number of scale lines
     */
    public final void fillArcPoints(float start, float[] points, int length) {
        float startAngle = start;
        int index = 0;
        for (int i = 0; i < length; i++) {
            // Each scale line lies on the ray at startAngle, from radius out to radius +
            // paintLength. It is stored as four floats (startX, startY, stopX, stopY), the layout
            // Canvas.drawLines expects.
            float startX = centerX + (float)(radius * Math.cos(Math.toRadians(startAngle)));
            points[index++] = startX;
            float startY = centerY + (float)(radius * Math.sin(Math.toRadians(startAngle)));
            points[index++] = startY;
            float stopX = centerX + (float) ((radius + paintLength) * Math.cos(Math.toRadians(startAngle)));
            points[index++] = stopX;
            float stopY = centerY + (float) ((radius + paintLength) * Math.sin(Math.toRadians(startAngle)));
            points[index++] = stopY;
            startAngle += angleOffset;
        }
    }

    /**
     * refresh the view if needed
     */
    public void refresh() {
        setup(context);
        invalidate();
    }

    /**
     * draw arc with line
     *
     * @param start start angle(0-360)
     * @param stop  stop angle(0-360)
     * @param paint paint
     */
    public final void drawArc(Canvas canvas, float start, float stop, Paint paint) {
        float starts = start;
        float total = stop - start;
        float offset = angleOffset;
        paint.setColor(getResources().getColor(R.color.circle_view_line));
        // drawLines takes its offset and count in floats, not lines, so line counts are multiplied
        // by 4. With angleOffset 6, start 0 and stop 360: startIndex 0, count 240, i.e. 60 lines.
        int startIndex = (int) (4.0f * (starts / offset));
        int count = (int) ((4.0f * total) / offset);
        canvas.drawLines(linePoints, startIndex, count, paint);
    }

    /**
     * prepare the paint
     *
     * @param context context
     */
    public final void setup(Context context) {
        // Both centre coordinates come from width, so the ring is centred only when the view is
        // square at that size.
        float size = width / 2;
        centerX = (int) size;
        centerY = (int) (width / 2);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(R.color.circle_view_line));
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // One line per angleOffset step over a full turn. The array needs four floats per line
        // because fillArcPoints writes four each. With angleOffset 6 that is 60 lines in 240
        // floats.
        linePoints = new float[(int) ((360 / angleOffset) * 4)];
        int length = (int) (360 / angleOffset);
        // Starting at -90 degrees puts the first line straight up, since the canvas y axis points
        // down.
        fillArcPoints(-90, linePoints, length);
    }

    /**
     * draw things we need
     *
     * @param canvas canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawArc(canvas, 0.0f, 360.0f, paint);
    }

    /**
     * measures the view and rebuilds the scale lines
     *
     * @param widthMeasureSpec  the width
     * @param heightMeasureSpec the height
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Points are rebuilt on every measure, so changed radius, width or offset values are
        // picked up here.
        setup(context);
    }

    public void setAngleOffset(float angleOffset) {
        this.angleOffset = angleOffset;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPaintLength(float paintLength) {
        this.paintLength = paintLength;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
