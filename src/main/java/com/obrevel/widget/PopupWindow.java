/*
 * Builds a borderless popup with rounded corners as a DialogFragment. The caller supplies content
 * through setContent, bindButtons or buildContent, may add a ButtonListener, and then calls show.
 * onCreateDialog reads contentView only when it builds the dialog, so content must be set before
 * show. Button clicks go to the listener, and so does a cancel when cancelable is false; the
 * listener decides when to close. With no listener, a click only dismisses. dismissSafely and both
 * show overrides swallow lifecycle exceptions, and the dismissed flag lets dismissSafely get
 * through to dismiss at most once.
 */
package com.obrevel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.util.UiHelper;
import com.obrevel.paipan.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State shared by the callbacks: onCancel sets dismissed and dismissSafely claims it. contentView
 * holds whatever setContent, bindButtons or buildContent stored last. When cancelable is true,
 * onCreateDialog blocks outside touches and the Back key, and onCancel then does nothing.
 */
public class PopupWindow extends DialogFragment  {
    //标记对话框是否已关闭, 防止重复关闭
    public AtomicBoolean  dismissed = new AtomicBoolean(false);
    
    //弹出窗口内容
    public View         contentView = null;
    //为true时禁止点击外部区域与返回键关闭弹出窗口
    public boolean     cancelable  = false;
    
    /**
     * The popup does not close itself while a listener is set, so an implementation that wants it
     * gone must call dismissSafely or dismiss on the fragment it receives.
     */
    public interface ButtonListener {
        void onPositiveClick(PopupWindow fragment, View contentView);
        void onNegativeClick(PopupWindow fragment, View contentView);
    }
    /**
     * Read when a click happens rather than captured, so setListener works before or after the
     * buttons are wired; null means clicks just dismiss.
     */
    public ButtonListener listener = null;
    
    /**
     * 设置弹出窗口内容以及是否可取消
     */
    public void setContent(View contentView, boolean cancelable) {
        this.contentView = contentView;
        this.cancelable = cancelable;
    }
    
    /**
     * Wires clicks on two views inside a layout the caller built. contentView must be non-null. An
     * id not found in it is skipped, so one valid id binds just that button. cancelable is left as
     * it was.
     */
    public void bindButtons(View contentView, int positiveId, int negativeId) {
        this.contentView = contentView;
        
        View view = this.contentView.findViewById(positiveId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPositiveClick(PopupWindow.this, PopupWindow.this.contentView);
                     }
                     else
                          dismiss();
                }
            });
        }
        
        view = this.contentView.findViewById(negativeId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNegativeClick(PopupWindow.this, PopupWindow.this.contentView);
                    else
                          dismiss();
                }
            });
        }
    }
    
    /**
     * 设置按钮事件监听器
     */
    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void buildContent(Context context,String title,String message,String positiveText,String negativeText) {
        
        //创建窗口弹出内容
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		//xml利用drawable来设置背景圆角
		layout.setBackgroundResource(R.drawable.radius_layout);
		
		this.contentView = layout;
		
        TextView titleTextView = null;
        // Margin 5, width cap 200 and button minimum 100 by 33 are dp values converted by
        // UiHelper.dpToPx for this context.
        final int margin = UiHelper.dpToPx(context, 5);
        final int maxWidth = UiHelper.dpToPx(context, 200);
        final int minWidth = UiHelper.dpToPx(context, 100);
        final int minHeight = UiHelper.dpToPx(context, 33);
        // Each text part is added only for a non-null, non-empty string, so passing null or "" for
        // the title, the message or a label leaves that part out.
        if (title != null && !title.equals("")) {
            titleTextView = new TextView(context);
            titleTextView.setText(title);
            titleTextView.setTextColor(0xff6c9dc3);
            titleTextView.setTextSize(16);
            
            //使文本在一行内
            titleTextView.setSingleLine(true);
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setMaxWidth(maxWidth);
            
            //设置粗体
             titleTextView.getPaint().setFakeBoldText(true);
             
             LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                     LinearLayout.LayoutParams.MATCH_PARENT,
                     LinearLayout.LayoutParams.WRAP_CONTENT);
             params.gravity = Gravity.CENTER;
             params.setMargins(margin, margin, margin, margin);
             layout.addView(titleTextView, params);
        }
        
        TextView messageTextView = null;
        if (message != null && !message.equals("")) {
            messageTextView = new TextView(context);
            messageTextView.setText(message);
            messageTextView.setTextColor(0xffff8300);
            messageTextView.setTextSize(14);
            
            messageTextView.setMaxWidth(maxWidth);
            messageTextView.setMaxLines(10);
            messageTextView.setGravity(Gravity.CENTER);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.setMargins(margin, margin, margin, margin);
            layout.addView(messageTextView, params);
        }
        
        TextView positiveButton = null;
        if (positiveText != null && !positiveText.equals("")) {
            positiveButton = new TextView(context);
            positiveButton.setText(positiveText);
            positiveButton.setSingleLine(true);
            positiveButton.setGravity(Gravity.CENTER);
            positiveButton.setMinWidth(minWidth);
            positiveButton.setMinHeight(minHeight);
            positiveButton.setBackgroundResource(R.drawable.radius_button);
            // contentView here is the field, read at click time, so a later replacement of the
            // content is what the listener receives.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                    listener.onPositiveClick(PopupWindow.this, contentView);
                    else
                    dismiss();
                }
            });
        }
        
        TextView negativeButton = null;
        if (negativeText != null && !negativeText.equals("")) {
            negativeButton = new TextView(context);
            negativeButton.setSingleLine(true);
            negativeButton.setText(negativeText);
            negativeButton.setGravity(Gravity.CENTER);
            negativeButton.setMinWidth(minWidth);
            negativeButton.setMinHeight(minHeight);
            negativeButton.setBackgroundResource(R.drawable.radius_button);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                    listener.onNegativeClick(PopupWindow.this, contentView);
                    else
                    dismiss();
                }
            });
        }
        
        // The button row exists only when at least one label was given. A popup with only a
        // message has no buttons, so it closes by a cancel (when cancelable is false) or from
        // code.
        if (positiveButton != null || negativeButton != null) {
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            
            if (positiveButton != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights split the row evenly when both buttons exist, and a single button
                // fills the row; positive is added first, so it sits on the left.
                params.weight = 1;
                params.gravity = Gravity.CENTER;
                params.setMargins(margin, margin, margin, margin);
                buttonLayout.addView(positiveButton, params);
            }
            
            if (negativeButton != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.gravity = Gravity.CENTER;
                params.setMargins(margin, margin, margin, margin);
                buttonLayout.addView(negativeButton, params);
            }
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            layout.addView(buttonLayout, params);
        }
    }
    
    /**
     * The dialog exists by now, so its window can be made transparent here, letting the rounded
     * background of the content show its corners instead of the default window frame.
     */
    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        
        if (dialog != null) {
            Window dlgWindow = dialog.getWindow();
            if (dlgWindow != null) {
                //窗口背景透明, 以显示内容的圆角
                dlgWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The no-title feature must be requested before setContentView below, which is why it
        // comes first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //不显示对话框的标题区
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // When true, the popup is locked: outside touches are ignored and Back is swallowed, so
        // only a button or code closes it.
        if (cancelable) {
            //禁止点击对话框外部区域与返回键关闭对话框
            dialog.setCanceledOnTouchOutside(false);
            
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                        KeyEvent event) {
                    // Returning true for both the press and release of Back consumes the key, so
                    // the dialog never cancels from it.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //消费掉事件,不继续传递即可
                        return true;
                    }
                    else 
                        return false;
                }
            });
        }
        
        try {
            if (this.contentView != null)
            dialog.setContentView(this.contentView);
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }
        
        return dialog;
    }
    
    /**
     * The flag is set before the listener runs, so a dismissSafely call inside onNegativeClick
     * returns at once instead of closing a second time. When cancelable is true, nothing here
     * runs, not even super.onCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
       // A dialog that allows Back and outside touches (cancelable false) handles its cancel as
       // the negative button.
       if (!cancelable) {
            //标记为已关闭
            dismissed.set(true);
            
            //取消事件传递给 negativeClick
            if (listener != null)
                listener.onNegativeClick(this, this.contentView);
            
            super.onCancel(dialog);
       }
    }
    
    /**
     * The flag is claimed first with compareAndSet, so only the first caller passes, and it stays
     * claimed when a later check returns early. For example, a call made while the activity is
     * finishing also turns every later call into a no-op. The remaining checks skip dismissing
     * once the fragment or its host is going away.
     */
    public void dismissSafely() {
        //同一对话框不能重复销毁
        if (!dismissed.compareAndSet(false, true))
            return;
        
        //防止Manager已经销毁后再关闭
        if (isRemoving() || isDetached())
            return;
        
        //Manager销毁后, getActivity()返回null
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        
        try {
            // Any exception from dismissing is printed and dropped, so the caller never sees a
            // failure.
            super.dismiss();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the id from super.show, or 0 when it threw IllegalStateException and the popup was
     * not shown; the other overload gives no such signal.
     */
    @Override
    public int show (FragmentTransaction  transaction, String tag) {
        int result = 0;
        try {
            result =  super.show(transaction, tag);
        } 
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        }
        catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
