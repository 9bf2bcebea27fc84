/*
 * Adds pull-to-refresh to a ListView: a RefreshHeader view sits above the first row, hidden by a
 * negative top padding equal to its measured height. onTouchEvent passes each down, move and up to
 * handleDown, handleMove and handleUp. These step refreshState and have the header show the
 * matching tip, arrow and padding, while ListView still handles the event. Releasing past the
 * threshold enters refreshing and calls the RefreshListener; reset returns to idle. Nothing
 * happens until addHeader has run.
 */
package com.obrevel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrevel.paipan.R;

import java.util.Calendar;

public class ListViewEx extends ListView {

    public interface SlideListener {}

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * When false, the list never takes touch events away from its children.
     */
    public boolean interceptEnabled = true;
    public boolean headerAdded = false;

    // 0 = idle, 1 = pulling, 2 = release to refresh, 3 = refreshing
    public int refreshState = 0;

    public PointF touchStart = new PointF(0.0f, 0.0f);

    public RefreshHeader header = null;

    public RefreshListener refreshListener = null;
    public SlideListener slideListener = null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Handler results are ignored and every event still reaches ListView, so normal scrolling
        // continues; other actions, ACTION_CANCEL among them, leave refreshState as it is.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handleDown(ev.getX(), ev.getY());
            } break;
            case MotionEvent.ACTION_MOVE: {
                handleMove(ev.getX(), ev.getY());
            } break;
            case MotionEvent.ACTION_UP: {
                handleUp(ev.getX(), ev.getY());
            } break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // An IndexOutOfBoundsException while drawing children is printed and the rest of that
        // frame's child drawing is skipped instead of propagating.
        try {
            super.dispatchDraw(canvas);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }

    public void init(Context context) {

    }

    public ListViewEx(Context context) {
        super(context);
        init(context);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void set_refresh_listener(RefreshListener listener) {
        this.refreshListener = listener;
    }
    public void set_slide_listener(SlideListener listener) {
        this.slideListener = listener;
    }

    /**
     * Adds the header once, as a row that cannot be selected; later calls do nothing.
     */
    public void addHeader() {
        if (!this.headerAdded) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            this.header = new RefreshHeader();
            this.header.createView(inflater);
            this.header.show();
            addHeaderView(this.header.headerView, null, false);
            this.headerAdded = true;
        }
    }
    /**
     * Call only after addHeader, since header is null until then.
     */
    public void reset() {
        this.refreshState = 0;
        this.header.reset();
    }
    public int get_state() {
        return this.refreshState;
    }

    protected boolean handleDown(float x, float y) {
        touchStart.x = x;
        touchStart.y = y;

        // A new touch clears a half-finished pull but leaves an ongoing refresh in place.
        if (this.headerAdded && this.refreshState != 3) {
            this.refreshState = 0;
        }

        return true;
    }
    protected boolean handleUp(float x, float y) {

        if (this.headerAdded) {
            // Pulling falls back to idle and release-to-refresh starts refreshing. A touch ending
            // during a refresh returns to idle and hides the header without calling the listener.
            // Idle stays idle, so afterwards the state is 0 or 3.
            if(this.refreshState == 1){
                this.refreshState = 0;
            }
            else if(this.refreshState == 2){
                this.refreshState = 3;
            }
            else if(this.refreshState == 3) {
                this.refreshState = 0;
            }

            // The flag is false because states 0 and 3 ignore it.
            this.header.setState(this.refreshState, false);
            if(this.refreshState == 3){
                // The header already shows the progress bar; state 3 lasts until reset or another
                // touch ends.
                if (this.refreshListener != null) {
                    this.refreshListener.onRefresh();
                }
            }
        }

        return true;
    }
    protected boolean handleMove(float x, float y) {

        // A pull starts only while the list is at its top. The pull distance is damped by a factor
        // of 3 before comparing it with the header height.
        if (this.headerAdded && this.getFirstVisiblePosition() == 0) {
            // The blocks below run in order within one move, each seeing the state the previous
            // one left. With a 150 px header, dy 300 gives 100 and stays pulling, while dy 450
            // gives 150 and switches to release-to-refresh, flipping the arrow up.
            if(this.refreshState == 1){
                // Keeps the list pinned at its first row during the pull.
                this.setSelection(0);
                if((y - touchStart.y) / 3f >= this.header.getHeaderHeight()){
                    this.refreshState = 2;
                    this.header.setState(this.refreshState, true);
                }
                else if(y - touchStart.y <= 0){
                    this.refreshState = 0;
                    this.header.setState(this.refreshState, true);
                }
            }
            if(this.refreshState == 2){
                this.setSelection(0);
                // Falling back under the threshold while still pulled down returns to pulling;
                // true rotates the arrow back down.
                if((y - touchStart.y) / 3f < this.header.getHeaderHeight() && y - touchStart.y > 0){
                    this.refreshState = 1;
                    this.header.setState(this.refreshState, true);
                }
                else if(y - touchStart.y <= 0){
                    this.refreshState = 0;
                    this.header.setState(this.refreshState, true);
                }
            }

            if(this.refreshState == 0){
                if(y - touchStart.y > 0){
                    this.refreshState = 1;
                    // The arrow is not animated when a pull first starts.
                    this.header.setState(this.refreshState, false);
                }
            }
            // Both states give padding dy / 3 - height: with a 150 px header, dy 300 gives -50
            // (half shown) and dy 450 gives 0 (fully shown); further pulling adds space above it.
            if(this.refreshState == 2) {
                float offset = -1f * this.header.getHeaderHeight() + (y - touchStart.y) / 3f;
                this.header.setTopPadding(offset);
            }
            else if (this.refreshState == 1) {
                float offset = (y - touchStart.y) / 3f - this.header.getHeaderHeight();
                this.header.setTopPadding(offset);
            }
        }

        return true;
    }
        /**
         * Every method except show and setTopPadding uses the views that createView fills in.
         */
        public static class RefreshHeader {
            /**
             * Measures the header before layout so headerHeight is known for hiding it and for the
             * pull threshold; a null inflater leaves every view null.
             */
            public View createView(LayoutInflater inflater) {
                if (inflater == null) return  null;

                this.headerView = (LinearLayout) inflater.inflate(R.layout.layout_refresh_header, null);

                this.arrowView = (ImageView) this.headerView.findViewById(R.id.layout_refresh_header_arrow);
                this.progressBar = (ProgressBar) this.headerView.findViewById(R.id.layout_refresh_header_progress);
                this.tipView = (TextView) this.headerView.findViewById(R.id.layout_refresh_header_tip);
                this.dateView = (TextView) this.headerView.findViewById(R.id.layout_refresh_header_date);

                this.arrowView.setMinimumWidth(70);
                this.arrowView.setMinimumHeight(50);

                this.measureView(this.headerView);
                this.headerWidth = this.headerView.getMeasuredWidth();
                this.headerHeight = this.headerView.getMeasuredHeight();

                // Hide the header above the list until it is pulled down.
                this.headerView.setPadding(0, (int)(-1f * this.headerHeight), 0, 0);
                this.headerView.invalidate();

                // flipUp turns the arrow half a turn about its centre in 250 ms and fillAfter
                // keeps it turned; flipDown turns it back in 200 ms.
                this.flipUp = new RotateAnimation(0f, -180f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                this.flipUp.setInterpolator(new LinearInterpolator());
                this.flipUp.setDuration(250);
                this.flipUp.setFillAfter(true);

                this.flipDown = new RotateAnimation(-180f, 0f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                this.flipDown.setInterpolator(new LinearInterpolator());
                this.flipDown.setDuration(200);
                this.flipDown.setFillAfter(true);

                this.updateTime();

                return  this.headerView;
            }
            /**
             * Values outside 0 to 3 are ignored; flipVisible matters only for state 1.
             */
            public void setState(int state, boolean flipVisible) {
                switch (state) {
                    case 0: {
                        this.reset();
                    }
                    break;
                    case 1: {
                        this.showPullTip(flipVisible);
                    }
                    break;
                    case 2: {
                        this.showReleaseTip();
                    }
                    break;
                    case 3: {
                        this.showRefreshing();
                    }
                    break;
                }
            }
            /**
             * Clearing the animation undoes the kept rotation. The arrow's visibility is restored
             * by showPullTip, not here, so after a refresh it stays hidden until the next pull.
             */
            public void reset() {
                this.headerView.setPadding(0, (int)(-1f * this.headerHeight), 0, 0);
                this.progressBar.setVisibility(View.GONE);

                this.arrowView.clearAnimation();
                this.arrowView.setImageResource(R.mipmap.refresh_arrow);

                this.tipView.setText("下拉刷新");
                this.dateView.setVisibility(View.VISIBLE);
            }
            public void showPullTip(boolean flipReverse) {
                this.progressBar.setVisibility(View.GONE);
                this.tipView.setText("下拉刷新");
                this.dateView.setVisibility(View.VISIBLE);
                this.arrowView.setVisibility(View.VISIBLE);

                this.arrowView.clearAnimation();

                if (flipReverse) {
                    this.arrowView.startAnimation(this.flipDown);
                }

                this.tipView.setText("下拉刷新");
            }
            public void showReleaseTip() {
                this.progressBar.setVisibility(View.GONE);
                this.tipView.setText("松开刷新");
                this.dateView.setVisibility(View.VISIBLE);

                this.arrowView.clearAnimation();
                this.arrowView.startAnimation(this.flipUp);
            }
            public void showRefreshing() {
                // Zero padding keeps the whole header in view; handleMove leaves state 3 alone.
                this.headerView.setPadding(0, 0, 0, 0);

                this.arrowView.clearAnimation();
                this.arrowView.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.VISIBLE);

                this.tipView.setText("正在刷新...");
                this.dateView.setVisibility(View.VISIBLE);
            }
            public void show() {
                if (this.headerView != null) {
                    this.headerView.setVisibility(View.VISIBLE);
                }
            }
            public float getHeaderHeight() {
                return  this.headerHeight;
            }
            public void setTopPadding(float padding) {
                if (this.headerView != null) {
                    this.headerView.setPadding(0, (int)padding, 0, 0);
                }
            }
            /**
             * Calendar.MONTH counts from 0, hence the + 1; fields are not zero-padded, so 9:05:03
             * shows as 9:5:3.
             */
            public void updateTime() {
                Calendar calendar = Calendar.getInstance();

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DATE);

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                this.dateView.setText("最近更新: " + year + "/" + month +"/" + date + " " + hour + ":" + minute + ":" + second);
            }
            /**
             * Inflated without a parent, the header has no layout params and gets MATCH_PARENT
             * width and WRAP_CONTENT height. A parent spec of 0 is unspecified, and a height that
             * is not positive is measured unspecified, so the result is the content's natural
             * height.
             */
            private void measureView(View view){
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params == null){
                    params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }

                int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
                int height = params.height;

                int childHeightSpec;
                if (height > 0) {
                    childHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                }
                else {
                    childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                }

                view.measure(childWidthSpec, childHeightSpec);
            }

            public float headerWidth = 0.0f;
            /**
             * Used both as the hiding offset and as the pull threshold in handleMove.
             */
            public float headerHeight = 0.0f;

            public LinearLayout headerView = null;

            public ImageView arrowView = null;

            public ProgressBar progressBar = null;

            public TextView tipView = null;
            public TextView dateView = null;

            public RotateAnimation flipUp = null;
            public RotateAnimation flipDown = null;
        }
}
