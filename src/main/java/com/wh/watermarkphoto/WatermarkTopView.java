/*
 * A draggable watermark overlay. It inflates a title, a logo and a box of label/content rows, and
 * fills them from MarkModel and MarkParamsModel data. Touch handling in onTouchEvent moves the
 * view with layout() inside the screen, then fixes the position as FrameLayout margins on release.
 * Three nested ILayoutView strategies move a child view with translation instead: fixed clamping,
 * clamping plus overshoot scrolling, and a decelerating fling that bounces off the container
 * edges. All strategies, and onDraw, read the static containerWidth/containerHeight, and detaching
 * the view sets both to zero.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.view.VelocityTrackerCompat;

import com.bumptech.glide.Glide;
import com.nineoldandroids.view.ViewHelper;

import java.util.List;

public class WatermarkTopView extends RelativeLayout {
    //固定布局算法,只对位移做边界限制
    public static final int LAYOUT_IMPL_FIXED = 0;

    //实现bound方式适配手势,在手势up事件中改变布局
    public static final int LAYOUT_IMPL_SCROLL = 0x01;

    //使用fling惯性滑动,在up事件中实现
    public static final int LAYOUT_IMPL_FLING = 0x02;


    /**
     * 相对layout的container容器
     */
    private static int containerWidth = 200;
    private static int containerHeight = 200;


    /**
     * 事件冲突相关*
     */

    private int mMaximumVelocity;
    private int mMinimumVelocity;
    /**
     * Half the platform touch slop, so isInContainer(dx, dy) counts smaller finger moves as drags
     * than the system default would.
     */
    private int scaledTouchSlop;

    private Scroller mScroller;


    /**
     * Read once in initView to build mILayoutView; changing it later does not replace the strategy
     * already created.
     */
    private int layoutMode = LAYOUT_IMPL_FLING;
    private VelocityTracker mVelocityTracker;
    /**
     * Pointer id that FlingLayoutView passes to VelocityTrackerCompat to read the release velocity
     * of that pointer.
     */
    private int mActivePointerId;

    private ILayoutView mILayoutView = null;


    public WatermarkTopView(Context context) {
        super(context);
        initView(context);
    }

    public WatermarkTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WatermarkTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Shared by all three constructors. mScroller must exist before getILayoutViewByMode runs,
     * because the scroll and fling strategies keep the Scroller passed to their constructors.
     */
    private void initView(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mScroller = new Scroller(getContext());
        // For example, a platform slop of 16 px gives a threshold of 8 px here.
        scaledTouchSlop = configuration.getScaledTouchSlop() / 2;
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        mILayoutView = getILayoutViewByMode(layoutMode);
        setWillNotDraw(false);
        // Lets children take focus first while the view itself stays focusable in touch mode.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusableInTouchMode(true);
        setFocusable(true);
        // Inflating with attachToRoot true makes the layout's views children of this view; the
        // findViewById lookups below depend on that and must come after it.
        LayoutInflater.from(context).inflate(R.layout.watermark_top_view, this, true);
        //标题定位
        titleLayout = findViewById(R.id.mark_title);
        titleTxt = findViewById(R.id.mark_title_txt);
        markLogoLayout = findViewById(R.id.mark_logo);
        markTopViewLayout = findViewById(R.id.markTopView);
        contentBoxLayout = findViewById(R.id.content_box);


    }

    /**
     * True when either shared container dimension is zero, which is the state destroyWaterMask
     * leaves behind.
     */
    private boolean isNotInitContainer() {
        return containerWidth == 0 || containerHeight == 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips all drawing once the container size has been zeroed, so a detached watermark
        // paints nothing.
        if (isNotInitContainer()) {
            return;
        }
        super.onDraw(canvas);
    }

    /**
     * 获取VelocityTrack的x,y速度的方法
     **/
    public int getMinimumVelocity() {
        return mMinimumVelocity;
    }

    /**
     * 获取VelocityTrack的x,y速度的方法
     **/
    public int getMaximumVelocity() {
        return mMaximumVelocity;
    }

    /**
     * Layout算法的定义，核心抽象处理函数为layoutView()
     */
    public static interface ILayoutView {

        //初始化Layout
        public void defaultLayout(View view);

        //初始化移动边界
        public void initEventBound(View view, float distanceX, float distanceY);

        //layout算法，计算偏差
        public void layoutView(View view);

        //在手离开屏幕的时候，scroll算法计算偏差
        public void afterEventUp(View view, VelocityTracker velocityTracker);

    }

    /**
     * 固定Layout算法
     */
    public static class FixLayoutView implements ILayoutView {

        /**
         * Current translation target; after layoutView runs it always lies inside the container
         * limits computed by getLeftBoundary and getTopBoundary.
         */
        protected float leftBound = 0, topBound = 0;
        protected float dx, dy;

        @Override
        public void defaultLayout(View view) {

            // Resets to the untranslated position, and on a FrameLayout parent pins the view to
            // the bottom-left corner.
            leftBound = 0;
            topBound = 0;

            view.setScrollX(0);
            view.setScrollY(0);

            if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                view.setLayoutParams(lp);
            }

            ViewHelper.setTranslationX(view, leftBound);
            ViewHelper.setTranslationY(view, topBound);
        }

        /**
         * 处理边界检查
         * 初始化Move之间的移动的dx,dy
         *
         * @param view
         * @param dx
         * @param dy
         */
        @Override
        public void initEventBound(View view, float dx, float dy) {
            // Adds the move delta to the view's current translation without clamping; layoutView
            // must follow to apply the limits.
            this.dx = dx;
            this.dy = dy;
            leftBound = ViewHelper.getTranslationX(view) + dx;
            topBound = ViewHelper.getTranslationY(view) + dy;
        }

        /**
         * 处理边界检查
         * 重设view布局的translationX和translationY
         *
         * @param view
         */
        @Override
        public void layoutView(View view) {
            // Clamps the pending targets and only then writes them as translation, so the view
            // never leaves the container.
            leftBound = getLeftBoundary(view, leftBound);
            topBound = getTopBoundary(view, topBound);
            ViewHelper.setTranslationX(view, leftBound);
            ViewHelper.setTranslationY(view, topBound);
        }

        @Override
        public void afterEventUp(View view, VelocityTracker velocityTracker) {

        }


        /**
         * 判断是否边界溢出
         *
         * @param view
         * @param distanceX
         * @param distanceY
         * @return
         */
        protected boolean isInBoundary(View view, float distanceX, float distanceY) {
            boolean flag = true;
            // Returns true only when the whole measured rectangle fits: horizontal translation
            // from 0 to containerWidth minus width, and top plus translation from 0 to
            // containerHeight minus height.
            if ((distanceX < 0) ||
                    (distanceX + (view.getMeasuredWidth()) > containerWidth) ||
                    (distanceY + view.getTop() < 0) ||
                    (distanceY + view.getMeasuredHeight() + view.getTop() > containerHeight)) {
                flag = false;
            }
            return flag;
        }

        /**
         * 获取拖动的时候，左边的边界值
         *
         * @param view
         * @param distance
         * @return
         */
        protected float getLeftBoundary(View view, float distance) {

            float boundary;
            // Worked example with containerWidth 200 and width 80: distance -5 gives 0, 150 gives
            // right 230 > 200 and so 120, and 60 stays 60.
            if (distance < 0) {
                boundary = 0.0f;
            } else {
                float right = distance + view.getMeasuredWidth();
                if (right > containerWidth) {
                    boundary = containerWidth - view.getMeasuredWidth();
                } else {
                    boundary = distance;
                }
            }
            return boundary;
        }

        /**
         * 获取拖动的时候，对于顶部的最大允许偏移量值
         *
         * @param view
         * @param distance
         * @return
         */
        protected float getTopBoundary(View view, float distance) {

            float boundary;
            // The vertical limit is measured from the view's layout top, so the smallest allowed
            // translation is -getTop(). Past the bottom edge the translation drops back to 0, the
            // layout position, rather than to the exact edge. For example, with top 50, height 100
            // and container 200, a distance of 60 gives bottom 210 and so 0.
            if (distance + view.getTop() < 0) {
                boundary = -view.getTop();
            } else {
                float bottom = distance + view.getMeasuredHeight() + view.getTop();
                if (bottom > containerHeight) {
                    boundary = 0.0f;
                } else {
                    boundary = distance;
                }
            }
            return boundary;
        }

    }

    /**
     * 基于scroll的layout算法
     */
    public static class BoundLayoutView extends FixLayoutView {

        /**
         * leftReal/topReal hold the last unclamped target while it keeps overshooting; offX/offY
         * hold the scroll step for the current frame.
         */
        protected float leftReal = 0, topReal = 0;
        protected float offX = 0, offY = 0;

        protected final Scroller mScroller;

        public BoundLayoutView(Scroller scroller) {
            mScroller = scroller;
        }

        @Override
        public void layoutView(View view) {

            // Keeps the unclamped targets before super clamps them, because the overshoot is the
            // gap between the two.
            float oldLeft = leftBound, oldTop = topBound;
            super.layoutView(view);
            getOffset(view, oldLeft, oldTop);
            // Scrolls the view's content by the overshoot, so dragging past an edge shifts the
            // content instead of the view. If the unclamped target was already inside the limits,
            // the scroll is reset to zero.
            view.scrollBy((int) (-offX), (int) (-offY));
            if (isInBoundary(view, oldLeft, oldTop)) {
                view.setScrollX(0);
                view.setScrollY(0);
            }

        }

        private void getOffset(View view, float curLeft, float curTop) {

            // On the first overshoot (leftReal 0) the step is the full overshoot; later it is the
            // increase since the last frame. Example with a clamp at 120: targets 230 then 240
            // give steps of 110 and then 10, and the steps add up through scrollBy.
            if (leftReal != 0 && (curLeft > leftBound || leftBound == 0)) {
                offX = curLeft - leftReal;
                this.leftReal = curLeft;
            } else {
                this.leftReal = curLeft;
                offX = curLeft - leftBound;
            }

            // The same rule as the horizontal axis, with -getTop() as the pinned-top value instead
            // of 0.
            if (topReal != 0 && (curTop > topBound || topBound == -view.getTop())) {
                offY = curTop - topReal;
                this.topReal = curTop;
            } else {
                this.topReal = curTop;
                offY = curTop - topBound;
            }


        }

        @Override
        public void afterEventUp(View v, VelocityTracker velocityTracker) {

            // Clearing the real values makes the next drag's first overshoot count in full again
            // in getOffset.
            leftReal = 0;
            topReal = 0;
            start2scroll(v);
        }

        private void start2scroll(View view) {

            // Starts the Scroller from the current scroll offset back to zero, undoing the
            // overshoot scroll.
            mScroller.startScroll(
                    view.getScrollX(), view.getScrollY(),
                    -view.getScrollX(), -view.getScrollY());
            view.invalidate();
        }

        /**
         * True when the last layoutView produced no overshoot step on either axis; FlingLayoutView
         * only flings in that case.
         */
        protected boolean isInContainer() {
            return offX == 0 && offY == 0;
        }

    }

    /**
     * Not static, so stopAnim and fling call startAnimation and clearAnimation on the enclosing
     * WatermarkTopView, while the frames move targetView by translation.
     */
    public class FlingLayoutView extends BoundLayoutView {

        private Animation mAnimation;
        /**
         * Fling duration in milliseconds; it also scales the distance formula in
         * getDistanceXY2InitPos.
         */
        private int time = 1000;
        private float deltaDistanceX = 0;
        private float deltaDistanceY = 0;
        private float lastDistanceX = 0;
        private float lastDistanceY = 0;
        /**
         * A true value means the motion on that axis currently goes toward negative translation;
         * each edge hit flips it.
         */
        private boolean isLeftCursor = true;
        private boolean isTopCursor = true;

        private WatermarkTopView targetView;

        public FlingLayoutView(WatermarkTopView targetView, Scroller scroller) {
            super(scroller);
            this.targetView = targetView;
        }

        @Override
        public void afterEventUp(View v, VelocityTracker velocityTracker) {
            super.afterEventUp(v, velocityTracker);
            // Only flings when the drag ended without overshoot, so an overshoot is undone by the
            // scroller alone.
            if (isInContainer()) {
                // Compute the current velocity
                velocityTracker.computeCurrentVelocity(1000, targetView.getMaximumVelocity());
                int initialXVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);
                int initialYVelocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker, mActivePointerId);

                fling(initialXVelocity, initialYVelocity);

            }
        }

        public void fling(final int velocityX, final int velocityY) {

            // The starting directions come from the velocity signs; a zero velocity counts as
            // positive.
            isLeftCursor = velocityX < 0;
            isTopCursor = velocityY < 0;

            mAnimation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // Each frame works out a bounced position, clamps it again to the container
                    // and writes it as the translation.
                    Pair<Float, Float> xy = getDistanceXY2InitPos(interpolatedTime, velocityX, velocityY);
                    float tempX = xy.first;
                    float tempY = xy.second;

                    tempX = getLeftBoundary(targetView, tempX);
                    tempY = getTopBoundary(targetView, tempY);

                    ViewHelper.setTranslationX(targetView, tempX);
                    ViewHelper.setTranslationY(targetView, tempY);

                }
            };
            // The decelerating interpolator makes interpolatedTime rise quickly and then level
            // off, so the step per frame shrinks as the fling ends.
            mAnimation.setInterpolator(new DecelerateInterpolator());
            // Cancels any fling still running and resets the last distances before the new
            // animation starts, so the frame steps are not computed from the old fling.
            stopAnim();
            mAnimation.setDuration(time);
            startAnimation(mAnimation);
        }

        private void stopAnim() {
            lastDistanceX = 0;
            lastDistanceY = 0;
            if (mAnimation != null && !mAnimation.hasEnded()) {
                mAnimation.cancel();
                clearAnimation();
            }
        }

        /**
         * 获取距离
         *
         * @param t
         * @return
         */
        private Pair<Float, Float> getDistanceXY2InitPos(float t, int velocityX, int velocityY) {

            //速度单位为每秒像素
            //拖动的距离=  速度 * 拖动时间 * t(插值器)
            float distanceX = (velocityX * time) / 1000 * t;
            float distanceY = (velocityY * time) / 1000 * t;

            // The frame step is the growth since the last frame, for example 400 - 300 = 100. A
            // last distance of 0 marks the first frame, where the step is the whole distance.
            if (lastDistanceX != 0) {
                deltaDistanceX = distanceX - lastDistanceX;
                lastDistanceX = distanceX;
            } else {
                lastDistanceX = distanceX;
                deltaDistanceX = distanceX;
            }

            if (lastDistanceY != 0) {
                deltaDistanceY = distanceY - lastDistanceY;
                lastDistanceY = distanceY;
            } else {
                lastDistanceY = distanceY;
                deltaDistanceY = distanceY;
            }

            //速度方向，加上相关值，长度
            deltaDistanceX = getDeltaDistanceByCursor(isLeftCursor, deltaDistanceX);
            deltaDistanceY = getDeltaDistanceByCursor(isTopCursor, deltaDistanceY);

            float nextX = ViewHelper.getTranslationX(targetView) + deltaDistanceX;
            float nextY = ViewHelper.getTranslationY(targetView) + deltaDistanceY;

            //碰撞后的处理
            if (nextX < 0 || nextX + targetView.getMeasuredWidth() > containerWidth) {
                isLeftCursor = !isLeftCursor;
                deltaDistanceX = getDeltaDistanceByCursor(isLeftCursor, deltaDistanceX);
                nextX = ViewHelper.getTranslationX(targetView) + deltaDistanceX;
            }
            if (nextY + targetView.getTop() < 0 || nextY + targetView.getMeasuredHeight() + targetView.getTop() > containerHeight) {
                isTopCursor = !isTopCursor;
                deltaDistanceY = getDeltaDistanceByCursor(isTopCursor, deltaDistanceY);
                nextY = ViewHelper.getTranslationY(targetView) + deltaDistanceY;
            }

            return new Pair<>(nextX, nextY);
        }

        /**
         * 根据光标方向，获取移动的距离
         *
         * @param cursorBoolean
         * @param value
         * @return
         */
        private float getDeltaDistanceByCursor(boolean cursorBoolean, float value) {
            // Negative magnitude when the flag is set, positive otherwise.
            return cursorBoolean ? -Math.abs(value) : Math.abs(value);
        }
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener is only stored, not passed to super, so it fires only through the short-tap
        // check in onTouchEvent's ACTION_UP branch.
        onClickListener = l;
    }

    public View.OnClickListener onClickListener;

    long downTime;

    private int lastX = 0;
    private int lastY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are view-local and lastX/lastY are set only on ACTION_DOWN, so each move
        // offsets the current layout edges by the distance from the down point.
        int ax = (int) event.getX();
        int ay = (int) event.getY();
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                lastX = ax;
                lastY = ay;
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Limits come from the display size in pixels, not from the parent or the shared
                // container size.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int maxWidth = displayMetrics.widthPixels;
                int maxHeight = displayMetrics.heightPixels;

                int dx = ax - lastX;
                int dy = ay - lastY;
                // Example: left 100 and dx 20 give left 120; the right edge moves with it, so the
                // width is kept.
                int left = getLeft() + dx;
                int top = getTop() + dy;
                int right = getRight() + dx;
                int bottom = getBottom() + dy;
                //设置不能出界
                if (left < 0) {
                    left = 0;
                    right = left + getWidth();
                }

                // Clamping the right edge moves the left edge back by the width, so the view sits
                // flush against the screen edge.
                if (right > maxWidth) {
                    right = maxWidth;
                    left = right - getWidth();
                }

                if (top < 0) {
                    top = 0;
                    bottom = top + getHeight();
                }
                System.out.println(bottom);
                // The bottom limit keeps 220 px clear above the screen height, for example 1700 on
                // a 1920 px display.
                if (bottom > maxHeight - 220) {
                    bottom = maxHeight - 220;
                    top = bottom - getHeight();
                }
                // layout() moves the view straight away, but a later layout pass of the parent
                // would put it back; ACTION_UP stores the position to prevent that.
                layout(left, top, right, bottom);
                break;
            //防止弹回原来的位置
            case MotionEvent.ACTION_UP:
                long upTime = System.currentTimeMillis();
                // Counts as a click only when the press lasted under 100 ms, whatever the distance
                // moved.
                if (upTime - downTime < 100 && onClickListener != null) {
                    onClickListener.onClick(this);
                }
                // Writes the current position as FrameLayout margins so later layout passes keep
                // it; only a parent that reads FrameLayout margins keeps it. setMargins sets both
                // margins again and zeroes right and bottom.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = getLeft();
                layoutParams.topMargin = getTop();
                layoutParams.setMargins(getLeft(), getTop(), 0, 0);
                setLayoutParams(layoutParams);
                break;
            default:
                break;

        }

        // Returns true for every action, so this view consumes the whole gesture and the base
        // class click handling never runs.
        return true;
    }


    private boolean isInContainer(float dx, float dy) {

        // True only for a move beyond the halved slop on either axis while both container
        // dimensions are positive.
        if (Math.abs(dx) > scaledTouchSlop || Math.abs(dy) > scaledTouchSlop) {
            if (containerWidth > 0 && containerHeight > 0)
                return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super, so hiding, zeroing the container and recycling the tracker happen
        // while the view is still attached.
        destroyWaterMask();
        super.onDetachedFromWindow();
    }

    private void destroyWaterMask() {

        setVisibility(GONE);
        containerWidth = 0;
        containerHeight = 0;
        postInvalidate();

        if (null != mVelocityTracker) {
            // The tracker is recycled and set to null so it is not used or recycled twice.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

    }

    /**
     * 获取view初始位置的值
     *
     * @return
     */
    private Pair<Float, Float> fetchCurXY() {

        // getX/getY are the layout position plus translation, so this reports where the view is
        // drawn.
        float tx = getX();
        float ty = getY();
        return new Pair<Float, Float>(tx, ty);
    }


    private ILayoutView getILayoutViewByMode(int mode) {
        // The FixLayoutView created first is the fallback for any mode other than the three
        // constants.
        ILayoutView layoutView = new FixLayoutView();
        switch (mode) {
            case LAYOUT_IMPL_FIXED:
                layoutView = new FixLayoutView();
                break;
            case LAYOUT_IMPL_SCROLL:
                layoutView = new BoundLayoutView(mScroller);
                break;
            case LAYOUT_IMPL_FLING:
                layoutView = new FlingLayoutView(this, mScroller);
                break;
        }
        return layoutView;
    }

    /**
     * 标题
     */
    private TextView titleTxt;

    /**
     * 发布logo
     */
    private ImageView markLogoLayout;

    /**
     * 标题布局
     */
    public LinearLayout titleLayout;

    /**
     * 标签
     */
    private List<MarkModel> markList;

    /**
     * 标签信息布局
     */
    private RelativeLayout markTopViewLayout;

    /**
     * 内容容器
     */
    private RelativeLayout contentBoxLayout;

    public List<MarkModel> getMarkList() {
        return markList;
    }

    public void setMarkList(List<MarkModel> markList) {
        this.markList = markList;
        // The list must not be null. Only entries whose code is MarkTitleName change the view, and
        // if several match, the last one's value ends up as the title.
        for (MarkModel mark : markList) {
            switch (mark.code) {
                case MarkTitleName:
                    titleTxt.setText(mark.value);
                    break;
            }
        }
    }

    public void setMarkParams(MarkParamsModel markTextModel) {
        //标题logo匹配
        titleTxt.setText(markTextModel.getMarkTitle());
        Glide.with(this).load(markTextModel.getMarkLogo()).into(markLogoLayout);
        //标题背景框填充
        GradientDrawable titleBackground = (GradientDrawable) titleLayout.getBackground();
        titleBackground.setColor(Color.parseColor("#B32B71FC"));
        GradientDrawable markTopViewBackground = (GradientDrawable) markTopViewLayout.getBackground();
        markTopViewBackground.setColor(Color.parseColor("#66333333"));

        //水印容器
        contentBoxLayout.removeAllViewsInLayout();
        //标题信息填充
        List<MarkOptionModel> optionModels = markTextModel.getOptions();
        int boxMax = 0;
        for (int i = 0; i < optionModels.size(); i++) {
            MarkOptionModel optionModel = optionModels.get(i);
            if (!optionModel.getShow()) {
                continue;
            }

            // boxMax counts only shown options, so hidden entries leave no gap in the row ids.
            boxMax++;
            //组装文本容器
            RelativeLayout textBoxLayout = new RelativeLayout(getContext());
            // Shown rows get ids 11, 12, and so on, and each is placed below the id one less,
            // which stacks the rows vertically.
            textBoxLayout.setId(boxMax + 10);//与上一个控件衔接
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 5, 0, 0);
            if (boxMax != 0) {
                params.addRule(RelativeLayout.BELOW, boxMax + 10 - 1);
            }
            // The extra bottom margin depends on the raw index, so it is applied only when the
            // last option in the list is itself shown.
            if (i == optionModels.size() - 1) {
                params.setMargins(0, 5, 0, 10);
            }
            textBoxLayout.setLayoutParams(params);
            contentBoxLayout.addView(textBoxLayout);

            //文本容器
            LinearLayout textBoxItemLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams textBoxLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textBoxItemLayout.setLayoutParams(textBoxLp);
            textBoxLayout.addView(textBoxItemLayout);

            //标签
            TextView labelOptionLabel = new TextView(getContext());
            // TextView.setTextSize with a float uses sp; the margins around the label are pixels.
            labelOptionLabel.setTextSize(16f);
            labelOptionLabel.setTextColor(Color.WHITE);
            labelOptionLabel.setText(optionModel.getLabel());
            LinearLayout.LayoutParams labelOptionLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelOptionLp.setMargins(30, 0, 5, 0);
            labelOptionLabel.setLayoutParams(labelOptionLp);
            textBoxItemLayout.addView(labelOptionLabel);

            //文本内容自定义
            TextView textOption = new TextView(getContext());
            textOption.setTextSize(16f);
            textOption.setTextColor(Color.WHITE);
            textOption.setText(optionModel.getContent());
            LinearLayout.LayoutParams optionLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textOption.setLayoutParams(optionLp);
            textBoxItemLayout.addView(textOption);

        }
    }
}
