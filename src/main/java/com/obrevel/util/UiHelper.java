/*
 * Static UI helpers: converting dp to pixels, reading the display width, showing a styled short
 * toast, and showing or hiding one shared loading popup. showLoading and dismissLoading share the
 * static loadingPopup field, so only the latest loading popup is tracked and each new one first
 * dismisses the previous one.
 */
package com.obrevel.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.paipan.R;
import com.obrevel.widget.PopupWindow;

public class UiHelper
{
    /**
     * The popup from the latest showLoading; dismissLoading sets it back to null.
     */
    public static PopupWindow loadingPopup = null;

    public static int dpToPx(Context context, float dp)
    {
        int px = 0;
        float density = 0;
        try
        {
            density = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is
            // 27.5 + 0.5 = 28 px. A null context lands in the catch and yields 0.
            px = (int) (dp * density + 0.5f);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return px;
    }

    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.widthPixels;
    }

    public static void showToast(Context context, String tips)
    {
        // Null or empty text shows nothing.
        if(context == null || tips == null || tips.equals("")) return;

        TextView textView = new TextView(context.getApplicationContext());
        textView.setText(tips);
        textView.setTextSize(14.0f);
        textView.setTextColor(0xFF6C9DC3);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.radius_tip);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);
        toast.show();
    }

    public static View showLoading(final Activity activity)
    {
        // Any popup still tracked is dismissed first, so repeated calls never leave two tracked
        // loading popups.
        dismissLoading();
        View view = View.inflate(activity, R.layout.layout_loading, null);
        loadingPopup = new PopupWindow();
        loadingPopup.setContent(view, true);
        FragmentManager fragmentManager = activity.getFragmentManager();
        loadingPopup.show(fragmentManager, "fragment_choose_date");
        return view;
    }

    public static void dismissLoading()
    {
        // A popup already being removed is left alone, and the field keeps pointing at it.
        if(loadingPopup != null && !loadingPopup.isRemoving())
        {
            loadingPopup.dismissSafely();
            loadingPopup = null;
        }
    }
}
