/*
 * Shows the results of an analysis script as a vertical panel with rounded corners. A fixed
 * heading, a notice text and a divider are added at construction. Each result then appends a row
 * inflated from item_script_result. addResultsFromJson parses a ScriptResultModel with Gson and
 * passes every entry of its table to addResult, which filters out bad entries and records each
 * added row in items.
 */
package com.obrevel.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.util.StringUtils;
import com.obrevel.util.UiHelper;
import com.obrevel.model.ScriptResultModel;
import com.obrevel.paipan.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ScriptResultView extends LinearLayout {
    
    /**
     * Holds the views of one result row. When content is null or the title is empty, the
     * constructor leaves every field null; isIncomplete reports that, and addResult drops the row
     * instead of adding an empty view.
     */
    static public class ResultItem {
        public LinearLayout itemView = null;
        public TextView titleView = null;
        public TextView contentView = null;
        
        ResultItem(Context context, String title, String content) {
            if (content == null || StringUtils.isEmpty(title))
                return;
            
            // Inflated with a null parent, so the row uses the layout params that addResult
            // supplies.
            itemView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.item_script_result, null);
            if (itemView == null)
                return;
            
            titleView = (TextView)itemView.findViewById(R.id.item_script_result_title);
            if (titleView != null) {
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            titleView.setText(title);
            }
            
            contentView = (TextView)itemView.findViewById(R.id.item_script_result_content);
            if (contentView != null) {
                // Content that is empty but not null keeps the row and hides the content line, so
                // only the title shows.
                if(StringUtils.isEmpty(content))
                    contentView.setVisibility(View.GONE);
                else
                   contentView.setText(content);
            }
        }
        
        public boolean isIncomplete() {
            if (itemView == null || titleView == null || contentView == null)
                return true;
            
            return false;
        }
    }
    
    public ScriptResultView(Context context) {
        super(context);
        initViews(context);
    }

    public ScriptResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ScriptResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
    
    private void initViews(Context context) {
        setOrientation(VERTICAL);

        //xml利用drawable来设置背景圆角
        setBackgroundResource(R.drawable.radius_layout);
        
        // These params serve only the heading. The notice gets its own with a doubled bottom
        // margin, 5dp on top and 10dp below, to set it apart from the divider.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final int margin = UiHelper.dpToPx(context, 5);
        params.setMargins(margin, margin, margin, margin);
        
        titleView = new TextView(context);
        titleView.setText("命理分析结果");
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        titleView.getPaint().setFakeBoldText(true);
        titleView.setTextSize(18);
        titleView.setTextColor(0xff6c9dc3);
        addView(titleView, params);
        
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        noticeParams.setMargins(margin, margin, margin, margin + margin);
        
        noticeView = new TextView(context);
        noticeView.setText("命理分析结果的准确度,完全取决于用户的命理分析脚本制作水平与算命水平!\n\n算命水平高,命理分析脚本制作的不好,会影响分析结果的准确度,反之亦然!\n\n所以命理分析结果与软件本身和开发人员无任何关系!\n\n如您有文章发表或需要分析项目制作工具,请联系我们!(联系方式在关于页面中)");
        noticeView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        noticeView.getPaint().setFakeBoldText(true);
        noticeView.setTextSize(14);
        noticeView.setTextColor(0xffff6767);
        noticeView.setBackgroundResource(R.drawable.radius_layout);
        addView(noticeView, noticeParams);
        
        // The divider height is a raw 4 pixels, not converted from dp like the margins.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                4);
        dividerView = new View(context);
        dividerView.setBackgroundColor(0xff6c9dc3);
        
        dividerParams.setMargins(0, 0, 0, margin);
        addView(dividerView, dividerParams);
    }
    
    /**
     * Returns false for empty input, or when parsing fails or yields no table. Otherwise it
     * returns true, even when the table is empty or addResult rejects every entry. For example,
     * with three entries where one has an empty title, two rows are added and the result is true.
     */
    public boolean addResultsFromJson(String json) {
        boolean added = false;
        
        if (StringUtils.isEmpty(json))
            return added;
        
        Gson gson = new Gson();
        
        JsonReader  reader = new JsonReader(new StringReader(json));
        // Lenient mode accepts JSON that strict parsing rejects, such as unquoted names or strings
        // in single quotes.
        reader.setLenient(true);
        
        ScriptResultModel model = null;
        try {
            // Every exception or error from parsing, including running out of memory, is printed
            // and leaves model null, which the check below turns into a false return.
            model = gson.fromJson(reader, ScriptResultModel.class);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        //转换不规范时,会抛出异常,或者解析出内容是null
        catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        catch (JsonParseException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
        if (model == null || model.table == null)
            return added;
        
        for (int i = 0; i < model.table.size(); ++i) {
            ScriptResultModel.ScriptResultData data = model.table.get(i);
            addResult(data.title, data.content);
        }
        
        added = true;
        return added;
    }
    
    /**
     * Returns true only when a row was actually added. The title is required; the content may be
     * empty but not null.
     */
    public boolean addResult(String title, String content) {
        boolean added = false;
        
        //标题必须填写
        if (StringUtils.isEmpty(title))
            return added;
        
        final ResultItem item = new ResultItem(getContext(), title, content);
        if (item.isIncomplete())
            return added;
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final int margin = UiHelper.dpToPx(getContext(), 5);
        params.setMargins(margin, margin, margin, margin);
        addView(item.itemView, params);
        
        // items keeps the rows in the order they were appended, which matches their position below
        // the heading, notice and divider.
        this.items.add(item);
        
        added = true;
        return added;
    }
    
    List<ResultItem> items = new ArrayList<ResultItem>();
     
    TextView titleView = null;
    TextView noticeView = null;
    View dividerView = null;
}
