/*
 * A ScrollView that lets registered children take over a touch stream. Before it intercepts or
 * handles an event, it asks each TouchInterceptor in order. The first one that answers true makes
 * it step aside by returning false instead of scrolling.
 */
package com.obrevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ScrollViewEx extends ScrollView {

    public interface TouchInterceptor {
        
        boolean interceptTouch(MotionEvent event);
        
        boolean handleTouch(MotionEvent event);
    }
    
    public ScrollViewEx(Context context) {
        super(context);
    }
    
    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScrollViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * Returning false leaves the event with the child, so a horizontal drag inside it is not
     * turned into vertical scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        
        //任一拦截器要求时, 不拦截事件, 交给子组件处理
        if (touchInterceptors != null && !touchInterceptors.isEmpty()) {
            for (int i = 0; i < touchInterceptors.size(); ++i) {
                final TouchInterceptor interceptor = touchInterceptors.get(i);
                if (interceptor != null && interceptor.interceptTouch(event))
                    return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        if (touchInterceptors != null && !touchInterceptors.isEmpty()) {
            for (int i = 0; i < touchInterceptors.size(); ++i) {
                final TouchInterceptor interceptor = touchInterceptors.get(i);
                // Returning false without calling super means this view neither scrolls nor
                // consumes the event.
                if (interceptor != null && interceptor.handleTouch(event))
                    return false;
            }
        }
        return super.onTouchEvent(event);
    }
    
    public void addTouchInterceptor(TouchInterceptor interceptor) {
        // Views register on every measure, so one already in the list is not added again.
        if (interceptor == null || touchInterceptors.contains(interceptor))
            return;
        
        touchInterceptors.add(interceptor);
    }
    
    /**
     * Checked in list order; null entries are skipped.
     */
    public ArrayList<TouchInterceptor> touchInterceptors = new ArrayList<TouchInterceptor>();
}
