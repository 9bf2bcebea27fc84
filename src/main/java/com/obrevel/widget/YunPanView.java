/*
 * Draws a horizontally scrollable table with ten columns. It has four rows taken from model.dayun,
 * an age row and a year row taken from the first liunian row, and a 10×10 grid taken from
 * model.liunian. setModel supplies the model and a Paint. onMeasure, or set_scale, then runs
 * layoutCells, which builds TextCells in content coordinates and computes contentWidth and
 * viewHeight. onDraw shifts every cell by -scrollX, or centres the content when it is narrower
 * than the view. When the content is wider than the view, onTouchEvent scrolls, reports taps on
 * grid cells as a column and row through OnCellClickListener, and sets horizontalDrag, which is
 * passed to the enclosing ScrollViewEx through the TouchInterceptor methods.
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

import com.obrevel.model.PaipanModel;
import com.obrevel.util.UiHelper;

public class YunPanView extends View implements ScrollViewEx.TouchInterceptor {
    /**
     * 背景颜色.
     */
    public static int backgroundColor = 0xff393939;
    /**
     * 轴线颜色.
     */
    public static int lineColor = 0xff929292;
    /**
     * 文字大小.
     */
    public static int textSize = 35;
    /**
     * 边缘留白.
     */
    public static int leftMargin = 40;
    /**
     * layoutCells adds topMargin to y without scaling, while leftMargin, textSize and columnGap
     * are all multiplied by scale.
     */
    public static int topMargin = 10;
    /**
     * 列之间的长度.
     */
    public static int columnGap = 80;
    /**
     * 干神颜色.
     */
    public static int ganshenColor = 0xff6C9DC3;
    /**
     * 纳音颜色.
     */
    public static int nayinColor = 0xffC7C7C7;
    public static int alertColor = 0xffFF8300;
    /**
     * 选中点颜色.
     */
    public static int selectedColor = 0xff6FC376;
    /**
     * 大运的颜色.
     */
    public static int highlightColor = 0xffFF6767;
    public static int gridColor = 0xff696969;
    /**
     * 流年颜色.
     */
    public static int ganzhiColor = 0xffF3B867;
    /**
     * 点击拖动的阀值.
     */
    public static float dragThreshold = 10;
    /**
     * 内部数据.
     */
    protected PaipanModel model = null;
    /**
     * 放大倍数.
     */
    protected float scale = 0;
    /**
     * 绘制画笔.
     */
    protected Paint paint = null;
    /**
     * 视图宽度.
     */
    protected float viewWidth = 0;
    /**
     * 视图高度.
     */
    protected float viewHeight = 0;
    /**
     * 视图水平滚动.
     */
    protected float scrollX = 0;
    /**
     * 视图内容宽度.
     */
    protected float contentWidth = 0;
    /**
     * 上一个Action的X.
     */
    protected float lastX = 0;
    /**
     * Down的位置.
     */
    protected float downX = 0, downY = 0;
    /**
     * 是否水平拖动.
     */
    protected boolean horizontalDrag = false;
    /**
     * 是否命中某个单元格.
     */
    protected TextCell pressedCell = null;
    /**
     * 拖动的总距离.
     */
    protected float dragDistance = 0;


    /**
     * Each row array is indexed by column 0–9 and refilled with new TextCells on every layoutCells
     * call.
     */
    public TextCell[] dayunStates = new TextCell[10];//大运的状态.
    public TextCell[] dayunNayins = new TextCell[10];//大运的纳音.
    public TextCell[] dayunGanshens = new TextCell[10];//大运的干神.
    public TextCell[] dayunGanzhis = new TextCell[10];//大运的干支.
    /**
     * Set to the top of the age row, which is also the bottom of the ganzhi row; the separator
     * line under the ganzhi row is drawn here.
     */
    public float ganzhiLineY = 0;

    public TextCell[] liunianAges = new TextCell[10];//流年的虚岁.
    public TextCell[] liunianYears = new TextCell[10];//流年的年份.
    /**
     * Set to the top of the first grid row; the separator line above the grid is drawn here.
     */
    public float liunianLineY = 0;
    /**
     * Indexed [column][row], the reverse of model.liunian, which layoutCells reads as
     * [row][column].
     */
    public TextCell[][] liunianGrid = new TextCell[10][10];//流年的网格.

    /**
     * 构造函数
     * @param context
     */
    public YunPanView(Context context) {
        super(context);
    }

    /**
     * 构造函数
     * @param context
     * @param attrs
     */
    public YunPanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * 构造函数3
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public YunPanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requires setModel to have run first, because layoutCells reads the model directly. On
        // every measure the walk stops at the first ScrollViewEx ancestor and registers this view
        // with it.
        ViewParent parent = this.getParent();
        while(parent != null) {
            if(parent instanceof ScrollViewEx) {
                ((ScrollViewEx)parent).addTouchInterceptor(this);
                break;
            } else {
                parent = parent.getParent();
            }//end_if
        }//end_while

        // Scroll position and width are reset on every measure, so any pass through onMeasure
        // returns the view to its left edge.
        this.scrollX = 0; this.contentWidth = 0;

        // 放大倍数.
        if(this.scale <= 0) {
            int screenWidth = UiHelper.getScreenWidth(this.getContext());
            // The scale is worked out only while it is not positive. A 1080 px wide screen gives
            // 1080/814 ≈ 1.327, so text size 35 becomes about 46.4 px. Later measures keep this
            // value, or a value from set_scale.
            this.scale = screenWidth / 814f;
        }//end_if

        // 布局每个控件.
        this.layoutCells(this.scale);

        // wrap_content.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An unconstrained width takes the full content width, so there is nothing to scroll. Any
        // other mode takes the offered size, so wider content becomes scrollable.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Be whatever you want
            this.viewWidth = this.contentWidth;
        } else {
            if (widthMode == MeasureSpec.EXACTLY) {
                // Must be this size
                this.viewWidth = widthSize;
            } else if (widthMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...
                this.viewWidth = widthSize;
            }
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An unconstrained height keeps the viewHeight that layoutCells computed; the other modes
        // replace it with the offered size.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // Be whatever you want
        } else {
            if (heightMode == MeasureSpec.EXACTLY) {
                // Must be this size
                this.viewHeight = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                // Can't be bigger than...
                this.viewHeight = heightSize;
            }
        }
        // Casting to int drops the fractions of the float sizes.
        this.setMeasuredDimension((int)this.viewWidth, (int)this.viewHeight);
        this.invalidate();
    }

    /**
     * 触碰事件
     * @param event
     * @return
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // When all the content fits, scrolling, the cell click callback and horizontalDrag are all
        // skipped, and events go to the default View handling.
        if(this.contentWidth <= this.viewWidth) {
            // 内容已经完全显示, 执行默认事件.
            result = super.onTouchEvent(event);
        } else {
            // 备份旧的X位置.
            float oldX = this.scrollX;

            // 根据不同的事件进行处理.
            switch (event.getActionMasked()){
                // A new gesture clears the drag state and remembers which grid cell, if any, lies
                // under the finger.
                case MotionEvent.ACTION_DOWN:
                    this.lastX = event.getX();
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.horizontalDrag = false;
                    this.dragDistance = 0;
                    // Adding scrollX turns the view x into a content x, matching drawContent,
                    // which draws cells at their x minus scrollX.
                    this.pressedCell = this.findCellAt(this.downX + this.scrollX, this.downY);
                    break;

                // Resets the stored position and the drag flag, but not pressedCell or
                // dragDistance.
                case MotionEvent.ACTION_OUTSIDE:
                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.horizontalDrag = false;
                    break;

                case MotionEvent.ACTION_UP:
                    this.downX = 0; this.downY = 0;
                    this.horizontalDrag = false;
                    // Movement totalling less than dragThreshold counts as a tap. With a threshold
                    // of 10, a net drift of 6 px still reports a click.
                    if (this.dragDistance > -dragThreshold && this.dragDistance < dragThreshold) {
                        //不拖放视图, 按钮点击.
                        if (this.pressedCell != null && this.pressedCell.contains(event.getX() + this.scrollX, event.getY())) {
                            // 是否执行回调.
                            if (this.listener != null) {
                                // The tap counts only if it ends inside the same cell where it
                                // began; tag[1] is the column and tag[2] the row.
                                this.listener.onCellClick((Integer) this.pressedCell.tag[1], (Integer) this.pressedCell.tag[2]);
                            }
                        }//end_if
                        break;
                    }//end_if

                    // 计算拖放的位置.
                    this.scrollX += lastX - event.getX();
                    if(this.scrollX < 0) {
                        this.scrollX = 0;
                    } else {
                        // scrollX is kept within 0 to contentWidth - viewWidth. For example, a
                        // content width of 2000 in a 1000 px view allows scrolling up to 1000.
                        if (this.scrollX > this.contentWidth - this.viewWidth) {
                            this.scrollX = this.contentWidth - this.viewWidth;
                        }//end_if
                    }//end_if

                    // 判断滚动是否发生变化, 变化则重绘.
                    if (oldX != this.scrollX) {
                        this.invalidate();
                    }//end_if
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 判断是否垂直拖放.
                    if (this.downX > 0 && this.downY > 0) {
                        float moveX = Math.abs(event.getX() - this.downX);
                        if (Math.abs(event.getY() - this.downY) >= 20) {
                            this.downX = 0; this.downY = 0;
                            this.horizontalDrag = false;
                        }//end_if

                        if (moveX >= 20) {
                            this.downX = 0; this.downY = 0;
                            this.horizontalDrag = true;
                        }//end_if
                    }//end_if
                    // While under the threshold, lastX moves with every event, so dragDistance is
                    // the total signed movement since down. For example, moves of 4 px and then 7
                    // px to the left reach 11, and scrolling begins.
                    this.dragDistance += lastX - event.getX();
                    if (this.dragDistance > -dragThreshold && this.dragDistance < dragThreshold) {
                        //不拖放视图.
                        this.lastX = event.getX();
                        break;
                    }//end_if

                    // 计算滚动的位置.
                    this.scrollX += lastX - event.getX();
                    if (this.scrollX < 0) {
                        this.scrollX = 0;
                    } else {
                        if (this.scrollX > this.contentWidth - this.viewWidth) {
                            this.scrollX = this.contentWidth - this.viewWidth;
                        }//end_if
                    }//end_if

                    // 判断滚动是否发生变化, 变化则重绘.
                    if (oldX != this.scrollX) {
                        // lastX advances only when the scroll actually changed, so at a clamped
                        // edge the next delta is still measured from the last point that moved the
                        // content.
                        this.lastX = event.getX();
                        this.invalidate();
                    }//end_if
                    break;
            }//end_switch(event.getAction)

            // Consuming the event keeps the rest of the gesture coming to this view.
            result = true;
        }//end_if

        return result;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制内容.
        this.drawContent(canvas);
    }

    /**
     * 设置内容.
     * @param context
     * @param model
     */
    public void setModel(Context context, PaipanModel model) {
        // A new Paint is created on every call. This must run before the first measure, because
        // layoutCells and all drawing read the model and the paint.
        this.paint = new Paint();
        this.model = model;
    }

    /**
     * Only grid cells are tested, so taps on the header rows never match. x and y must be in
     * content coordinates. The scan goes row by row, and the first cell that contains the point is
     * returned.
     */
    public TextCell findCellAt(float x, float y) {
        for(int i = 0; i < 10 ; i += 1) {
            for(int j = 0; j < 10 ; j += 1) {
                if(this.liunianGrid[j][i].contains(x, y)) {
                    return this.liunianGrid[j][i];
                }///end_if
            }///end_for(j)
        }///end_for(i)
        return null;
    }///end_findCellAt()

    /*******************************************************
     * *************** 以下是绘制和布局的逻辑 **************** *
     *******************************************************/
    public void set_scale(float new_scale) {
        // Non-positive or unchanged values are ignored. Otherwise the layout is rebuilt at the new
        // scale, and scrolling is reset to the left edge.
        if(new_scale <= 0 || new_scale == this.scale) {
            return;
        }//end_if
        this.scale = new_scale;
        this.scrollX = 0; this.contentWidth = 0;
        this.layoutCells(this.scale);

        // 修改高度.
        this.setMeasuredDimension((int)this.viewWidth, (int)this.viewHeight);
        // Writing the new height into the layout params and setting them again asks the parent for
        // a new layout; onMeasure then keeps this scale because it is positive.
        ViewGroup.LayoutParams layout = this.getLayoutParams();
        if(layout != null) {
            layout.height = (int) this.viewHeight;
            this.setLayoutParams(layout);
        }//end_if

        // 重绘.
        this.invalidate();
    }

    /**
     * 布局每个单元格.
     */
    public void layoutCells(float scale) {

        // 大运的状态.
        String[] list = new String []{
                this.model.dayun[0].state, this.model.dayun[1].state, this.model.dayun[2].state, this.model.dayun[3].state, this.model.dayun[4].state,
                this.model.dayun[5].state, this.model.dayun[6].state, this.model.dayun[7].state, this.model.dayun[8].state, this.model.dayun[9].state
        };
        // Every row starts at leftMargin × scale; at scale 1.5 that is 60 px from the content's
        // left edge.
        float startX = leftMargin * scale;
        float startY = this.topMargin;
        float lineHeight = 0;
        for(int i = 0; i < this.dayunGanshens.length; i += 1) {
            this.dayunStates[i] = new TextCell();
            this.dayunStates[i].setPosition(startX, startY);
            // The row's text colour is fixed here at prepare time; draw uses it unless a selection
            // colour is passed.
            this.dayunStates[i].prepare(this.paint, list[i], textSize * scale, YunPanView.highlightColor);

            // X位置加长.
            startX += this.dayunStates[i].getWidth() + columnGap*scale;

            // 记录行高.
            if (this.dayunStates[i].getHeight() > lineHeight) {
                // Row height is the tallest cell in the row, so rows below never overlap it even
                // when cells differ in height.
                lineHeight = this.dayunStates[i].getHeight();
            }//end_if
        }//end_for
        // contentWidth keeps the largest row end seen so far, including the trailing gap after the
        // last column.
        if(startX > this.contentWidth) {
            this.contentWidth = startX;
        }//end_if

        // 大运的纳音.
        startX = leftMargin * scale;// 重置X位置.
        // Each row's y is the previous row's y plus that row's tallest cell.
        startY += lineHeight;// 加上上一行高.
        lineHeight = 0;// 重置当前的行高.
        list = new String[] {
                this.model.dayun[0].nayin, this.model.dayun[1].nayin, this.model.dayun[2].nayin, this.model.dayun[3].nayin, this.model.dayun[4].nayin,
                this.model.dayun[5].nayin, this.model.dayun[6].nayin, this.model.dayun[7].nayin, this.model.dayun[8].nayin, this.model.dayun[9].nayin
        };
        for(int i = 0; i < this.dayunNayins.length; i += 1) {
            this.dayunNayins[i] = new TextCell();
            this.dayunNayins[i].setPosition(startX, startY);
            this.dayunNayins[i].prepare(this.paint, list[i], textSize * scale, YunPanView.nayinColor);

            // X位置加长.
            startX += this.dayunNayins[i].getWidth() + columnGap*scale;

            // 记录行高.
            if (this.dayunNayins[i].getHeight() > lineHeight) {
                lineHeight = this.dayunNayins[i].getHeight();
            }//end_if
        }//end_for
        if(startX > this.contentWidth) {
            this.contentWidth = startX;
        }//end_if

        // 大运的干神.
        startX = leftMargin * scale;// 重置X位置.
        startY += lineHeight;// 加上上一行高.
        lineHeight = 0;// 重置当前的行高.
        // contentWidth is cleared here, so the widths measured for the state and nayin rows are
        // dropped, and the measurement starts again from the ganshen row and the nayin right
        // edges.
        this.contentWidth = 0;
        list = new String[] {
                this.model.dayun[0].ganshen, this.model.dayun[1].ganshen, this.model.dayun[2].ganshen, this.model.dayun[3].ganshen, this.model.dayun[4].ganshen,
                this.model.dayun[5].ganshen, this.model.dayun[6].ganshen, this.model.dayun[7].ganshen, this.model.dayun[8].ganshen, this.model.dayun[9].ganshen
        };
        for(int i = 0; i < this.dayunGanshens.length; i += 1) {
            this.dayunGanshens[i] = new TextCell();
            this.dayunGanshens[i].setPosition(startX, startY);
            // The ganshen widths set the column widths that every later row uses to place and
            // centre its cells.
            this.dayunGanshens[i].prepare(this.paint, list[i], textSize * scale, YunPanView.ganshenColor);
            // 调整状态和纳音的位置.
            this.dayunStates[i].x = this.dayunGanshens[i].getWidth() / 2f - this.dayunStates[i].getWidth() / 2f + startX;
            this.dayunNayins[i].x = this.dayunGanshens[i].getWidth()/2f - this.dayunNayins[i].getWidth()/2f + startX;
            // 调整宽度.
            if(this.dayunNayins[i].x > this.contentWidth) {
                // When a centred nayin starts beyond the current width, the width becomes its
                // right edge plus one column gap.
                this.contentWidth = this.dayunNayins[i].x + this.dayunNayins[i].getWidth() + columnGap * scale;
            }//end_if

            // X位置加长.
            startX += this.dayunGanshens[i].getWidth() + columnGap*scale;

            // 记录行高.
            if (this.dayunGanshens[i].getHeight() > lineHeight) {
                lineHeight = this.dayunGanshens[i].getHeight();
            }//end_if
        }//end_for
        if(startX > this.contentWidth) {
            this.contentWidth = startX;
        }//end_if

        // 大运的干支.
        startX = leftMargin * scale;// 重置X位置.
        startY += lineHeight;// 加上上一行高.
        lineHeight = 0;// 重置当前的行高.
        list = new String[] {
                this.model.dayun[0].tiangan + this.model.dayun[0].dizhi, this.model.dayun[1].tiangan + this.model.dayun[1].dizhi, this.model.dayun[2].tiangan + this.model.dayun[2].dizhi, this.model.dayun[3].tiangan + this.model.dayun[3].dizhi, this.model.dayun[4].tiangan + this.model.dayun[4].dizhi,
                this.model.dayun[5].tiangan + this.model.dayun[5].dizhi, this.model.dayun[6].tiangan + this.model.dayun[6].dizhi, this.model.dayun[7].tiangan + this.model.dayun[7].dizhi, this.model.dayun[8].tiangan + this.model.dayun[8].dizhi, this.model.dayun[9].tiangan + this.model.dayun[9].dizhi
        };
        for(int i = 0; i < this.dayunGanzhis.length; i += 1) {
            this.dayunGanzhis[i] = new TextCell();
            // Ganzhi cells share the ganshen cell's left x instead of being centred. This loop
            // never advances startX, so the width check after it compares only the row's start
            // position.
            this.dayunGanzhis[i].setPosition(this.dayunGanshens[i].getX(), startY);
            this.dayunGanzhis[i].prepare(this.paint, list[i], textSize * scale, YunPanView.nayinColor);

            // 记录行高.
            if (this.dayunGanzhis[i].getHeight() > lineHeight) {
                lineHeight = this.dayunGanzhis[i].getHeight();
            }//end_if
        }//end_for
        if(startX > this.contentWidth) {
            this.contentWidth = startX;
        }//end_if

        // 流年的虚岁.
        startX = leftMargin * scale;// 重置X位置.
        startY += lineHeight;// 加上上一行高.
        lineHeight = 0;// 重置当前的行高.
        // ganzhiLineY marks the bottom of the ganzhi row.
        this.ganzhiLineY = startY;
        // Ages and years come from the first row of model.liunian, one entry per column, and 岁 is
        // appended to each age when it is prepared.
        list = new String[] {
                model.liunian[0][0].age + "", model.liunian[0][1].age + "", model.liunian[0][2].age + "", model.liunian[0][3].age + "", model.liunian[0][4].age + "",
                model.liunian[0][5].age + "", model.liunian[0][6].age + "", model.liunian[0][7].age + "", model.liunian[0][8].age + "", model.liunian[0][9].age + ""
        };
        for(int i = 0; i < this.liunianAges.length; i += 1) {
            this.liunianAges[i] = new TextCell();
            this.liunianAges[i].prepare(this.paint, list[i] + "岁", textSize * scale, YunPanView.nayinColor);
            // Centres each age under its column's ganshen cell. With ganshen width 90, column
            // start 53 and age width 60, the x is 45 + 53 - 30 = 68.
            float offsetX = this.dayunGanshens[i].getWidth()/2f + startX - this.liunianAges[i].getWidth()/2f;
            this.liunianAges[i].setPosition(offsetX, startY);

            // 记录行高.
            if (this.liunianAges[i].getHeight() > lineHeight) {
                lineHeight = this.liunianAges[i].getHeight();
            }//end_if

            // X位置加长.
            startX += this.dayunGanshens[i].getWidth() + columnGap*scale;
        }//end_for
        if(startX > this.contentWidth) {
            this.contentWidth = startX;
        }//end_if

        // 流年的年份.
        startX = leftMargin * scale;// 重置X位置.
        startY += lineHeight;// 加上上一行高.
        lineHeight = 0;// 重置当前的行高.
        list = new String[] {
                model.liunian[0][0].year + "", model.liunian[0][1].year + "", model.liunian[0][2].year + "", model.liunian[0][3].year + "", model.liunian[0][4].year + "",
                model.liunian[0][5].year + "", model.liunian[0][6].year + "", model.liunian[0][7].year + "", model.liunian[0][8].year + "", model.liunian[0][9].year + ""
        };
        for(int i = 0; i < this.liunianYears.length; i += 1) {
            this.liunianYears[i] = new TextCell();
            this.liunianYears[i].prepare(this.paint, list[i], textSize * scale, YunPanView.nayinColor);
            float offsetX = this.dayunGanshens[i].getWidth()/2f + startX - this.liunianYears[i].getWidth()/2f;
            this.liunianYears[i].setPosition(offsetX, startY);

            // 记录行高.
            if (this.liunianYears[i].getHeight() > lineHeight) {
                lineHeight = this.liunianYears[i].getHeight();
            }//end_if

            // X位置加长.
            startX += this.dayunGanshens[i].getWidth() + columnGap*scale;
        }//end_for
        if(startX > this.contentWidth) {
            this.contentWidth = startX;
        }//end_if

        // 流年的干支网格.
        startX = leftMargin * scale;// 重置X位置.
        startY += lineHeight;// 加上上一行高.
        lineHeight = 0;// 重置当前的行高.
        // liunianLineY is the top of the first grid row; startY then advances by each grid row's
        // height.
        this.liunianLineY = startY;
        for(int i = 0; i < 10 ; i += 1) {
            startX = leftMargin * scale;// 重置X位置.
            lineHeight = 0;// 重置当前的行高.
            for(int j = 0; j < 10 ; j += 1) {
                // The grid is stored as [column j][row i] but filled from model.liunian[i][j], so
                // each grid cell matches the model entry at row i and column j.
                this.liunianGrid[j][i] = new TextCell();
                this.liunianGrid[j][i].prepare(this.paint, model.liunian[i][j].tiangan + model.liunian[i][j].dizhi, textSize * scale, YunPanView.ganzhiColor);
                float offsetX = this.dayunGanshens[j].getWidth()/2f + startX - this.liunianGrid[j][i].getWidth()/2f;
                this.liunianGrid[j][i].setPosition(offsetX, startY);

                // 记录行高.
                if (this.liunianGrid[j][i].getHeight() > lineHeight) {
                    lineHeight = this.liunianGrid[j][i].getHeight();
                }//end_if

                // 绑定数据.
                this.liunianGrid[j][i].tag[0] = this.model.liunian[i][j];
                this.liunianGrid[j][i].tag[1] = j;
                this.liunianGrid[j][i].tag[2] = i;

                // X位置加长.
                startX += this.dayunGanshens[j].getWidth() + columnGap*scale;
            }//end_for

            // 加宽度.
            if(startX > this.contentWidth) {
                this.contentWidth = startX;
            }//end_if

            // Y位置加长, 准备下次布局.
            startY += lineHeight;
        }//end_for

        // 去掉最后一个的长度.
        this.contentWidth -= columnGap*scale / 2;
        this.contentWidth += UiHelper.dpToPx(this.getContext(), 2*scale);

        startX = leftMargin * scale;// 重置X位置.
        this.viewHeight = 0;
        // The view height ends 5 dp below the bottom of the last grid row.
        this.viewHeight += startY + UiHelper.dpToPx(this.getContext(), 5);
    }

    /**
     * 绘制各个单元格.
     * @param canvas
     */
    protected void drawContent(Canvas canvas) {
        // Drawing needs setModel and a measure to have run; without them, or with any zero size,
        // nothing is drawn.
        if (canvas == null || this.paint == null) {
            // 画布和画笔不可用.
            return;
        } else if (this.viewWidth <= 0 || this.viewHeight <= 0 || this.contentWidth <= 0) {
            // 画板空间不存在.
            return;
        }//end_if

        // 第一行坐标.
        float startX = -this.scrollX;

        // Content narrower than the view is centred and scrollX is ignored. For example, content
        // 800 wide in a 1000 px view gives startX 100. The background is drawn first and the frame
        // last, so the border sits on top of the cells.
        if (this.contentWidth < this.viewWidth) {
            // 画板空间比内容宽.
            startX = this.viewWidth/2 - this.contentWidth/2;
        }//end_if

        // 画布.
        this.drawBackground(canvas);

        // 状态行.
        this.drawStateRow(canvas, startX);

        // 纳音行.
        this.drawNayinRow(canvas, startX);

        // 干神行.
        this.drawGanshenRow(canvas, startX);

        // 干支行.
        this.drawGanzhiRow(canvas, startX);

        // 年岁行.
        this.drawAgeYearRows(canvas, startX);

        // 流年轴.
        this.drawLiunianGrid(canvas, startX);

        // 画框.
        this.drawFrame(canvas);
    }

    /**
     * 绘制背景.
     * @param canvas
     */
    protected void drawBackground(Canvas canvas) {
        // 画圆角矩形.
        RectF rect = new RectF();
        // The rectangle covers only the visible part: it is as wide as the narrower of the view
        // and the content, with a 2 px inset at the top and bottom.
        rect.left = 2;
        rect.top = 2;
        if (this.contentWidth > this.viewWidth) {
            rect.right = (int) this.viewWidth - 1;
        } else {
            rect.right = (int) this.contentWidth - 1;
        }
        rect.bottom = (int) this.viewHeight - 2;
        if (this.contentWidth < this.viewWidth) {
            // Uses the same centring offset as drawContent, so the background lines up with the
            // cells.
            rect.offset(this.viewWidth/2 - this.contentWidth/2, 0);
        }//end_if
        this.paint.reset();
        this.paint.setAntiAlias(true);
        this.paint.setColor(YunPanView.backgroundColor);
        this.paint.setStyle(Paint.Style.FILL);
        // Rounded with a 10 px corner radius, the same as the frame.
        canvas.drawRoundRect(rect, 10, 10, this.paint);
    }

    /**
     * 绘制边框和滚动条.
     * @param canvas
     */
    protected void drawFrame(Canvas canvas) {
        // 画圆角矩形.
        RectF rect = new RectF();
        rect.left = 2;
        rect.top = 2;
        if (this.contentWidth > this.viewWidth) {
            rect.right = (int) this.viewWidth - 1;
        } else {
            rect.right = (int) this.contentWidth - 1;
        }
        rect.bottom = (int) this.viewHeight - 2;
        if (this.contentWidth < this.viewWidth) {
            rect.offset(this.viewWidth/2 - this.contentWidth/2, 0);
        }//end_if
        this.paint.reset();
        // The frame is a 3 px stroke in a fixed light grey, drawn over the cells.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(0xffc7c7c7);
        this.paint.setStrokeWidth(3);
        canvas.drawRoundRect(rect, 10, 10, this.paint);

        // 画滚动条.
        if (this.contentWidth > this.viewWidth) {
            this.paint.setColor(YunPanView.highlightColor);
            // The thumb length is viewWidth × viewWidth / contentWidth. With view 1000 and content
            // 2000, the ratio is 0.5, so the thumb is 500 long, and a scrollX of 500 out of a
            // maximum 1000 puts it at x 250.
            float contentRatio = (this.contentWidth - this.viewWidth) / this.contentWidth;

            float contentWidth = this.viewWidth - this.viewWidth * contentRatio;
            float contentX = this.scrollX / (this.contentWidth - this.viewWidth) * (this.viewWidth * contentRatio) ;
            // The thumb is inset 8 px at each end and drawn 2 px above the bottom of the frame,
            // using the stroke width left from the frame.
            canvas.drawLine((int) contentX + 8, rect.bottom - 2, (int) contentWidth + (int) contentX - 8, rect.bottom - 2, this.paint);
        }//end_if
    }

    /**
     * Cells move only horizontally with startX; their stored y is used as it is, because this view
     * never scrolls vertically.
     */
    protected void drawStateRow(Canvas canvas, float startX) {
        for(int i = 0; i < this.dayunStates.length ; i += 1) {
            this.dayunStates[i].draw(canvas, this.paint, this.dayunStates[i].getX()+startX, this.dayunStates[i].getY());
        }//end_for
    }

    protected void drawNayinRow(Canvas canvas, float startX) {
        for(int i = 0; i < this.dayunNayins.length ; i += 1) {
            this.dayunNayins[i].draw(canvas, this.paint, this.dayunNayins[i].getX()+startX, this.dayunNayins[i].getY());
        }//end_for
    }

    protected void drawGanshenRow(Canvas canvas, float startX) {
        for(int i = 0; i < this.dayunGanshens.length ; i += 1) {
            this.dayunGanshens[i].draw(canvas, this.paint, this.dayunGanshens[i].getX()+startX, this.dayunGanshens[i].getY());
        }//end_for
    }

    protected void drawGanzhiRow(Canvas canvas, float startX) {
        // 干支.
        for(int i = 0; i < this.dayunGanzhis.length ; i += 1) {
            // The ganzhi cell in the selected column is drawn in selectedColor and bold.
            if(this.model._selected_x == i) {
                this.dayunGanzhis[i].draw(canvas, this.paint, this.dayunGanzhis[i].getX()+startX, this.dayunGanzhis[i].getY(), YunPanView.selectedColor, true);
            } else {
                this.dayunGanzhis[i].draw(canvas, this.paint, this.dayunGanzhis[i].getX()+startX, this.dayunGanzhis[i].getY());
            }//end_if
        }//end_for(i)

        // 画一条横线.
        this.paint.setColor(YunPanView.lineColor);
        this.paint.setStrokeWidth(3);
        // The separator runs from the content's left edge to contentWidth, shifted by the same
        // startX as the cells.
        canvas.drawLine(0 + startX, this.ganzhiLineY, this.contentWidth + startX, this.ganzhiLineY, this.paint);
    }

    protected void drawAgeYearRows(Canvas canvas, float startX) {
        // 年龄和年份.
        for(int i = 0; i < this.liunianAges.length ; i += 1) {
            // The age and year cells in the selected column are highlighted in the same way as the
            // ganzhi row.
            if(this.model._selected_x == i) {
                this.liunianAges[i].draw(canvas, this.paint, this.liunianAges[i].getX()+startX, this.liunianAges[i].getY(), YunPanView.selectedColor, true);
            } else {
                this.liunianAges[i].draw(canvas, this.paint, this.liunianAges[i].getX()+startX, this.liunianAges[i].getY());
            }//end_if
        }
        for(int i = 0; i < this.liunianYears.length ; i += 1) {
            if(this.model._selected_x == i) {
                this.liunianYears[i].draw(canvas, this.paint, this.liunianYears[i].getX()+startX, this.liunianYears[i].getY(), YunPanView.selectedColor, true);
            } else {
                this.liunianYears[i].draw(canvas, this.paint, this.liunianYears[i].getX()+startX, this.liunianYears[i].getY());
            }//end_if
        }

        // 画一条横线.
        this.paint.setColor(YunPanView.lineColor);
        this.paint.setStrokeWidth(3);
        // The line above the grid is drawn at liunianLineY.
        canvas.drawLine(0 + startX, this.liunianLineY, this.contentWidth + startX, this.liunianLineY, this.paint);
    }

    protected void drawLiunianGrid(Canvas canvas, float startX) {
        // 流年网格.
        for(int i = 0; i < 10 ; i += 1) {
            for(int j = 0; j < 10 ; j += 1) {
                // Only the one cell whose column and row both match the model's selection is
                // highlighted.
                if(j == this.model._selected_x && i == this.model._selected_y) {
                    // 绘制当前点.
                    this.liunianGrid[j][i].draw(canvas, this.paint, this.liunianGrid[j][i].getX()+startX, this.liunianGrid[j][i].getY(), YunPanView.selectedColor, true);
                } else {
                    // 绘制其它点.
                    this.liunianGrid[j][i].draw(canvas, this.paint, this.liunianGrid[j][i].getX()+startX, this.liunianGrid[j][i].getY());
                }//end_if
            }//end_for(j)
        }//end_for(i)
    }

    /*******************************************************
     * ************** 以下是当前视图的事件处理 *************** *
     *******************************************************/
    @Override
    public boolean interceptTouch(MotionEvent event) {
        // Returns true once a move in this view's gesture has passed 20 px horizontally; this is
        // what the ScrollViewEx ancestor receives.
        return this.horizontalDrag;
    }//end_interceptTouch()

    @Override
    public boolean handleTouch(MotionEvent event) {
        // Gives the same horizontalDrag answer as interceptTouch.
        return this.horizontalDrag;
    }//end_handleTouch()

    /*******************************************************
     * ************* 以下是当前视图的事件回调 **************** *
     *******************************************************/
    public OnCellClickListener listener = null;
    /**
     * x is the grid column (0–9) and y is the grid row (0–9) of the tapped cell.
     */
    public interface OnCellClickListener {
        public void onCellClick(int x, int y);
    }//end_interface_OnCellClick_listener

    /**
     * 设置事件回调.
     * @param listener
     */
    public void set_listener(OnCellClickListener listener) {
        // Replaces any earlier listener; null stops click reports.
        this.listener = listener;
    }//end_set_listener
}
