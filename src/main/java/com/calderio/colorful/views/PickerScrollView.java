package com.calderio.colorful.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.PickersBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动选择器: a vertical wheel of {@link PickersBean} entries whose centre entry is the selection.
 * A drag or fling settles on the nearest entry, a tap on an entry above or below the centre
 * scrolls to it; when the settle ends the listener gets onSelect(bean, true, position).
 * Without setData the entries come from the layout: android:entries (names) and app:entryValues
 * (integer array), entry i becoming PickersBean(i, name, value).
 */
public class PickerScrollView extends View {
    /**
     * The view wants exactly this many item heights, and two entries above and two below the
     * centre fit in it.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * About 100 settle frames per second.
     */
    private static final long FRAME_DELAY = 10L;
    /**
     * Keeps 90% of the fling speed each frame.
     */
    private static final float FRICTION = 0.9f;

    private List<PickersBean> mDataList = new ArrayList<>();
    private int mCurrentSelected;
    private float mItemHeight;
    /**
     * How far the centre entry is drawn below the middle of the view, in px.
     */
    private float mMoveLen;
    /**
     * Fling speed in px per frame, decaying by FRICTION each frame.
     */
    private float mVelocity;
    private float mDownY, mLastY;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private final int mSelectedColor, mNormalColor;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private onSelectListener mSelectListener;

    public interface onSelectListener {
        void onSelect(PickersBean pickers, boolean isTouch, int position);
    }

    /**
     * One frame of the settle: fling first, then ease the offset back to 0 and report.
     */
    private final Runnable mSettleTask = new Runnable() {
        // Frames repeat every FRAME_DELAY until both speed and offset are within 1 px.
        @Override
        public void run() {
            if (Math.abs(mVelocity) > 1) {
                moveBy(mVelocity);
                mVelocity *= FRICTION;
            } else if (Math.abs(mMoveLen) > 1) {
                // Each frame keeps 60% of the offset. For example 20 px goes 12, 7.2, 4.3, 2.6,
                // 1.6, 0.9, then snaps to 0.
                mVelocity = 0;
                mMoveLen *= 0.6f;
                invalidate();
            } else {
                mMoveLen = 0;
                invalidate();
                // The callback comes only at the end of a settle. Every touch up or cancel posts a
                // settle, so a tap on the centre entry reports it again.
                if (mSelectListener != null && !mDataList.isEmpty()) {
                    mSelectListener.onSelect(mDataList.get(mCurrentSelected), true, mCurrentSelected);
                }
                return;
            }
            mHandler.postDelayed(this, FRAME_DELAY);
        }
    };

    public PickerScrollView(Context context) {
        this(context, null);
    }

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // This is 40 dp until onSizeChanged knows the real height.
        mItemHeight = 40 * getResources().getDisplayMetrics().density;
        mSelectedColor = ContextCompat.getColor(context, R.color.colorTextPressed);
        mNormalColor = ContextCompat.getColor(context, R.color.colorText);
        mPaint.setTextAlign(Paint.Align.CENTER);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PickerScrollView);
        CharSequence[] names = a.getTextArray(R.styleable.PickerScrollView_android_entries);
        if (names != null) {
            // app:entryValues must be given along with android:entries, with at least as many
            // items. Index i of both arrays forms entry i.
            int[] values = getResources().getIntArray(a.getResourceId(R.styleable.PickerScrollView_entryValues, 0));
            for (int i = 0; i < names.length; i++) {
                mDataList.add(new PickersBean(i, names[i].toString(), values[i]));
            }
        }
        a.recycle();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Replaces the entries and selects the first one (no callback).
     */
    public void setData(List<PickersBean> data) {
        // The list is kept as given, not copied, so later changes to it show on the next draw. An
        // empty list is allowed.
        mDataList = data;
        setSelected(0, false);
    }

    public void setSelected(int index) {
        setSelected(index, true);
    }

    /**
     * Moves straight to entry index; with notify the listener gets onSelect(bean, false, index).
     */
    public void setSelected(int index, boolean notify) {
        // Cancels a running settle, so it can neither move the wheel away nor report later.
        mHandler.removeCallbacks(mSettleTask);
        mVelocity = 0;
        mMoveLen = 0;
        // The index is not checked. With entries present, it must be a valid position, or drawing
        // and the callback fail.
        mCurrentSelected = index;
        invalidate();
        if (notify && mSelectListener != null && !mDataList.isEmpty()) {
            mSelectListener.onSelect(mDataList.get(index), false, index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height wraps to VISIBLE_ITEMS entries; the width comes only from the spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mItemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > 0) {
            // Item height follows the real height, so five entries always fill it. For example,
            // 300 px gives 60 px.
            mItemHeight = h / (float) VISIBLE_ITEMS;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float maxSize = mItemHeight * 0.45f, minSize = mItemHeight * 0.3f;
        // That makes 3: one entry beyond each visible edge is drawn, so it slides in while moving.
        int range = VISIBLE_ITEMS / 2 + 1;
        int last = Math.min(mDataList.size() - 1, mCurrentSelected + range);
        for (int i = Math.max(0, mCurrentSelected - range); i <= last; i++) {
            float y = centerY + mMoveLen + (i - mCurrentSelected) * mItemHeight;
            // 1 at the centre, 0 from `range` entries away: the text shrinks and fades outward.
            float scale = Math.max(0f, 1f - Math.abs(y - centerY) / (mItemHeight * range));
            // Text size runs from 0.3 to 0.45 of an item. With a 60 px item that is 18 to 27 px.
            mPaint.setTextSize(minSize + (maxSize - minSize) * scale);
            mPaint.setColor(i == mCurrentSelected ? mSelectedColor : mNormalColor);
            // Alpha runs from 60 at the edge to 255 at the centre. It is set after setColor,
            // because setColor replaces the alpha.
            mPaint.setAlpha((int) (60 + 195 * scale));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Shifting by half of ascent plus descent centres the glyphs vertically on y.
            canvas.drawText(mDataList.get(i).getShowConetnt(), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no entries, touches go to View's own handling and nothing is tracked.
        if (mDataList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling or settle where it is.
                mHandler.removeCallbacks(mSettleTask);
                mVelocity = 0;
                mDownY = mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the finger passes the touch slop nothing scrolls, so a tap stays a tap.
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    // A vertical drag belongs to the picker, not to a paging parent.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    moveBy(event.getY() - mLastY);
                }
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Velocity is in px per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mVelocityTracker.getYVelocity();
                    // This converts to px per frame. For example, 2000 px/s × 10 / 1000 = 20 px.
                    // Below the minimum fling speed the wheel only eases back.
                    mVelocity = Math.abs(velocity) > mMinFlingVelocity ? velocity * FRAME_DELAY / 1000f : 0;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap picks the entry under the finger; the offset keeps the picture in
                    // place so the settle scrolls it to the centre.
                    int offset = Math.round((event.getY() - getHeight() / 2f - mMoveLen) / mItemHeight);
                    // The target is clamped to the list. A tap two items below the centre moves
                    // the selection by +2 and adds 2 × item height to the offset, which the settle
                    // then eases to 0.
                    int target = Math.max(0, Math.min(mDataList.size() - 1, mCurrentSelected + offset));
                    mMoveLen += (target - mCurrentSelected) * mItemHeight;
                    mCurrentSelected = target;
                    // This lets click listeners and accessibility see the tap.
                    performClick();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // A settle is posted on every up or cancel, even when nothing moved.
                mHandler.post(mSettleTask);
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending frames, so a detached view is not redrawn and does not report.
        mHandler.removeCallbacks(mSettleTask);
    }

    /**
     * Shifts the wheel by dy px; whenever a neighbour passes the middle it becomes the selection.
     * The wheel stops at the first and last entry.
     */
    private void moveBy(float dy) {
        mMoveLen += dy;
        // The loops allow several entries per step. With a 60 px item, an offset of 130 becomes
        // 70, then 10, moving up two entries.
        while (mMoveLen > mItemHeight / 2 && mCurrentSelected > 0) {
            mCurrentSelected--;
            mMoveLen -= mItemHeight;
        }
        while (mMoveLen < -mItemHeight / 2 && mCurrentSelected < mDataList.size() - 1) {
            mCurrentSelected++;
            mMoveLen += mItemHeight;
        }
        // At either end the offset is pinned to 0 and the fling stopped, so the wheel never
        // scrolls past an end.
        if (mCurrentSelected == 0 && mMoveLen > 0 || mCurrentSelected == mDataList.size() - 1 && mMoveLen < 0) {
            mMoveLen = 0;
            mVelocity = 0;
        }
        invalidate();
    }
}
