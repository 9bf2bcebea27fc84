/*
 * Draws a six-column chart of text cells from a PaipanModel, made of the four mingpan frames plus
 * the selected dayun and liunian frames, and lets it be dragged sideways when it is wider than the
 * view. bindModel sets the model and the shared paint that layoutCells passes to each
 * TextCell.prepare, so it has to run before any layout. layoutCells fixes every cell position, the
 * row rules, the two vertical dividers, contentWidth and viewHeight; onMeasure, set_scale and
 * refresh call it, and drawChart then paints every row shifted by one horizontal offset.
 * onTouchEvent moves scrollOffset and sets touchIntercepted, which the enclosing ScrollViewEx
 * reads through the two TouchInterceptor methods.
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

public class MingPanView extends View implements ScrollViewEx.TouchInterceptor{
	
	// 显示样式配置
	public static int colorBackground = 0xFF393939;
	/**
	 * These are static, so a change reaches every MingPanView at its next layout or draw;
	 * textSize, leftMargin and columnGap are multiplied by scale in layoutCells, while
	 * cornerRadius is used unscaled as both the top padding and the corner radius.
	 */
	public static int colorLine = 0xFF929292;
	public static int textSize = 35;
	public static int leftMargin = 40;
	public static int cornerRadius = 10;
	public static int columnGap = 80;
	public static int colorText = 0xFF6C9DC3;
	public static int colorGrey = 0xFFC7C7C7;
	public static int colorRed = 0xFFFF8300;
	public static int colorGold = 0xFF6FC376;	// 日柱
	public static int colorAccent = 0xFFFF6767;
	public static int colorDim = 0xFF696969;
	
	// 后台数据
	protected PaipanModel paipan = null;
	/**
	 * 0 means unset; onMeasure then derives it as screen width / 900, so a 1080 px wide screen
	 * gives 1.2.
	 */
	protected float scale = 0.f;
	
	// 绘图及布局
	protected Paint paint = null;
	/**
	 * layoutCells overwrites viewHeight with the content height, and onMeasure replaces it again
	 * with the spec size unless the height spec is UNSPECIFIED.
	 */
	protected float viewWidth = 0.f;
	protected float viewHeight = 0.f;
	/**
	 * The touch handlers keep scrollOffset within 0 to contentWidth - viewWidth; drawing subtracts
	 * it from every x.
	 */
	protected float scrollOffset = 0.f;
	/**
	 * layoutCells only ever raises contentWidth to the widest row end, so every caller resets it
	 * to 0 first.
	 */
	protected float contentWidth = 0.f;
	
	// 触摸拖动
	protected float touchDownX = 0.f;
	protected float touchStartX = 0.f;
	protected float touchStartY = 0.f;
	/**
	 * Set once a drag moves 20 px sideways; the two TouchInterceptor methods return it.
	 */
	protected boolean touchIntercepted = false;
	
	// 横线位置及竖线分割
	protected float dividerX1 = 0.f;
	protected float dividerHeight1 = 0.f;
	protected float dividerX2 = 0.f;
	protected float dividerHeight2 = 0.f;
	
	// 单元格
	// Header cells
	protected TextCell[] headerCells = new TextCell[6];
	/**
	 * Each *LineY is the bottom of its row as recorded in layoutCells, where a horizontal rule is
	 * drawn across the whole content width.
	 */
	protected float headerLineY = 0.f;
	// Ganshen row cells
	protected TextCell[] ganshenCells = new TextCell[6];
	protected float ganshenLineY = 0.f;
	// Tiangan and dizhi row cells
	protected TextCell[] tianganCells = new TextCell[6];
	protected TextCell[] dizhiCells = new TextCell[6];
	protected float dizhiLineY = 0.f;
	// Shen
	protected TextCell[] zhishenCells = new TextCell[6];
	protected float zhishenLineY = 0.f;
	// Cang
	protected TextCell[][] cangCells = new TextCell[6][3];
	/**
	 * cangLineY is the bottom of the third canggan sub-row; a sub-row with no entries in any
	 * column adds no height, because its tallest cell is taken as 0.
	 */
	protected float cangLineY = 0.f;
	// 状态·十二运星
	protected TextCell[] stateCells = new TextCell[6];
	// 纳音
	protected TextCell[] nayinCells = new TextCell[6];
	
	/**
	 * paint stays null until bindModel, so drawChart returns early and nothing is drawn before
	 * then.
	 */
	public MingPanView(Context context) {
		super(context);
	}
	
	public MingPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MingPanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Cells are laid out before the size is chosen, since an UNSPECIFIED width takes contentWidth
	 * and the height falls back to the laid-out content height; each measure pass also resets
	 * scrollOffset to 0.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Walks up the ancestors and registers with the first ScrollViewEx, so that drags claimed
		// here can be withheld from it.
		ViewParent parent = this.getParent();
		// This runs on every measure pass, so the registration call is repeated each time.
		while(parent != null) {
			if(parent instanceof ScrollViewEx) {
				((ScrollViewEx)parent).addTouchInterceptor(this);
				break;
			}
			else
				parent = parent.getParent();
		}
		// 默认高度
		viewHeight = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		scrollOffset = 0.f;
		contentWidth = 0.f;
		if(scale <= 0.f) {
			scale = UiHelper.getScreenWidth(getContext()) / 900.f;
		}
		layoutCells(scale);
		int nMode, nSize;
		nMode = MeasureSpec.getMode(widthMeasureSpec);
		nSize = MeasureSpec.getSize(widthMeasureSpec);
		// An UNSPECIFIED width takes the full content width, so a horizontally scrolling parent
		// can size it; AT_MOST takes the whole offered size rather than the content width.
		if(nMode == MeasureSpec.UNSPECIFIED) {
			viewWidth = contentWidth;
		} else if(nMode == MeasureSpec.EXACTLY) {
			viewWidth = nSize;
		} else if(nMode == MeasureSpec.AT_MOST) {
			viewWidth = nSize;
		}
		nMode = MeasureSpec.getMode(heightMeasureSpec);
		nSize = MeasureSpec.getSize(heightMeasureSpec);
		// With an EXACTLY or AT_MOST height the spec size wins even when it is shorter than the
		// content.
		if(nMode != MeasureSpec.UNSPECIFIED) {
			viewHeight = nSize;
		}
		setMeasuredDimension((int)viewWidth, (int)viewHeight);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 绘制内容
		drawChart(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret =true;
		// When everything fits there is nothing to scroll, and the base View decides whether the
		// event is consumed.
		if(contentWidth <= viewWidth) { // 不需要绘制水平滚动条
			ret =super.onTouchEvent(event);
			return ret;
		}
		// Kept so the view redraws only when the offset really changes.
		float oldOffset = scrollOffset;
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN : {
			touchDownX = event.getX();
			touchStartX = event.getX();
			touchStartY = event.getY();
			touchIntercepted = false;
			break;
		}
		case MotionEvent.ACTION_MOVE : {
			// A positive touchStartX/Y marks a gesture that is still unclassified; a touch that
			// begins exactly at x 0 or y 0 is never classified.
			if(touchStartX > 0.f && touchStartY > 0.f) {
				float dy = Math.abs(event.getY() - touchStartY);
				float dx = Math.abs(event.getX() - touchStartX);
				// A vertical move of 20 px ends classification without intercepting, leaving the
				// gesture to the vertical scroller; dx was taken before the reset, so if both
				// reach 20 in one move, the check below still sets interception.
				if(dy >= 20.f) {
					touchStartX = 0.f;
					touchStartY = 0.f;
					touchIntercepted = false;
				}
				// 前面计算竖向滑动距离，以免影响左右滑动，在只计算横向滑动
				if(dx >= 20.f) {
					touchStartX = 0.f;
					touchStartY = 0.f;
					touchIntercepted = true;
				}
			}
			
			// The offset follows the finger whether or not the gesture was intercepted; moving
			// from x 300 to x 280 adds 20, revealing content further right.
			scrollOffset += touchDownX - event.getX();
			if(scrollOffset < 0.f)
				scrollOffset = 0.f;
			else if(scrollOffset > contentWidth - viewWidth) {
				scrollOffset = contentWidth - viewWidth;
			}
			if(oldOffset != scrollOffset) {
				// touchDownX advances only when the offset changed, so travel pushed against a
				// limit is not banked: at offset 0 with touchDownX 100, dragging right to 150 and
				// back to 120 still clamps to 0, and scrolling resumes only left of x 100.
				touchDownX = event.getX();
				invalidate();
			}
			break;
		}
		case MotionEvent.ACTION_OUTSIDE : {
			touchStartX = event.getX();
			touchStartY = event.getY();
			touchIntercepted = false;
			break;
		}
		case MotionEvent.ACTION_UP : {
			touchStartX = 0.f;
			touchStartY = 0.f;
			touchIntercepted = false;
			// Applies the distance since the last move that changed the offset, clamped to the
			// same range as during moves.
			scrollOffset += touchDownX - event.getX();
			if(scrollOffset < 0.f)
				scrollOffset = 0.f;
			else if(scrollOffset > contentWidth - viewWidth) {
				scrollOffset = contentWidth - viewWidth;
			}
			if(oldOffset != scrollOffset)
				invalidate();
			break;
		}
		}
		return ret;
	}
	
	/**
	 * Creates the shared paint used both for measuring in layoutCells and for drawing; it neither
	 * lays out nor invalidates, so a measure, set_scale or refresh has to follow before the new
	 * model shows.
	 */
	public void bindModel(Context c, PaipanModel model) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paipan = model;
	}
	
	/**
	 * A non-positive or unchanged scale is ignored; otherwise it lays out again, scrolls back to
	 * the start, and writes the new content height into the layout params so the parent lays the
	 * view out again, while viewWidth keeps its last measured value.
	 */
	public void set_scale(float s) {
		if(s <= 0.f || s == scale) {
			return;
		}
		scale = s;
		scrollOffset = 0.f;
		contentWidth = 0.f;
		layoutCells(scale);
		setMeasuredDimension((int)viewWidth, (int)viewHeight);
		ViewGroup.LayoutParams lp = getLayoutParams();
		if(lp != null) {
			lp.height = (int)viewHeight;
			setLayoutParams(lp);
		}
		invalidate();
	}
	
	/**
	 * Rebuilds the cells from the model's current selection. The scroll position is kept while it
	 * stays within the new content.
	 */
	public void refresh() {
		// layoutCells only raises contentWidth, so it has to be cleared first.
		contentWidth = 0.f;
		layoutCells(scale);
		// E.g. content shrinking from 1200 to 900 in a 700 wide view with offset 400 gives a limit
		// of 200, so the offset becomes 200; if the content fits within 700, the offset becomes 0.
		if(scrollOffset > contentWidth - viewWidth)
			scrollOffset = Math.max(0.f, contentWidth - viewWidth);
		invalidate();
	}
	
	/**
	 * Rows are stacked top-down; each row advances pos_y by its tallest cell. Every column takes
	 * its width from ganshenCells, and later rows are centred under the ganshen cells.
	 * contentWidth ends as the widest row end. The _selected_x/_selected_y indices must be valid,
	 * and each frame needs at least one canggan with a matching cangshen.
	 */
	public void layoutCells(float scale) {
		
		String[] headnames = new String[] {
			"年柱", "月柱", "日柱", "时柱", "大运", "流年",
		};
		// This pass only measures the header row's own width; the ganshen loop later moves each
		// header to its column start.
		float pos_x = leftMargin * scale, pos_y = cornerRadius;
		float rowHeight = 0;
		for(int i = 0; i < headnames.length; ++i) {
			headerCells[i] = new TextCell();
			headerCells[i].setPosition(pos_x, pos_y);
			headerCells[i].prepare(paint, headnames[i], textSize * scale, colorGrey);
			// Each column adds its width plus one gap, so pos_x after the last column includes a
			// trailing gap, half of which is trimmed at the end.
			pos_x += headerCells[i].getWidth() + columnGap * scale;
			if(headerCells[i].getHeight() > rowHeight)
				rowHeight = headerCells[i].getHeight();
		}
		
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		// layout ganshen row
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		headerLineY = pos_y;
		// Frames 0 to 3 are the mingpan entries; frame 4 is dayun[_selected_x] and frame 5 is
		// liunian[_selected_y][_selected_x].
		rowHeight = 0.f;
		// 四柱、所选大运及流年
		PaipanModel.FrameData[] frames = new PaipanModel.FrameData[] {
			paipan.mingpan[0],
			paipan.mingpan[1],
			paipan.mingpan[2],
			paipan.mingpan[3],
			paipan.dayun[paipan._selected_x],
			paipan.liunian[paipan._selected_y][paipan._selected_x]
		};
		String[] cellNames = new String[] {
			frames[0].ganshen,
			frames[1].ganshen,
			frames[2].ganshen,
			frames[3].ganshen,
			frames[4].ganshen,
			frames[5].ganshen
		};
		
		for(int i = 0; i < ganshenCells.length; ++i) {
			ganshenCells[i] = new TextCell();
			ganshenCells[i].setPosition(pos_x, pos_y);
			// The header is re-anchored to the ganshen column start, but the header row's own width
			// still counts toward contentWidth.
			headerCells[i].x = pos_x;
			// set color of day cell
			if(i == 2)
				ganshenCells[i].prepare(paint, cellNames[i], textSize * scale, colorGold);
			else
				ganshenCells[i].prepare(paint, cellNames[i], textSize * scale, colorText);
			pos_x += ganshenCells[i].getWidth() + columnGap * scale;
			// E.g. at scale 1 with a gap of 80, pos_x reaching 700 after column 3 puts dividerX1
			// at 660, midway through that gap.
			if(i == 3) { // update the line position
				dividerX1 = pos_x - ((columnGap * scale) / 2.f );
			} else if(i == 4) {
				dividerX2 = pos_x - ((columnGap * scale) / 2.f );
			}
			if(ganshenCells[i].getHeight() > rowHeight)
				rowHeight = ganshenCells[i].getHeight();
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
			
		// layout tiangan row
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		ganshenLineY = pos_y;
		rowHeight = 0.f;
		cellNames = new String[] {
			frames[0].tiangan,
			frames[1].tiangan,
			frames[2].tiangan,
			frames[3].tiangan,
			frames[4].tiangan,
			frames[5].tiangan
		};
		for(int i = 0; i < tianganCells.length; ++i) {
			tianganCells[i] = new TextCell();
			// set color of day cell
			if(i == 2)
				tianganCells[i].prepare(paint, cellNames[i], textSize * scale, colorGold);
			else
				tianganCells[i].prepare(paint, cellNames[i], textSize * scale, colorGrey);
			// Centred under the ganshen cell: a ganshen width of 60 and a tiangan width of 40
			// shift this cell 10 px right.
			float _pos_x = pos_x + ganshenCells[i].getWidth() / 2.f - tianganCells[i].getWidth() / 2.f;
			// set the position
			tianganCells[i].setPosition(_pos_x, pos_y);
			// The step uses the ganshen width rather than the tiangan width, so every column in
			// this row starts where the ganshen column starts.
			pos_x += ganshenCells[i].getWidth() + (columnGap * scale);
			if(tianganCells[i].getHeight() > rowHeight)
				rowHeight = tianganCells[i].getHeight();
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		// layout dizhi row
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		rowHeight = 0.f;
		cellNames = new String[] {
			frames[0].dizhi,
			frames[1].dizhi,
			frames[2].dizhi,
			frames[3].dizhi,
			frames[4].dizhi,
			frames[5].dizhi
		};
		for(int i = 0; i < dizhiCells.length; ++i) {
			dizhiCells[i] = new TextCell();
			// This reuses the tiangan row x positions, so it must run after that row. pos_x is not
			// advanced here.
			dizhiCells[i].setPosition(tianganCells[i].getX(), pos_y);
			dizhiCells[i].prepare(paint, cellNames[i], textSize * scale, colorGrey);
			if(dizhiCells[i].getHeight() > rowHeight)
				rowHeight = dizhiCells[i].getHeight();
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		// layout 十神
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		rowHeight = 0.f;
		dizhiLineY = pos_y;
		cellNames = new String[] {
			frames[0].zhishen,
			frames[1].zhishen,
			frames[2].zhishen,
			frames[3].zhishen,
			frames[4].zhishen,
			frames[5].zhishen
		};
		for(int i = 0; i < zhishenCells.length; ++i) {
			zhishenCells[i] = new TextCell();
			zhishenCells[i].prepare(paint, cellNames[i], textSize * scale, colorText);
			zhishenCells[i].setPosition(pos_x + ganshenCells[i].getWidth() / 2.f - zhishenCells[i].getWidth() / 2.f, pos_y);
			pos_x += ganshenCells[i].getWidth() + (columnGap * scale);
			if(zhishenCells[i].getHeight() > rowHeight)
				rowHeight = zhishenCells[i].getHeight();
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		// layout cang
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		zhishenLineY = pos_y;
		rowHeight = 0.f;
		// The first sub-row is built for every column, with text of the form canggan(cangshen).
		for(int idx = 0; idx < 6; ++idx) {
			cangCells[idx][0] = new TextCell();
			cangCells[idx][0].prepare(paint, 
					frames[idx].canggan[0] + "(" + frames[idx].cangshen[0] + ")", 
					textSize * scale, colorRed);
			float _pos_x = pos_x + ganshenCells[idx].getWidth() / 2.f - cangCells[idx][0].getWidth() / 2.f;
			cangCells[idx][0].setPosition(_pos_x, pos_y);
			if(cangCells[idx][0].getHeight() > rowHeight)
				rowHeight = cangCells[idx][0].getHeight();
			pos_x += ganshenCells[idx].getWidth() + columnGap * scale;
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		rowHeight = 0.f;
		
		for(int idx = 0; idx < 6; ++idx) {
			// A frame with only one entry leaves a null slot, which drawCangRow skips, but pos_x
			// still advances so later columns stay aligned.
			if(frames[idx].canggan.length < 2) {
				cangCells[idx][1] = null;
				pos_x += ganshenCells[idx].getWidth() + columnGap * scale;
			} else {
				cangCells[idx][1] = new TextCell();
				cangCells[idx][1].prepare(paint, 
						frames[idx].canggan[1] + "(" + frames[idx].cangshen[1] + ")", 
						textSize * scale, colorRed);
				float _pos_x = pos_x + ganshenCells[idx].getWidth() / 2.f - cangCells[idx][1].getWidth() / 2.f;
				cangCells[idx][1].setPosition(_pos_x, pos_y);
				if(cangCells[idx][1].getHeight() > rowHeight)
					rowHeight = cangCells[idx][1].getHeight();
				pos_x += ganshenCells[idx].getWidth() + columnGap * scale;
			}
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		rowHeight = 0.f;
		for(int idx = 0; idx < 6; ++idx) {
			if(frames[idx].canggan.length < 3) {
				cangCells[idx][2] = null;
				pos_x += ganshenCells[idx].getWidth() + columnGap * scale;
			} else {
				cangCells[idx][2] = new TextCell();
				cangCells[idx][2].prepare(paint, 
						frames[idx].canggan[2] + "(" + frames[idx].cangshen[2] + ")", 
						textSize * scale, colorRed);
				float _pos_x = pos_x + ganshenCells[idx].getWidth() / 2.f - cangCells[idx][2].getWidth() / 2.f;
				cangCells[idx][2].setPosition(_pos_x, pos_y);
				if(cangCells[idx][2].getHeight() > rowHeight)
					rowHeight = cangCells[idx][2].getHeight();
				pos_x += ganshenCells[idx].getWidth() + columnGap * scale;
			}
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		// layout yunxing
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		rowHeight = 0.f;
		cangLineY = pos_y;
		cellNames = new String[] {
				frames[0].state,
				frames[1].state,
				frames[2].state,
				frames[3].state,
				frames[4].state,
				frames[5].state
			};
		for(int i = 0; i < stateCells.length; ++i) {
			stateCells[i] = new TextCell();
			stateCells[i].prepare(paint, cellNames[i], textSize * scale, colorAccent);
			float _pos_x = pos_x + ganshenCells[i].getWidth() / 2.f - stateCells[i].getWidth() / 2.f;
			stateCells[i].setPosition(_pos_x, pos_y);
			if(stateCells[i].getHeight() > rowHeight)
				rowHeight = stateCells[i].getHeight();
			pos_x += ganshenCells[i].getWidth() + columnGap * scale;
		}
		if(pos_x > contentWidth)
			contentWidth = pos_x;
		
		// layout nayin
		pos_x = leftMargin * scale;
		pos_y += rowHeight;
		rowHeight = 0.f;
		cellNames = new String[] {
				frames[0].nayin,
				frames[1].nayin,
				frames[2].nayin,
				frames[3].nayin,
				frames[4].nayin,
				frames[5].nayin
			};
		for(int i = 0; i < nayinCells.length; ++i) {
			nayinCells[i] = new TextCell();
			nayinCells[i].prepare(paint, cellNames[i], textSize * scale, colorGrey);
			float _pos_x = pos_x + ganshenCells[i].getWidth() / 2.f - nayinCells[i].getWidth() / 2.f;
			nayinCells[i].setPosition(_pos_x, pos_y);
			if(nayinCells[i].getHeight() > rowHeight)
				rowHeight = nayinCells[i].getHeight();
			pos_x += ganshenCells[i].getWidth() + columnGap * scale;
		}
		
		if(pos_x > contentWidth)
			contentWidth = pos_x;

		pos_x = leftMargin * scale;
		// Trims half of the trailing gap (40 at scale 1 with a gap of 80), then adds
		// UiHelper.dpToPx of 2 × scale.
		contentWidth -= (columnGap * scale) / 2.f;
		contentWidth += UiHelper.dpToPx(getContext(), (1f + 1f) * scale);
		pos_y += rowHeight;
		// Adds a bottom pad of UiHelper.dpToPx(5); the dividers and viewHeight then share this
		// bottom.
		pos_y += UiHelper.dpToPx(getContext(), 5.f);
		dividerHeight1 = pos_y;
		dividerHeight2 = pos_y;
		viewHeight = pos_y;
	}
	
	/**
	 * Order matters: background first, then rows with their rules, then the border and scrollbar
	 * on top. Every cell and rule is shifted by one offset: -scrollOffset when scrolling, or a
	 * centring shift when the content is narrower, e.g. content 600 in an 800 wide view gives 100.
	 */
	protected void drawChart(Canvas cvs) {
		if(cvs == null || paint == null) return;
		// Before the first layout contentWidth is 0, so nothing is drawn.
		if(viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0) return;
		float offset = -scrollOffset;
		// 横向显示得下，居中显示
		if( contentWidth < viewWidth) {
			offset = viewWidth / 2.f - contentWidth / 2.f;
		}
		drawBackground(cvs);
		drawHeaderRow(cvs, offset);
		drawGanshenRow(cvs, offset);
		drawTianganRow(cvs, offset);
		drawDizhiRow(cvs, offset);
		drawZhishenRow(cvs, offset);
		drawCangRow(cvs, offset);
		drawStateRow(cvs, offset);
		drawNayinRow(cvs, offset);
		drawBorder(cvs);
	}
	
	/**
	 * The rounded fill covers the visible part of the content, up to viewWidth when scrolling and
	 * otherwise the content width, and it takes the same centring shift as the cells but never
	 * moves with scrollOffset.
	 */
	protected void drawBackground(Canvas cvs) {
		RectF rect = new RectF();
		rect.left = 2.f;
		rect.top = 2.f;
		if(contentWidth > viewWidth) {
			rect.right = (int)viewWidth - 1.f;
		} else {
			rect.right = (int)contentWidth - 1.f;
		}
		rect.bottom = (int)viewHeight - 2.f;
		if( contentWidth < viewWidth) {
			float offset = viewWidth / 2.f - contentWidth / 2.f;
			rect.offset(offset, 0.f);
		}
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(colorBackground);
		paint.setStyle(Paint.Style.FILL);
		cvs.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}
	
	/**
	 * Strokes the same rectangle as drawBackground and, when the content overflows, draws the
	 * scrollbar along its bottom edge.
	 */
	protected void drawBorder(Canvas cvs) {
		RectF rect = new RectF();
		rect.left = 2.f;
		rect.top = 2.f;
		if(contentWidth > viewWidth) {
			rect.right = (int)viewWidth - 1.f;
		} else {
			rect.right = (int)contentWidth - 1.f;
		}
		rect.bottom = (int)viewHeight - 2.f;
		if( contentWidth < viewWidth) {
			float offset = viewWidth / 2.f - contentWidth / 2.f;
			rect.offset(offset, 0.f);
		}
		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colorGrey);
		paint.setStrokeWidth(3.f);
		cvs.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		if(contentWidth > viewWidth) {
			paint.setColor(colorAccent);
			float width = viewWidth;
			float p = contentWidth - viewWidth;
			float w = p / contentWidth;
			float uw = w * width;
			float sw = width - uw;
			
			// The thumb length sw is the visible share of the view width and off maps the offset
			// onto the remaining travel: content 1000 in a 600 view gives sw 360 and uw 240, so
			// offset 200 of 400 puts off at 120 and the line runs from 128 to 472.
			float off = (scrollOffset / (contentWidth - viewWidth)) * uw;
			
			cvs.drawLine((int)off + 8, rect.bottom - 2, (int)off + (int)sw - 8, rect.bottom - 2, paint);
		}
	}
	
	protected void drawHeaderRow(Canvas cvs, float offset) {
		for(int col = 0; col < headerCells.length; ++col) {
			headerCells[col].draw(cvs, paint, headerCells[col].getX() + offset, headerCells[col].getY());
		}
		paint.setColor(colorLine);
		paint.setStrokeWidth(3.f);
		// The rule spans from content x 0 to contentWidth, shifted with the cells.
		cvs.drawLine(0.f + offset, headerLineY, contentWidth + offset, headerLineY, paint);
	}
	
	protected void drawGanshenRow(Canvas cvs, float offset) {
		for(int col = 0; col < ganshenCells.length; ++col) {
			ganshenCells[col].draw(cvs, paint, ganshenCells[col].getX() + offset, ganshenCells[col].getY());
		}
		paint.setColor(colorLine);
		paint.setStrokeWidth(3.f);
		cvs.drawLine(0.f + offset, ganshenLineY, contentWidth + offset, ganshenLineY, paint);
	}
	
	protected void drawTianganRow(Canvas cvs, float offset) {
		for(int col = 0; col < tianganCells.length; ++col) {
			tianganCells[col].draw(cvs, paint, tianganCells[col].getX() + offset, tianganCells[col].getY());
		}
	}
	
	/**
	 * Draws the dizhi rule and both vertical dividers; the dividers run from y 0 to the content
	 * bottom, so they cross every row.
	 */
	protected void drawDizhiRow(Canvas cvs, float offset) {
		for(int col = 0; col < tianganCells.length; ++col) {
			dizhiCells[col].draw(cvs, paint, dizhiCells[col].getX() + offset, dizhiCells[col].getY());
		}
		paint.setColor(colorLine);
		paint.setStrokeWidth(3.f);
		cvs.drawLine(0.f + offset, dizhiLineY, contentWidth + offset, dizhiLineY, paint);
		// 中缝
		paint.setStrokeWidth(3.f);
		cvs.drawLine(dividerX1 + offset, 0.f, dividerX1 + offset, dividerHeight1, paint);
		cvs.drawLine(dividerX2 + offset, 0.f, dividerX2 + offset, dividerHeight2, paint);
	}
	
	protected void drawZhishenRow(Canvas cvs, float offset) {
		for(int col = 0; col < zhishenCells.length; ++col) {
			zhishenCells[col].draw(cvs, paint, zhishenCells[col].getX() + offset, zhishenCells[col].getY());
		}
		paint.setColor(colorLine);
		paint.setStrokeWidth(3.f);
		cvs.drawLine(0.f + offset, zhishenLineY, contentWidth + offset, zhishenLineY, paint);
	}
	
	/**
	 * Draws the three canggan sub-rows in turn, skipping null slots in the second and third.
	 */
	protected void drawCangRow(Canvas cvs, float offset) {
		for(int col = 0; col < dizhiCells.length; ++col) {
			cangCells[col][0].draw(cvs, paint, cangCells[col][0].getX() + offset, cangCells[col][0].getY());
		}
		for(int col = 0; col < dizhiCells.length; ++col) {
			if(cangCells[col][1] != null)
				cangCells[col][1].draw(cvs, paint, cangCells[col][1].getX() + offset, cangCells[col][1].getY());
		}
		for(int col = 0; col < dizhiCells.length; ++col) {
			if(cangCells[col][2] != null)
				cangCells[col][2].draw(cvs, paint, cangCells[col][2].getX() + offset, cangCells[col][2].getY());
		}
		paint.setColor(colorLine);
		paint.setStrokeWidth(3.f);
		cvs.drawLine(0.f + offset, cangLineY, contentWidth + offset, cangLineY, paint);
	}
	
	protected void drawStateRow(Canvas cvs, float offset) {
		for(int col = 0; col < stateCells.length; ++col) {
			stateCells[col].draw(cvs, paint, stateCells[col].getX() + offset, stateCells[col].getY());
		}
	}
	
	protected void drawNayinRow(Canvas cvs, float offset) {
		for(int col = 0; col < nayinCells.length; ++col) {
			nayinCells[col].draw(cvs, paint, nayinCells[col].getX() + offset, nayinCells[col].getY());
		}
	}

	/**
	 * Both hooks report whether the current drag was claimed as horizontal; the flag is cleared on
	 * each down, up or 20 px vertical move.
	 */
	@Override
	public boolean interceptTouch(MotionEvent ev) {
		return touchIntercepted;
	}

	@Override
	public boolean handleTouch(MotionEvent ev) {
		return touchIntercepted;
	}
}
