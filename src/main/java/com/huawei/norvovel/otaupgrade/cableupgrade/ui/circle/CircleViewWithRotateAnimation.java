/*
 * Draws a ring of short radial tick marks and animates it either as a rotating spinner or as a
 * fixed progress arc. initPaintAndArrays rebuilds the tick coordinates, colour gradients and alpha
 * fades on every measure pass. onDraw picks what to draw from two flags: rotatingFlag with
 * roteViewTime for the spinner, downloadingFlag with downLoadProgress for progress. The spinner is
 * driven by the nested AnimationState, which interpolates a value over time, and by the
 * animationTick runnable. That runnable reposts itself on the view's queue and passes each value
 * to setRotateTime until the animation ends or cancel is called.
 */
package com.huawei.norvovel.otaupgrade.cableupgrade.ui.circle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import app.util.LogUtil;
import app.cable.util.ScreenUtils;
import app.cable.util.CableUtils;

import com.huawei.norvovel.R;

public class CircleViewWithRotateAnimation extends View {
    public static final String LOG_TAG = CableUtils.generateCommonTag("RotateViewForDownload");

    /**
     * Shared by every AnimationState, so spinner angles grow at a constant speed.
     */
    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    public Paint paint;

    /**
     * Per-tick colours from buildGradient. The array holds 4 * (360 / angleStep) entries, but only
     * the first 360 / angleStep are filled.
     */
    public int[] colors;

    /**
     * colors shifted by half the tick count; drawWrappedArc uses it so the gradient matches ticks
     * that start at the bottom.
     */
    public int[] rotatedColors;

    /**
     * Fade levels from setAlpha; index 0 is the most opaque.
     */
    public int[] alphas;

    public boolean cancelled = false;

    /**
     * Four floats per tick (inner x, inner y, outer x, outer y), starting at the top of the ring
     * (-90 degrees) and going clockwise.
     */
    public float[] startTickPoints;

    /**
     * Same layout as startTickPoints but starting at the bottom of the ring (90 degrees).
     */
    public float[] endTickPoints;

    public float barLength = getResources().getDimension(R.dimen.circle_view_scale_lenth);

    public float barStrokeWidth = getResources().getDimension(R.dimen.circle_view_scale_width);

    public int centerX;

    public int centerY;

    public float radius = getResources().getDimension(R.dimen.circle_inner_radiux);

    public float size = getResources().getDimension(R.dimen.above_background_image_size);

    /**
     * Degrees between adjacent ticks; 360 / angleStep is the tick count, e.g. 60 ticks for a step
     * of 6.
     */
    public float angleStep = getResources().getDimension(R.dimen.circle_view_scale);

    public float currentAngle = 0;

    public boolean downloadingFlag = false;

    /**
     * Spinner angle in degrees, accumulated over many turns; onDraw reduces it to a single turn.
     */
    public int roteViewTime = 0;

    /**
     * Progress sweep in degrees, always snapped to a multiple of angleStep by setProgress.
     */
    public float downLoadProgress = 0;

    public boolean rotatingFlag = false;

    public Context context;

    public CircleViewWithRotateAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.angleStep = roundToTenth(getResources().getDimension(R.dimen.circle_view_scale));
    }

    /**
     * Rounds to the nearest multiple of angleStep, truncating both candidates to int and picking
     * the lower one on a tie. At a step of 6, 133.2 gives 132 and 138, and returns 132.
     */
    public final float snapToStep(float angle) {
        int snapAngle1 = (int) ((int) Math.floor(angle / angleStep) * angleStep);
        int snapAngle2 = (int) ((int) Math.ceil(angle / angleStep) * angleStep);

        return (Math.abs(snapAngle1 - angle) > Math.abs(snapAngle2 - angle)) ? snapAngle2 : snapAngle1;
    }

    /**
     * Rounds to the nearest 0.1 by comparing the floor and ceiling of angle * 10; 6.04 becomes
     * 6.0.
     */
    public final float roundToTenth(float angle) {
        float floorRet = (float) (Math.floor(angle * 10) / 10);
        float ceilRet = (float) (Math.ceil(angle * 10) / 10);

        return (Math.abs(floorRet - angle) > Math.abs(ceilRet - angle)) ? ceilRet : floorRet;
    }

    /**
     * Each tick is a segment from radius to radius + barLength along one angle, with angles
     * growing by angleStep. Angles turn clockwise on screen because the canvas y axis points down.
     * timePoints must hold at least lineCount * 4 floats.
     */
    public final void computeTickPoints(float startAngle, float[] timePoints, int lineCount) {
        int pos = 0;

        for (int i = 0; i < lineCount; i++) {
            timePoints[pos++] = centerX + (float) (radius * Math.cos(Math.toRadians(startAngle)));
            timePoints[pos++] = centerY + (float) (radius * Math.sin(Math.toRadians(startAngle)));

            timePoints[pos++] = centerX + (float) ((radius + barLength) * Math.cos(Math.toRadians(startAngle)));
            timePoints[pos++] = centerY + (float) ((radius + barLength) * Math.sin(Math.toRadians(startAngle)));

            startAngle += angleStep;
        }
    }

    /**
     * Static accessors through which animationTick reaches this view's state.
     */
    public static AnimationState getAnimState(CircleViewWithRotateAnimation circleViewWithRotateAnimation) {
        return circleViewWithRotateAnimation.animState;
    }

    public static void applyAngle(CircleViewWithRotateAnimation circleViewWithRotateAnimation, int value) {
        circleViewWithRotateAnimation.setRotateTime(value);
    }

    public static boolean isCancelled(CircleViewWithRotateAnimation circleViewWithRotateAnimation) {
        return circleViewWithRotateAnimation.cancelled;
    }

    public static Runnable getTickRunnable(CircleViewWithRotateAnimation circleViewWithRotateAnimation) {
        return circleViewWithRotateAnimation.animationTick;
    }

    public static Interpolator getLinearInterpolator() {
        return LINEAR_INTERPOLATOR;
    }

    /**
     * Clears the progress mode and any earlier cancel. Nulling animState makes startAnimation
     * begin a fresh run from 0 instead of continuing the old one.
     */
    public void startRotation() {
        LogUtil.debugMessage(LOG_TAG, "doCheckingCircle mTurnNum is 282; roteViewTime is 360");

        rotatingFlag = true;
        downloadingFlag = false;
        cancelled = false;
        animState = null;

        // Animates roteViewTime from 0 to 101520 degrees (282 turns) over 360960 ms: 0.28125
        // degrees per ms, one turn every 1280 ms.
        startAnimation(101520, 360960);

    }

    /**
     * The first half of the entries fade linearly towards 0 and the rest stay 0. For 60 ticks,
     * alphas[0] is 246 and alphas[29] to alphas[59] are 0.
     */
    private void setAlpha(int drawCount) {
        int halfNums = drawCount / 2;
        for (int i = 0; i < drawCount; i++) {
            if (i < halfNums) {
                alphas[i] = (int) (255.0F - (i * 1.0F + 1.0F) / halfNums * 255.0F);
            } else {
                alphas[i] = 0;
            }
        }
    }

    /**
     * Draws the span sweepAngle - startAngle from endTickPoints, so drawing starts at the bottom
     * of the ring. tickCount counts floats, four per tick, and colours come from rotatedColors.
     */
    public final void drawWrappedArc(Canvas canvas, float startAngle, float sweepAngle, Paint paint) {
        int tickCount = (int) ((sweepAngle - startAngle) / angleStep * 2 * 2);
        if (startTickPoints == null || startTickPoints.length == 0) {
            return;
        }
        try {
            int fixedCount = tickCount / 4;
            int colorPos = 0;
            int fixedCountColor = fixedCount;
            for (int pos = 0; pos < tickCount; pos += 4) {
                if (tickCount < pos + 4) {
                    break;
                }
                float startX = endTickPoints[pos];
                float startY = endTickPoints[pos + 1];
                float endX = endTickPoints[pos + 2];
                float endY = endTickPoints[pos + 3];
                paint.setColor(rotatedColors[colorPos]);
                // fixedCountColor counts down from the tick count, so the first tick drawn is the
                // dimmest and the last, at the leading edge, gets alphas[0].
                if (0 == fixedCountColor) {
                    paint.setAlpha(alphas[fixedCountColor]);
                } else {
                    paint.setAlpha(alphas[--fixedCountColor]);
                }

                canvas.drawLine(startX, startY, endX, endY, paint);

                ++colorPos;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtil.warnMessage(LOG_TAG, "RotatViewForDownload draw2Circle ArrayIndexOutOfBoundsException is " + e
                .getMessage());
        }
    }

    /**
     * Draws ticks clockwise from the top for the span sweepAngle - startAngle. For a sweep of 90
     * at a step of 6, drawCount is 60 floats, i.e. 15 ticks.
     */
    public final void drawArc(Canvas canvas, float startAngle, float sweepAngle, Paint paint) {
        if (startTickPoints == null || startTickPoints.length == 0) {
            return;
        }
        try {

            int drawCount = (int) ((sweepAngle - startAngle) / angleStep * 2 * 2);
            int angleDrew = drawCount / 4;
            int fixedCount = angleDrew;
            int colorPos = 0;

            for (int i = 0; i < drawCount; i += 4) {
                if (drawCount < i + 4) {
                    break;
                }
                float startX = startTickPoints[i];
                float startY = startTickPoints[i + 1];
                float endX = startTickPoints[i + 2];
                float endY = startTickPoints[i + 3];
                paint.setColor(colors[colorPos]);
                // The fading tail is applied only while spinning. In progress mode, setColor
                // brings the colour's full alpha, so every tick is opaque.
                if (rotatingFlag) {
                    if (0 == fixedCount) {
                        paint.setAlpha(alphas[fixedCount]);
                    } else {
                        paint.setAlpha(alphas[--fixedCount]);
                    }
                }
                canvas.drawLine(startX, startY, endX, endY, paint);
                ++colorPos;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            LogUtil.warnMessage(LOG_TAG, "RotatViewForDownload drawCircle ArrayIndexOutOfBoundsException is " + e
                .getMessage());
        }
    }

    /**
     * Progress always starts from the top, at 0 degrees.
     */
    public final void drawProgress(Canvas canvas) {
        drawArc(canvas, 0, this.downLoadProgress, paint);
    }

    /**
     * Splits both colours into red, green and blue channels and steps each channel from start to
     * end across drawCount entries. Alpha is forced to 0xFF.
     */
    public final void buildGradient(int startColor, int endColor, int drawCount) {
        int r0 = (startColor & 0x00ff0000) >> 16;
        int r1 = (endColor & 0x00ff0000) >> 16;
        int g0 = (startColor & 0x0000ff00) >> 8;
        int g1 = (endColor & 0x0000ff00) >> 8;
        int b0 = (startColor & 0x000000ff);
        int b1 = (endColor & 0x000000ff);

        // Change per entry in each channel; red going from 200 to 100 over 60 ticks gives dr of
        // about 1.67.
        float dr = (float) ((r0 - r1) * 1.0 / drawCount);
        float dg = (float) ((g0 - g1) * 1.0 / drawCount);
        float db = (float) ((b0 - b1) * 1.0 / drawCount);
        int count = 0;

        // When ScreenUtils.isMagicOs() returns true, the ramp reaches the end colour at the
        // midpoint and then mirrors back, so the ring goes start, end, start.
        if (ScreenUtils.isMagicOs()) {
            int[] arrTemp = new int[(int) ((float) 360 / angleStep * 2 * 2)];
            for (count = 0; (count < drawCount); count++) {
                int halfNums = drawCount / 2;
                if (count < halfNums) {
                    // Twice the step, so the end colour is reached halfway; in the example, entry
                    // 15 has red 150.
                    float rDouble = 2.0F * dr * count;
                    float gDouble = dg * 2.0F * count;
                    float bDouble = 2.0F * db * count;
                    int curtempR = (int) (r0 - rDouble);
                    int curtempG = (int) (g0 - gDouble);
                    int curtempB = (int) (b0 - bDouble);
                    // fully opaque colour
                    arrTemp[count] = ((curtempR << 16) + 0xFF000000 + (curtempG << 8) + curtempB);
                } else if ((count == halfNums) && (drawCount % 2 != 0)) {
                    arrTemp[count] = (((r1) << 16) + 0xFF000000 + (g1 << 8) + b1);
                } else {
                    // Second half mirrors the first: entry drawCount - 1 equals entry 0.
                    arrTemp[count] = arrTemp[drawCount - count - 1];
                }
            }
            // Moves the last quarter to the front. For 60 entries, colors[0..14] take
            // arrTemp[45..59] and colors[15..59] take arrTemp[0..44].
            int quarterCount = drawCount / 4;
            int restCount = drawCount - quarterCount;

            System.arraycopy(arrTemp, restCount, colors, 0, quarterCount);
            System.arraycopy(arrTemp, 0, colors, quarterCount, restCount);

        } else {
            // Linear ramp that stops one step short of endColor: in the example the last red is
            // 101.67, truncated to 101.
            for (count = 0; (count < drawCount); count++) {
                float rDouble = count * dr;
                float gDouble = dg * count;
                float bDouble = count * db;
                int curtempR = (int) (r0 - rDouble);
                int curtempG = (int) (g0 - gDouble);
                int curtempB = (int) (b0 - bDouble);
                colors[count] = ((curtempR << 16) + 0xFF000000 + (curtempG << 8) + curtempB);
            }
        }

        // Shift by half: for 60 entries, rotatedColors[0] is colors[30] and rotatedColors[30] is
        // colors[0], matching the half-turn offset between endTickPoints and startTickPoints.
        int midCount = drawCount / 2;
        for (int i = 0; i < midCount; i++) {
            rotatedColors[i] = colors[midCount + i];
        }

        for (int i = midCount; i < drawCount; i++) {
            rotatedColors[i] = colors[i - midCount];
        }

        setAlpha(drawCount);
    }

    public final void initPaintAndArrays(Context context) {
        // The centre comes from the size dimension, not from the measured width and height.
        centerX = (int) (size / 2);
        centerY = (int) (size / 2);

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.circle_view_scale));
        paint.setStrokeWidth(barStrokeWidth);
        paint.setAntiAlias(true);

        paint.setStrokeCap(Paint.Cap.ROUND);
        // Colour and alpha arrays get four slots per tick, while the tick arrays get four floats
        // per tick.
        int barCount = (int) ((float) 360 / angleStep * 2 * 2);
        colors = new int[barCount];
        rotatedColors = new int[barCount];
        alphas = new int[barCount];

        int lineCount = (int) ((float) 360 / angleStep);

        startTickPoints = new float[lineCount * 4];
        computeTickPoints(-90, startTickPoints, lineCount);

        endTickPoints = new float[lineCount * 4];
        computeTickPoints(90, endTickPoints, lineCount);

        Resources res = context.getResources();

        if (ScreenUtils.isMagicOs()) {
            buildGradient(
                res.getColor(R.color.start_color_magic),
                res.getColor(R.color.end_color_magic),
                lineCount
            );
        } else {
            buildGradient(
                res.getColor(R.color.start_color),
                res.getColor(R.color.end_color),
                lineCount
            );
        }
    }

    public void cancel() {
        cancelled = true;
        animState = null;

    }

    /**
     * initPaintAndArrays runs on every measure pass. Values from setRadius, setWidth, setLineWidth
     * and setPaintLength reach the tick geometry and paint only after a measure pass.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        initPaintAndArrays(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (rotatingFlag) {
            // Keeps only the angle within the current turn; after the first turn, angles below 180
            // are lifted by 360. With a step of 6, 400 gives 40, lifted to 400, so drawWrappedArc
            // covers 180 to 400, 36 ticks from the bottom. 600 gives 240, drawn by drawArc from
            // the top.
            currentAngle = (float) roteViewTime;
            int turnNum = (int) currentAngle / 360;
            currentAngle = (float) roteViewTime - turnNum * 360;
            if (0 != turnNum && currentAngle < 180) {
                currentAngle = currentAngle + 360;
            }
            if (currentAngle < 360) {
                drawArc(canvas, 0, currentAngle, paint);
            } else if (currentAngle >= 360 && currentAngle <= 540) {
                drawWrappedArc(canvas, 180, currentAngle, paint);
            }
        } else if (downloadingFlag) {
            drawProgress(canvas);
        }
    }

    /**
     * isRunning must come before getCurrentValue, because advance computes the value. The final
     * value is still applied on the tick where the animation ends.
     */
    public Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            if (getAnimState(CircleViewWithRotateAnimation.this) == null) {
                return;
            }

            boolean isRunning = AnimationState.isRunning(getAnimState(CircleViewWithRotateAnimation.this));
            float distance = getAnimState(CircleViewWithRotateAnimation.this).getCurrentValue();

            applyAngle(CircleViewWithRotateAnimation.this, (int) distance);

            if (isRunning && !isCancelled(CircleViewWithRotateAnimation.this)) {
                post(getTickRunnable(CircleViewWithRotateAnimation.this));
            }
        }
    };

    public AnimationState animState;

    public final void startAnimation(int endValue, int duration) {

        // Removing any pending tick keeps a single tick loop posted.
        CircleViewWithRotateAnimation.this.removeCallbacks(CircleViewWithRotateAnimation.this.animationTick);
        // A duration of zero or less jumps straight to endValue with no animation.
        if (duration <= 0) {
            setRotateTime(endValue);
            return;
        }

        // A null state starts a new run from 0. An existing state continues from its current value
        // to the new end, so the angle does not jump.
        if (CircleViewWithRotateAnimation.this.animState == null) {
            AnimationState state = (new AnimationState());

            CircleViewWithRotateAnimation.this.animState = state;
            roteViewTime = 0;

            AnimationState.start(state, (float) roteViewTime, endValue, duration);
        } else {
            AnimationState.restart(CircleViewWithRotateAnimation.this.animState, endValue, duration);
        }

        CircleViewWithRotateAnimation.this.post(CircleViewWithRotateAnimation.this.animationTick);

    }

    public final void setRotateTime(int time) {
        roteViewTime = time;
        invalidate();
    }

    public void setAngleOffset(float value) {
        angleStep = roundToTenth(value);
    }

    /**
     * Sets only the progress flag; rotatingFlag takes precedence in onDraw, so progress shows only
     * once rotation is off.
     */
    public void setDownloadingCircle(boolean downloading) {
        downloadingFlag = downloading;
        invalidate();
    }

    /**
     * Clears both flags whatever the argument, so the next draw shows nothing; only a true
     * argument forces that redraw.
     */
    public void setIsRotating(boolean rotating) {
        this.downloadingFlag = false;
        this.rotatingFlag = false;
        if (rotating) {
            invalidate();
        }
    }

    public void setLineWidth(float width) {
        this.barStrokeWidth = width;
    }

    public void setPaintLength(float length) {
        this.barLength = length;
    }

    /**
     * Percent becomes degrees and is snapped: 37% is 133.2 degrees, shown as 132 at a step of 6.
     * Clearing rotatingFlag lets onDraw take the progress branch.
     */
    public void setProgress(int progress) {
        downloadingFlag = true;
        rotatingFlag = false;
        downLoadProgress = snapToStep(progress * 1f / 100.0f * 360);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setWidth(float width) {
        this.size = width;
    }

    /**
     * Linear tween between two float values, timed from AnimationUtils.currentAnimationTimeMillis;
     * the view samples it once per tick.
     */
    public static class AnimationState {
        public float startValue;

        public float endValue;

        public int duration;

        public long startTime;

        public long updateTime;

        public float currentValue;

        public Interpolator interpolator = CircleViewWithRotateAnimation.getLinearInterpolator();

        public float getCurrentValue() {
            return currentValue;
        }

        public static boolean isRunning(AnimationState state) {
            return state.advance();
        }

        public static void start(AnimationState state, float startValue, float endValue, int duration) {
            state.setup(startValue, endValue, duration);
        }

        public static void restart(AnimationState state, float distance, int duration) {
            state.restartFrom(distance, duration);
        }

        /**
         * Once the duration has elapsed, the value snaps to endValue and false ends the tick loop.
         * With end 101520 over 360960 ms, 1280 ms in gives 360.
         */
        public final boolean advance() {
            updateTime = AnimationUtils.currentAnimationTimeMillis();
            long elapsed = updateTime - startTime;
            if (elapsed >= (long) duration) {
                currentValue = endValue;
                return false;
            }

            float fraction = (float) elapsed / (float) duration;
            fraction = interpolator.getInterpolation(fraction);
            currentValue = startValue + fraction * (endValue - startValue);
            return true;
        }

        /**
         * Advances first so that currentValue is up to date, then starts a new segment from there
         * towards the new end.
         */
        public final void restartFrom(float values, int duration) {
            advance();
            setup(currentValue, values, duration);
        }

        /**
         * Sets the start time to the current animation clock, so elapsed time counts from this
         * call.
         */
        public final void setup(float startValue, float endValue, int duration) {
            this.startValue = startValue;
            this.endValue = endValue;
            this.duration = duration;
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
        }
    }
}
