/*
 * Draws a wrap-around picker that shows the selected item with one neighbour above and one below,
 * each shrinking and fading with its distance from the centre. A vertical drag moves scrollOffset,
 * and each time it passes half an item spacing the selection steps and the offset jumps back by a
 * full spacing. On release, a TimerTask sends a message every 10 ms to scrollHandler, which eases
 * the offset to 0 in 2 px steps on the handler's thread and then reports the selection to the
 * listener. The timer exists only while the view is attached.
 */
package com.obrevel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerViewEx extends View {
	
	private float scrollOffset = 0.f;
	private int selectedIndex;
	private List<String> items;
	private Paint paint;
	private int viewHeight;
	private int viewWidth;
	/**
	 * onMeasure sets itemHeight to a quarter of the view height; neighbours sit 2.8 half-items
	 * from the centre, e.g. 140 px for a 400 px tall view.
	 */
	private float itemHeight = 80;
	private float halfItemHeight = 40;
	private OnItemSelectedListener listener;
	// 绘制时用到的参数
	private float maxAlpha = 255.f;
	private float minAlpha = 120.f;
	private int textColor = 0xFFC7C7C7;
	
	private float lastTouchY = 0.f;
	private boolean measured = false;
	private Timer timer;
	private ScrollTask scrollTask;
	
	Handler scrollHandler = new Handler() {
	    
        @Override
        public void handleMessage(Message msg) {  
        	
        	// Within 2 px of rest the offset snaps to 0, the task is cancelled and the listener
        	// notified once; a message already queued after that finds scrollTask null and does
        	// not notify again. Otherwise it steps 2 px toward 0: 7, 5, 3, 1, then a snap.
        	if(Math.abs(scrollOffset) < 2) {
        		scrollOffset = 0.f;
	        	if(scrollTask != null) {
	        		scrollTask.cancel();
		            scrollTask = null;
		            notifySelected();
	        	}
        	} else {
        		scrollOffset = scrollOffset - (scrollOffset / Math.abs(scrollOffset)) * 2;
        	}
        	invalidate();
            
        }
	};
	
	public PickerViewEx(Context context) {
		super(context);
		initPaint();
	}
	
	public PickerViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public interface OnItemSelectedListener {
		void onItemSelected(int idx, String item);
	}
	
	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	private void notifySelected() {
		if(listener != null)
			listener.onItemSelected(selectedIndex, items.get(selectedIndex));
	}
	
	public void setData(List<String> items) {
		this.items = items;
		// Starts at the middle item: 5 items select index 2, and an empty list gives 0, which
		// onDraw skips.
		selectedIndex = items.size() / 2;
		invalidate();
	}
	
	/**
	 * Does not invalidate; the new index shows on the next draw.
	 */
	public void setSelected(int idx) {
		selectedIndex = idx;
	}
	
	public int getSelected() {
		return selectedIndex;
	}
	
	private void moveNext() {
		if( ++selectedIndex >= items.size() )
			selectedIndex = 0;
	}
	
	private void movePrevious() {
		if( --selectedIndex < 0 )
			selectedIndex = items.size() - 1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 默认高度
		viewHeight = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		itemHeight = viewHeight / 4.f;
		halfItemHeight = itemHeight / 2.f;
		measured = true;
		invalidate();
	}
	
	private void initPaint() {
		timer = new Timer();
		items = new ArrayList<String>();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(textColor);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(timer == null)
			timer = new Timer();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The timer's thread ends with the view's window and starts again on the next attach.
		timer.cancel();
		timer = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!measured || items.isEmpty()) return;
		drawItems(canvas);
	}
	
	private void drawItems(Canvas cvs) {
		
		// At offset 0, scaleFor gives 1, so the centre text is itemHeight tall at alpha 255; at
		// factor 0 it would be halfItemHeight tall at alpha 120.
		float p = viewHeight / 4.f;
		float scp = scaleFor(p, scrollOffset);
		float ofx = itemHeight - halfItemHeight;
		float ofy = halfItemHeight;
		
		paint.setTextSize(ofx * scp + ofy);
		paint.setAlpha((int)((maxAlpha - minAlpha) * scp + minAlpha));
		
		float x = (float)(viewWidth / 2.0);
		float y = (float)(viewHeight / 2.0 + scrollOffset);
		
		Paint.FontMetricsInt fi = paint.getFontMetricsInt();
		// Subtracting the mean of the font's top and bottom centres the glyphs vertically on y.
		y = (float)(y - (fi.bottom / 2.0 + fi.top / 2.0));

		int nPrev, nNext;
		// Neighbours wrap around the list ends; a single item is its own neighbour.
		if( selectedIndex + 1 >= items.size() ) {
			nPrev = (selectedIndex + items.size() - 1) % items.size();
			nNext = 0;
		} else if( selectedIndex - 1 < 0 ) {
			nPrev	 = items.size() - 1;
			nNext = selectedIndex + 1;
		} else {
			nPrev = selectedIndex - 1;
			nNext = selectedIndex + 1;
		}
		
		String prev = items.get(nPrev);
		String curr = items.get(selectedIndex);
		String next = items.get(nNext);

		cvs.drawText(curr, x, y, paint);
		
		drawItem(cvs, prev, 1, -1);
		drawItem(cvs, next, 1, 1);
	}
	
	private void drawItem(Canvas cvs, String item, int step, int neg) {
		
		// d is the distance from the centre, the base spacing shortened when the drag moves toward
		// this item: with halfItemHeight 50 and a downward drag of 30, the previous item gets d =
		// 140 - 30 = 110 and is drawn 110 px above the centre.
		float d = 2.8f * halfItemHeight * step + neg * scrollOffset;
		float p = viewHeight / 4.f;
		float scp = scaleFor(p, d);
		float ofx = itemHeight - halfItemHeight;
		float ofy = halfItemHeight;
		
		paint.setTextSize(ofx * scp + ofy);
		paint.setAlpha((int)((maxAlpha - minAlpha) * scp + minAlpha));
		
		float x = (float)(viewWidth / 2.0);
		float y = (float)((viewHeight / 2.0) + d * neg);
		
		Paint.FontMetricsInt fi = paint.getFontMetricsInt();
		y = (float)(y - (fi.bottom / 2.0 + fi.top / 2.0));
		
		cvs.drawText(item, x, y, paint);
	}
	
	/**
	 * 1 - (d/p)² clamped at 0, regardless of the sign of d: with p 100, d 50 gives 0.75 and d 100
	 * or more gives 0.
	 */
	private float scaleFor(float p, float d) {
		float r = (float)(1.0 - Math.pow(d / p, 2));
		return r < 0 ? 0 : r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN : {
			onTouchDown(event);
			break;
		}
		case MotionEvent.ACTION_MOVE : {
			onTouchMove(event);
			break;
		}
		case MotionEvent.ACTION_UP : {
			onTouchUp(event);
			break;
		}
		}
		return true;
	}
	
	private void onTouchDown(MotionEvent event) {
		if(scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
		}
		lastTouchY = event.getY();
	}
	
	private void onTouchMove(MotionEvent event) {
		scrollOffset += event.getY() - lastTouchY;
		// Once the drag passes half the spacing, the selection steps and the offset shifts by a
		// full spacing, keeping it near ±0.7 items; dragging down selects the previous item.
		if(scrollOffset > 2.8f * halfItemHeight / 2.f) {
			movePrevious();
			scrollOffset -= 2.8f * halfItemHeight;
		} else if(scrollOffset < -2.8f * halfItemHeight / 2.f) {
			moveNext();
			scrollOffset += 2.8f * halfItemHeight;
		}
		lastTouchY = event.getY();
		invalidate();
	}
	
	private void onTouchUp(MotionEvent event) {
		// A tap without movement leaves nothing to settle, so no task is scheduled and no
		// selection is reported.
		if(Math.abs(scrollOffset) < 0.0001) {
			scrollOffset = 0.f;
			return;
		}
		if(scrollTask != null) {
			scrollTask.cancel();
			scrollTask = null;
		}
		scrollTask = new ScrollTask(scrollHandler);
		timer.schedule(scrollTask, 0, 10);
	}
	
	/**
	 * Runs on the timer thread and only posts an empty message, so the offset is changed and
	 * redrawn on the handler's thread.
	 */
	class ScrollTask extends TimerTask {
    	
    	Handler handler = null;
    	
    	public ScrollTask(Handler handler) {
    		super();
    		this.handler = handler;
    	}

		@Override
		public void run() {
    		handler.sendMessage(handler.obtainMessage());
		}
    };
}
