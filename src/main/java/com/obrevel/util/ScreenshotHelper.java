/*
 * Renders already-measured views into ARGB bitmaps, writes them as JPEG files under the app cache
 * directory, then asks the media scanner to index each file that was saved. The two merge methods
 * size one canvas from every item's container: they sum one dimension, take the largest of the
 * other, and add a header strip holding the launcher icon and a caption. They then draw each
 * container's capture from captureView below that header. saveViewShot saves a single view the
 * same way but without a header. Each bitmap is recycled by the method that made or received it,
 * so callers get back only a boolean.
 */
package com.obrevel.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import com.obrevel.activity.MultiDetailActivity;
import com.obrevel.paipan.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * All members are static and no state is kept between calls.
 */
public class ScreenshotHelper
{
    //成功返回true,失败返回false
    public static boolean saveHorizontalMerge(Context context, ArrayList<MultiDetailActivity.PaipanItem> items)
    {
        // True only when every item has a container, the canvas is non-empty, the logo and canvas
        // can be made, every capture succeeds and the JPEG is written; every early return yields
        // the still-false refVal.
        boolean refVal = false;
        int totalWidth = 0;
        int totalHeight = 0;
        int topHeight = 0;
        // Width is the sum of the measured widths and height is the tallest one: containers of
        // 500x800 and 600x700 give 1100x800 before the header is added. A null item or container
        // anywhere aborts before anything is allocated, and an empty list leaves both totals at 0
        // so the method returns false.
        for(int i = 0;i < items.size();++i)
        {
            MultiDetailActivity.PaipanItem item = items.get(i);
            if(item == null || item.container == null) return refVal;

            int width = item.container.getMeasuredWidth();
            int height = item.container.getMeasuredHeight();
            totalWidth += width;
            if(height > totalHeight)
                totalHeight = height;
        }

        if(totalWidth > 0 && totalHeight > 0)
        {
            Bitmap logo = loadLogoBitmap(context);
            if(logo != null)
            {
                int logoWidth = logo.getWidth();
                topHeight = logo.getHeight();
                // The header strip is the logo height plus a 4 px top margin, so a 96 px logo
                // turns an 800 px body into a 900 px bitmap.
                totalHeight += topHeight + 4;
                Bitmap dest = null;
                // A failed allocation, including OutOfMemoryError on a large merge, is only
                // logged; dest stays null and the else branch recycles the logo instead.
                try
                {
                    dest = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(dest != null)
                {
                    Canvas canvas = new Canvas(dest);
                    // Opaque dark gray, the same fill captureView paints under each view, so areas
                    // no item covers match the captures.
                    canvas.drawARGB(0xFF,64, 66, 69);

                    int padding = UiHelper.dpToPx(context, 10);
                    canvas.drawBitmap(logo, padding, 4, null);
                    // logoWidth and topHeight were read before this point because the logo cannot
                    // be used once it is recycled.
                    logo.recycle();

                    Paint pt = new Paint();
                    pt.reset();
                    pt.setAntiAlias(true);
                    pt.setStyle(Paint.Style.FILL);
                    pt.setFakeBoldText(true);
                    pt.setTextSize(48);
                    pt.setColor(Color.WHITE);
                    // The caption starts 16 px right of the logo, with its baseline three quarters
                    // of the way down the logo: with topHeight 96 it is at 4 + 96 - 24 = 76.
                    canvas.drawText("算命排盘(合盘)", padding + logoWidth + 16, 4 + topHeight - topHeight / 4, pt);

                    int left = 0;
                    int top = topHeight + 4;
                    // Items are drawn left to right in list order just below the header, and left
                    // advances by each capture's own width.
                    for(int i = 0;i < items.size();++i)
                    {
                        Bitmap bmp = captureView(context, items.get(i).container, false);
                        if(bmp == null)
                        {
                            // One failed capture discards the whole merge, and dest is recycled so
                            // no partial image is written.
                            dest.recycle();
                            return refVal;
                        }
                        else
                        {
                            canvas.drawBitmap(bmp, left, top, null);
                            left += bmp.getWidth();
                            bmp.recycle();
                        }
                    }

                    Calendar calendar = Calendar.getInstance();
                    // Local time to the second, joined with underscores and not zero-padded, with
                    // the month shifted by one because Calendar months start at 0. Two saves
                    // within the same second build the same path, so the second replaces the first
                    // file.
                    String fileName = calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH)
                    + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);
                    String filePath = AppInfo.getCacheDir() + "/obrevel_shotcut_" + fileName + ".jpg";
                    refVal = saveBitmapToFile(dest, filePath);
                    // The media scan is requested only for a file that was written successfully.
                    if (refVal) scanMediaFile(context, filePath);
                    dest.recycle();
                }
                else
                    logo.recycle();
            }
        }
        return refVal;
    }

    /**
     * Same flow as saveHorizontalMerge but stacks items top to bottom: width is the widest
     * container and height is the sum, so 500x800 and 600x700 give 600x1500 before the 4 px plus
     * logo header.
     */
    public static boolean saveVerticalMerge(Context context, ArrayList<MultiDetailActivity.PaipanItem> items)
    {
        boolean refVal = false;
        int totalWidth = 0;
        int totalHeight = 0;
        int topHeight = 0;
        for(int i = 0;i < items.size();++i)
        {
            MultiDetailActivity.PaipanItem item = items.get(i);
            if(item == null || item.container == null) return refVal;

            int width = item.container.getMeasuredWidth();
            int height = item.container.getMeasuredHeight();
            totalHeight += height;
            if(width > totalWidth)
                totalWidth = width;
        }

        if(totalWidth > 0 && totalHeight > 0)
        {
            Bitmap logo = loadLogoBitmap(context);
            if(logo != null)
            {
                int logoWidth = logo.getWidth();
                topHeight = logo.getHeight();
                totalHeight += topHeight + 4;
                Bitmap dest = null;
                try
                {
                    dest = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(dest != null)
                {
                    Canvas canvas = new Canvas(dest);
                    canvas.drawARGB(0xFF, 64, 66, 69);

                    int padding = UiHelper.dpToPx(context, 10);
                    canvas.drawBitmap(logo, padding, 4, null);
                    logo.recycle();

                    Paint pt = new Paint();
                    pt.reset();
                    pt.setAntiAlias(true);
                    pt.setStyle(Paint.Style.FILL);
                    pt.setFakeBoldText(true);
                    pt.setTextSize(48);
                    pt.setColor(Color.WHITE);
                    canvas.drawText("算命排盘(合盘)", padding + logoWidth + 16, 4 + topHeight- topHeight / 4, pt);

                    int top = topHeight + 4;
                    for(int i = 0;i < items.size();++i)
                    {
                        Bitmap bmp = captureView(context, items.get(i).container, false);
                        if(bmp == null)
                        {
                            dest.recycle();
                            return refVal;
                        }
                        else
                        {
                            // Every item starts at x = 0, so a narrower item leaves the background
                            // showing to its right.
                            canvas.drawBitmap(bmp, 0, top, null);
                            top += bmp.getHeight();
                            bmp.recycle();
                        }
                    }

                    Calendar calendar = Calendar.getInstance();
                    String fileName = calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH)
                            + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);
                    String filePath = AppInfo.getCacheDir() + "/obrevel_shotcut_" + fileName + ".jpg";
                    refVal = saveBitmapToFile(dest, filePath);
                    if (refVal) scanMediaFile(context, filePath);
                    dest.recycle();
                }
                else
                    logo.recycle();
            }
        }
        return refVal;
    }

    /**
     * Saves one view with no header; false for a null or unmeasured view or a failed capture,
     * otherwise the result of the write.
     */
    public static boolean saveViewShot(Context context, View v)
    {
        if(v != null)
        {
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            if(w > 0 && h > 0)
            {
                Bitmap bmp = captureView(context, v, false);
                if(bmp != null)
                {
                    Calendar calendar = Calendar.getInstance();
                    String fileName = calendar.get(Calendar.YEAR) + "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH)
                            + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);
                    String filePath = AppInfo.getCacheDir() + "/obrevel_shotcut_" + fileName + ".jpg";
                    boolean refVal = saveBitmapToFile(bmp, filePath);
                    if(refVal) scanMediaFile(context, filePath);
                    // bmp comes from captureView, so this method owns it and recycles it whatever
                    // the write returned.
                    bmp.recycle();
                    return refVal;
                }
            }
        }
        return false;
    }

    //成功返回true,失败返回false
    //文件名需要包含后缀, 格式为: /mnt/sdcard/image.jpg
    public static boolean saveBitmapToFile(Bitmap bitmap, String file_full_name)
    {
        // The bitmap must be live: a null or recycled bitmap, or an empty path, fails before any
        // file is opened.
        if(bitmap == null || bitmap.isRecycled() || StringUtils.isEmpty(file_full_name))
            return false;

        File file = new File(file_full_name);
        FileOutputStream out = null;
        try
        {
            // append is false, so an existing file at this path is truncated. If the location
            // cannot be opened, for example because its parent directory is missing, the exception
            // is logged and out stays null, giving false.
            out = new FileOutputStream(file, false);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        boolean refVal = false;
        if(out != null)
        {
            boolean succeed = false;
            try
            {
                // JPEG at quality 90 has no alpha channel; every image saved by this class is
                // drawn over an opaque fill.
                succeed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // The stream is closed even when compress threw. A failed close is only logged,
                // and the result depends only on compress returning true.
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if(succeed)
                refVal = true;
        }
        return refVal;
    }

    /**
     * Decodes the launcher icon into a new bitmap that the caller must recycle. Returns null for a
     * null context, a missing resource or a decode that runs out of memory.
     */
    public static Bitmap loadLogoBitmap(Context context)
    {
        Bitmap logo = null;
        if(context != null)
        {
            Resources res = context.getResources();
            InputStream is = null;
            try
            {
                is = res.openRawResource(R.mipmap.ic_launcher);
            }
            catch (Resources.NotFoundException e)
            {
                e.printStackTrace();
            }
            if(is != null)
            {
                try
                {
                    // decodeStream returns null instead of throwing when the data cannot be
                    // decoded, so callers still need their null check.
                    logo = BitmapFactory.decodeStream(is);
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // Closed whether or not decoding succeeded.
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return logo;
    }

    /**
     * Draws the view into a new bitmap of its measured size, which the caller owns and must
     * recycle. Returns null for a null or unmeasured view or a failed allocation. With sharable
     * true, the launcher icon is stamped at the top-left corner over the content.
     */
    public static Bitmap captureView(Context context, View view, boolean sharable)
    {
        if(view != null)
        {
            Bitmap dest = null;
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            if(w > 0 && h > 0)
            {
                try
                {
                    dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(dest != null)
                {
                    Canvas canvas = new Canvas(dest);
                    // Filled before view.draw, so any transparent area of the view comes out dark
                    // gray in the bitmap.
                    canvas.drawARGB(0xFF, 64, 66, 69);
                    view.draw(canvas);

                    // 需要时在左上角叠加应用图标
                    if(sharable)
                    {
                        Bitmap logo = loadLogoBitmap(context);
                        if(logo != null)
                        {
                            canvas.drawBitmap(logo, 0, 0, null);
                            logo.recycle();
                        }
                    }
                    return dest;
                }
            }
        }
        return null;
    }

    /**
     * Asks the media scanner to index a file that exists and is a regular file; a null argument, a
     * directory or a missing path does nothing.
     */
    public static void scanMediaFile(Context context, String file_path)
    {
        if(context != null && file_path != null)
        {
            File file = new File(file_path);
            if(file.exists() && file.isFile())
            {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                context.sendBroadcast(intent);
            }
        }
    }
}
