/*
 * A view that registers with its nearest ScrollViewEx ancestor as a touch interceptor and scrolls
 * its own content sideways by drag when that content is wider than the view. onMeasure and
 * set_scale reset scrollOffset and contentWidth and rerun initLayout with the current scale.
 * onTouchEvent moves scrollOffset. onDraw paints a rounded background, then the items shifted by
 * that offset, then a border with a position bar. While a drag counts as horizontal, the
 * horizontal flag makes the parent ScrollViewEx stand aside.
 */
package com.obrevel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.obrevel.util.UiHelper;
import com.obrevel.model.PaipanModel;

public class ShenshaView extends View implements ScrollViewEx.TouchInterceptor {

    /**
     * These colors and sizes are static, so changing one applies to every instance. labelWidth is
     * multiplied by scale, while cornerRadius is used as raw pixels.
     */
    static public int fillColor = 0xff393939;
    static public int accentColor = 0xff929292;
    static public int spacing = 35;
    static public int cellWidth = 40;
    static public int cornerRadius = 10;
    static public int labelWidth = 80;
    static public int textColor = 0xff6c9dc3;
    static public int strokeColor = 0xffc7c7c7;
    static public int warningColor = 0xffff8300;
    static public int highlightColor = 0xff6fc376;
    static public int markerColor = 0xffff6767;
    static public int dimColor = 0xff696969;

    public ShenshaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ShenshaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //向上查找ScrollViewEx, 并注册为其触摸拦截器
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            // Runs on every measure, and addTouchInterceptor ignores repeats, so the view is
            // listed once; only the nearest ScrollViewEx ancestor is used.
            if (parent instanceof ScrollViewEx) {
                ((ScrollViewEx)parent).addTouchInterceptor(this);
                break;
            }
        }
        
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        
        scrollOffset = 0.0f;
        contentWidth = 0.0f;
        
        // Scale is derived once from the screen width against 900, so a screen 1080 pixels wide
        // gives 1.2; set_scale can replace it later.
        if (scale <= 0.0f)
            scale = UiHelper.getScreenWidth(getContext()) / 900.0f;
        initLayout(scale);
        
        final int specModW = MeasureSpec.getMode(widthMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width falls back to contentWidth, and exact or at-most specs take the
        // full offered size. Height takes the offered size unless it is unspecified, in which case
        // the previously measured height is kept.
        if (specModW == MeasureSpec.UNSPECIFIED)
            viewWidth = contentWidth;
        else if (specModW == MeasureSpec.EXACTLY)
            viewWidth = specSizeW;
        else if (specModW == MeasureSpec.AT_MOST)
            viewWidth = specSizeW;
        
        final int specModH = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specModH != MeasureSpec.UNSPECIFIED)
            viewHeight = specSizeH;
        
        setMeasuredDimension((int)viewWidth, (int)viewHeight);
        
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        drawContent(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Content no wider than the view has nothing to scroll, so the default View handling
        // applies.
        if(contentWidth <= viewWidth) {
            return super.onTouchEvent(event);
        }
        
        final float offsetStored = this.scrollOffset;
        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            startX= event.getX();
            startY = event.getY();
            horizontal = false;
            break;
        case MotionEvent.ACTION_UP:
            startX= 0.0f;
            startY = 0.0f;
            horizontal = false;
            // The last finger movement is applied and clamped to the range 0 to contentWidth minus
            // viewWidth before the gesture ends.
            this.scrollOffset += (lastX - event.getX());
            if (this.scrollOffset < 0.0f)
                this.scrollOffset = 0.0f;
            else if (this.scrollOffset > (contentWidth - viewWidth))
                this.scrollOffset = contentWidth - viewWidth;
            if (offsetStored != this.scrollOffset)
                invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            // The direction is decided once per gesture: hitting either threshold clears the start
            // points, so later moves skip this block. A vertical move of 20 clears horizontal, but
            // the horizontal test comes second and wins. A move of 25 across and 22 down therefore
            // counts as horizontal.
            if (startX > 0.0f && startY > 0.0f) {
                //当手指在Y轴方向移动时,返回false，父组件进行移动处理
                final float offsetY = 20.0f;
                final float moveX = Math.abs(event.getX() - startX);
                if( Math.abs(event.getY() - startY) >= offsetY) {
                    startX= 0.0f;
                    startY = 0.0f;
                    horizontal = false;
                }
                final float offsetX = 20.0f;
                if( moveX >= offsetX) {
                    startX= 0.0f;
                    startY = 0.0f;
                    horizontal = true;
                }
            }
            // Dragging left scrolls forward: with lastX 300 and the finger at 270, the offset
            // grows by 30 and is then clamped. lastX advances only when the offset changed, so
            // after hitting a limit the finger must pass that point again before scrolling back.
            this.scrollOffset += (lastX - event.getX());
            if (this.scrollOffset < 0.0f)
                this.scrollOffset = 0.0f;
            else if (this.scrollOffset > (contentWidth - viewWidth))
                this.scrollOffset = contentWidth - viewWidth;
            if (offsetStored != this.scrollOffset) {
                lastX = event.getX();
                invalidate();
            }
            break;
        case MotionEvent.ACTION_OUTSIDE:
            startX = event.getX();
            startY = event.getY();
            horizontal = false;
            break;
        default:
            break;
        }
        return true;
    }
    
    /**
     * Ignores non-positive or unchanged values. Otherwise it resets the scroll, reruns initLayout
     * and writes viewHeight into the layout params, so the parent lays the view out again at the
     * new height.
     */
    public void set_scale (float scale) {

        if (scale <= 0.0f)
            return;
        if (scale == this.scale)
            return;
        
        this.scale = scale;
        scrollOffset = 0.0f;
        contentWidth = 0.0f;
        
        initLayout(this.scale);
        
        setMeasuredDimension((int)(this.viewWidth), (int)(this.viewHeight));
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = (int)viewHeight;
            setLayoutParams(layoutParams);
        }
        
        invalidate();
    }
   
    public void initLayout(float scale) {
        
        final int gaps = 5;
        
        float xPadding = (viewWidth / gaps) - (labelWidth * scale);
        
        String[] names = {"年干", "年支", "月支", "日干", "日支"};
    }
    
    protected void drawContent(Canvas canvas) {
        
        if (canvas == null || paint == null || viewWidth <= 0.0f || viewHeight <= 0.0f)
            return;
        
        if (contentWidth <= 0.0f)
            return;
        
        //内容宽度小于视图宽度时居中显示
        float leftOffset = -scrollOffset;
        // Narrower content is centered and cannot scroll: content 600 wide in a view 900 wide
        // starts at 150. Wider content is shifted left by scrollOffset.
        if (contentWidth < viewWidth)
            leftOffset = (viewWidth / 2) - (contentWidth / 2);
        
        // Order sets layering: background first, items over it, border last.
        drawBackground(canvas);
        
        drawItems(canvas, leftOffset);
        
        drawBorder(canvas);
    }
    
    protected void drawBackground(Canvas canvas) {
        RectF rect = new RectF();
        rect.left = 2.0f;
        rect.top = 2.0f;
        // The rectangle spans the narrower of view and content, inset 2 at top and left, 1 on the
        // right and 2 at the bottom. It is then shifted by the same centering amount drawContent
        // uses, and drawBorder repeats it so the outline matches the fill.
        if (contentWidth > viewWidth)
            rect.right = (int)viewWidth - 1;
        else
            rect.right = (int)(contentWidth) - 1;
        rect.bottom = (int)viewHeight - 2;
        
        if (contentWidth < viewWidth)
            rect.offset((viewWidth / 2) - (contentWidth / 2), 0);
        
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        
    }
    
    protected void drawBorder(Canvas canvas) {
        RectF rect = new RectF();
        rect.left = 2.0f;
        rect.top = 2.0f;
        if (contentWidth > viewWidth)
            rect.right = (int)viewWidth - 1;
        else
            rect.right = (int)(contentWidth) - 1;
        rect.bottom = (int)viewHeight - 2;
        if (contentWidth < viewWidth)
            rect.offset((viewWidth / 2) - (contentWidth / 2), 0);
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(3);
        
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
       
        //内容超出视图宽度时, 在底部绘制滚动位置指示条
        if (contentWidth > viewWidth) {
            paint.setColor(markerColor);
            // The bar length is the visible fraction of the content. With content 1200 and view
            // 900, widthButton is 0.25 and the bar spans 675. At the full offset of 300 the bar
            // starts at 225, so it is drawn from 233 to 892 after the 8 pixel insets.
            float widthButton = (contentWidth - viewWidth) /contentWidth;
            float widthTotal = viewWidth - widthButton * viewWidth;
            float offset = widthButton *viewWidth * (scrollOffset / (contentWidth - viewWidth));
            canvas.drawLine((int)offset + 8, rect.bottom - 2, (int)widthTotal + (int)offset - 8, rect.bottom -2, paint);
        }
    }
    
    protected void drawItems(Canvas canvas, float leftOffset) {
    }
    
    /**
     * Both callbacks report whether the current drag counts as horizontal, which keeps
     * ScrollViewEx from intercepting or scrolling while it lasts.
     */
    @Override
    public boolean interceptTouch(MotionEvent event) {
        
        return horizontal;
    }
    
    @Override
    public boolean handleTouch(MotionEvent event) {
        
        return horizontal;
    }
    
    protected PaipanModel          model = null;
    
    protected float          scale = 0.0f;
    protected Paint          paint = null;
    protected float          viewWidth = 0.0f;
    protected float          viewHeight = 0.0f;
    protected float          scrollOffset = 0.0f;
    protected float          contentWidth = 0.0f;
    protected float          lastX = 0.0f;
    protected float          startX = 0.0f;
    protected float          startY = 0.0f;
    protected boolean        horizontal = false;
    protected float          paddingLeft = 0.0f;
    protected float          paddingTop = 0.0f;
    protected float          paddingRight = 0.0f;
    protected float          paddingBottom = 0.0f;
    
    protected TextCell[] items = new TextCell[5];
    
    protected float[] offsets = {0.0f, 0.0f, 0.0f, 0.0f};
    protected float        baseScale = 0.0f;
}
