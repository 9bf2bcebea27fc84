/*
 * Holds one piece of text that is measured once and then drawn many times with a shared Paint.
 * prepare measures the string and stores its size, colour and box. setPosition or direct field
 * writes place the box in layout coordinates. draw renders the text at whatever position the
 * caller passes, usually the stored x and y shifted by a scroll offset. contains tests a point
 * against the stored box, so hit tests must use those same layout coordinates.
 */
package com.obrevel.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obrevel.util.StringUtils;

/**
 * 单元格.
 */
public class TextCell {
    public String text = null;//绘制的文本.
    public float textSize = 0;//绘制的字体大小.
    public int color = 0;//绘制的文本颜色.

    /**
     * Top-left corner of the text box. draw does not read these fields; callers pass them in with
     * any offset they need.
     */
    public float x = 0;//绘制的x坐标.
    public float y = 0;//绘制的y坐标.

    public float width = 0;//绘制区域的宽度.
    public float height = 0;//绘制区域的高度.
    /**
     * Distance from the top of the box down to the text baseline, set by prepare.
     */
    public float baseline = 0;//绘制的基线.

    /**
     * Three free slots. YunPanView stores the model entry, the column and the row of a grid cell
     * here.
     */
    public Object[] tag = new Object[3];

    /**
     * 是否无效的.
     * @return
     */
    public boolean isInvalid() {
        // 没有文本, 没有文本大小, 没有宽高.
        return StringUtils.isEmpty(text) || this.textSize <= 0 || this.width <= 0 || this.height <= 0;
    }

    /*************************************************************
     * **************** 属性读取.
     *************************************************************/
    public final float getX() {
        return this.x;
    }//end_getX()

    public final float getY() {
        return this.y;
    }//end_getY()

    public final float getWidth() {
        return this.width;
    }//end_getWidth()

    public final float getHeight() {
        return this.height;
    }//end_getHeight()

    /**
     * 是否命中某个位置.
     * @param x
     * @param y
     * @return
     */
    public final boolean contains(float x, float y) {
        // Edges count as hits: for a cell at x 10 with width 50, x 60 hits and x 60.1 misses.
        if(x < this.x || x > this.x+this.width || y < this.y || y > this.y+this.height) {
            return false;
        }//end_if
        return true;
    }//end_contains()

    /**
     * 是否超出屏幕的内容.
     * @param offsetX
     * @param offsetY
     * @return
     */
    public final boolean isOffscreen(float offsetX, float offsetY) {
        // Only the left and top sides are tested: the cell counts as offscreen when its right edge
        // (offsetX + width) or bottom edge is at or before zero. Cells past the right or bottom of
        // the view are still drawn.
        if(this.width + offsetX <= 0 || this.height + offsetY <= 0) {
            // 超出屏幕的内容.
            return true;
        }//end_if
        return false;
    }

    /*************************************************************
     * **************** 属性设置和绘制.
     *************************************************************/
    /**
     * 设置位置.x,y
     * @param x
     * @param y
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }//end_setPosition()

    /**
     * If the paint, size or string is invalid, no field changes, so a fresh cell stays invalid and
     * draw skips it.
     */
    public void prepare(Paint paint, String string, float textSize, int color) {
        if(paint == null || textSize <= 0 || StringUtils.isEmpty(string)) {
            // 参数不正确, 无法生成文本.
        } else {
            // 准备阶段(恢复, 绑定, 测量等).
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            // 测定文本大小.
            paint.setTextSize(textSize);
            // The width comes from the tight ink bounds of this string, so it can be narrower than
            // the advance width the text takes up.
            Rect bounds = new Rect();
            paint.getTextBounds(string, 0, string.length(), bounds);
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();

            // 绑定设置的参数.
            this.text = string;
            this.textSize = textSize;
            this.color = color;

            // 绑定测量参数.
            this.width = bounds.width();
            // The height uses the font's full line box, not the glyph bounds. For example, top -40
            // and bottom 10 give a height of 50 and a baseline of 40.
            this.height = metrics.bottom - metrics.top;
            // top is negative above the baseline, so negating it gives the offset from the box top
            // down to the baseline.
            this.baseline = -metrics.top;
        }//end_if
    }//end_prepare()

    /**
     * 完成渲染方法.
     * @param canvas
     * @param paint
     * @param x
     * @param y
     */
    public void draw(Canvas canvas, Paint paint, float x, float y, int color, boolean isFakeBoldText) {
        // Nothing is drawn for an invalid cell or a box that lies wholly left of or above the
        // origin.
        if(canvas == null || paint == null || this.isInvalid()) {
            // 无画布, 无画笔, 无参数, 宽高.
        } else {
            if(this.isOffscreen(x, y)) {
                // 超约屏幕.
            } else {
                // 重置.
                paint.reset();
                // The paint is reset first, so each cell's look does not depend on whatever the
                // shared paint drew before.
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);

                // 设置.
                paint.setTextSize(this.textSize);
                paint.setFakeBoldText(isFakeBoldText);
                paint.setColor(color);

                // 开始绘制.
                float baselineY = this.baseline + y;
                // drawText takes a baseline y, so the box top passed in is moved down by the
                // stored baseline.
                canvas.drawText(this.text, x, baselineY, paint);
            }//end_if
        }//end_if
    }

    public void draw(Canvas canvas, Paint paint, float x, float y) {
        // Uses the colour stored by prepare and no fake bold.
        this.draw(canvas, paint, x, y, this.color, false);
    }
}
