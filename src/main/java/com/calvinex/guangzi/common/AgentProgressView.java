/*
 * Draws a fixed-size round status badge whose fill colour follows one of five connection states,
 * with a rotating ring in the three transitional states. setState stores the state, starts or
 * stops the animation timer and asks for a redraw. The timer thread advances mProgress and posts
 * invalidates, and onDraw turns mProgress into a rotation angle. onAttachedToWindow applies the
 * stored state again so the timer resumes after a reattach, and onDetachedFromWindow stops it.
 */
package com.calvinex.guangzi.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class AgentProgressView extends View {
    private static final int DEFAULT_VIEW_SIZE = 120;
    private static final int DEFAULT_PROGRESS_WIDTH = 5;
    private static final int DEFAULT_STATUS_TEXT_SIZE = 20;
    private static final int DEFAULT_CMD_TEXT_SIZE = 18;


    /**
     * 已断开
     */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * 连接中
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * 已连接
     */
    public static final int STATE_CONNECTED = 2;
    /**
     * 断开中
     */
    public static final int STATE_DISCONNECTING = 3;
    /**
     * 切换中
     */
    public static final int STATE_SWITCHING = 4;

    private int mProgressWidth = dp2px(DEFAULT_PROGRESS_WIDTH);
    /**
     * One size is used for both width and height: onMeasure reports it regardless of the parent's
     * specs, and every centre and radius is derived from it.
     */
    private int mViewSize = dp2px(DEFAULT_VIEW_SIZE);
    private Float mProgress = 0f;
    /**
     * mProgress counts 0 to 30 and wraps, so the ring turns 12 degrees per tick and one full turn
     * takes 31 ticks, about 620 ms at 20 ms per tick.
     */
    private Float mMaxProgress = 30f;
    private int mStatus = STATE_DISCONNECTED;
    private Paint mPaint = new Paint();
    private final float textBaselineY;
    private final float cmdTextBaselineY;
    private Shader mShader;

    private Timer mTimer;

    public AgentProgressView(Context context) {
        this(context, null);
    }

    public AgentProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(sp2px(DEFAULT_STATUS_TEXT_SIZE));

        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // 计算画的时候baseline的位置
        textBaselineY = (mViewSize >> 1) - metrics.descent + (metrics.bottom - metrics.top) / 2;
        mPaint.setTextSize(sp2px(DEFAULT_CMD_TEXT_SIZE));
        Paint.FontMetrics cmdMetrics = mPaint.getFontMetrics();
        // The command line sits one line height of the smaller font below the centre, under the
        // status text.
        cmdTextBaselineY = (mViewSize >> 1) + (cmdMetrics.bottom - cmdMetrics.top);
        // The first colour has no alpha byte and so is fully transparent; the gradient sweeps from
        // transparent to the same RGB fully opaque around the centre.
        mShader = new SweepGradient(mViewSize >> 1, mViewSize >> 1, 0XF4DF3A, 0XFFF4DF3A);

    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int sp2px(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }


    @Override
    protected void onDraw(Canvas canvas) {
        String status = "";
        String cmdDesc = "...";
        boolean isRunning = false;
        // Each known state picks the fill colour. Only connecting, disconnecting and switching set
        // isRunning, and those keep cmdDesc as "...". An unknown state keeps whatever colour the
        // paint last had.
        switch (mStatus) {
            case STATE_DISCONNECTED:
                mPaint.setColor(0XFF3799FE);
                status = "";
                cmdDesc = "";
                break;
            case STATE_CONNECTING:
                mPaint.setColor(0XFFFDB708);
                status = "";
                isRunning = true;
                break;
            case STATE_CONNECTED:
                status = "";
                mPaint.setColor(0XFFA5CD51);
                cmdDesc = "";
                break;
            case STATE_DISCONNECTING:
                mPaint.setColor(0XFFF97741);
                status = "";
                isRunning = true;
                break;
            case STATE_SWITCHING:
                mPaint.setColor(0XFFFDB708);
                status = "";
                isRunning = true;
                break;
            default:
                cmdDesc = "";
                break;
        }
        mPaint.setStyle(Paint.Style.FILL);
        // The fill radius leaves a band of mProgressWidth at the edge, where the ring is drawn.
        canvas.drawCircle(mViewSize >> 1, mViewSize >> 1, (mViewSize >> 1) - mProgressWidth, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        if (isRunning) {
            // The save, rotate and restore sequence limits the rotation to the ring, so the text
            // below is drawn upright.
            canvas.save();
            float degrees = mProgress / mMaxProgress * 360;
            canvas.rotate(degrees, mViewSize >> 1, mViewSize >> 1);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(0XFFE2E2E4);
            mPaint.setStrokeWidth(mProgressWidth);
            // The radius (size - width) / 2 centres the stroke so that its outer edge meets the
            // view's bounds.
            canvas.drawCircle(mViewSize >> 1, mViewSize >> 1, (mViewSize - mProgressWidth) >> 1, mPaint);
            mPaint.setShader(mShader);
            canvas.drawCircle(mViewSize >> 1, mViewSize >> 1, (mViewSize - mProgressWidth) >> 1, mPaint);
            // The shader is cleared so that the text drawn next uses the plain white colour and
            // not the gradient.
            mPaint.setShader(null);
            canvas.restore();
        }
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(sp2px(DEFAULT_STATUS_TEXT_SIZE));
        // When disconnected, only the status line is drawn, centred; otherwise the status sits on
        // the centre line with the command line below it.
        if (mStatus == STATE_DISCONNECTED) {
            canvas.drawText(status, mViewSize >> 1, textBaselineY, mPaint);
        } else {
            canvas.drawText(status, mViewSize >> 1, mViewSize >> 1, mPaint);
            mPaint.setTextSize(sp2px(DEFAULT_CMD_TEXT_SIZE));
            canvas.drawText(cmdDesc, mViewSize >> 1, cmdTextBaselineY, mPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mViewSize, mViewSize);
    }

    private void startTimer() {
        // Stopping first means a repeated transitional setState replaces the running timer instead
        // of adding a second one.
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mProgress += 1;
                if (mProgress > mMaxProgress) {
                    mProgress = 0f;
                }
                // This runs on the Timer thread, so it posts the redraw rather than calling
                // invalidate directly.
                postInvalidate();
            }
        },0,20);
    }

    private void stopTimer(){
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setState(mStatus);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTimer();
        super.onDetachedFromWindow();
    }

    public void setState(int state) {
        mStatus = state;
        // A value outside the five states neither starts nor stops the timer, so any running
        // animation keeps going.
        if (mStatus == STATE_DISCONNECTED || mStatus == STATE_CONNECTED){
            stopTimer();
        }
        if (mStatus == STATE_DISCONNECTING || mStatus == STATE_CONNECTING || mStatus == STATE_SWITCHING){
            startTimer();
        }
        postInvalidate();
    }

}
