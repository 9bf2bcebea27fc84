/*
 * Keeps references to the views of a chart header layout and fills them with text from a
 * PaipanModel. Views are bound either by inflate, which loads the header layout and passes its
 * root to bind, or by calling bind with a group that is already inflated. populate needs a
 * successful bind first; it checks this through isUnbound, which looks only at root. Each step
 * returns a boolean, and false means that step wrote nothing.
 */
package com.obrevel.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.model.PaipanModel;
import com.obrevel.paipan.R;
import com.obrevel.util.StringUtils;

public class MingpanHeader {
    /**
     * Stays null until bind receives a non-null group, so a null root is what marks the header as
     * unbound.
     */
    public LinearLayout root = null;//root view.
    public LinearLayout topLayout;//top layout.
    public LinearLayout bottomLayout;//bottom layout.
    public TextView titleView;//name text.
    /**
     * Its visibility is changed only in populate, and only when a click listener is passed in.
     */
    public TextView screenshotView;//screenshot button.

    public TextView nayinView;//nayin text.
    public TextView kongwangView;//kongwang text.
    public TextView taiyuanView;//taiyuan text.
    public TextView minggongView;//mingGong text.

    public TextView yangliView;//yangli text.
    public TextView yinliView;//yinli text.

    public TextView qiyunView;//qiyun text.
    public TextView jiaoyunView;//jiaoyun text.

    public TextView prevJieqiView;//上一个节气
    public TextView nextJieqiView;//下一个节气
    /************************************************************
     * **************** 以下是Header对象相关的方法 **************** *
     ************************************************************/
    /**
     * 未绑定.
     * @return
     */
    public boolean isUnbound() {
        // Only root is tested, so after a successful bind any view whose id is missing from the
        // group is still null here.
        return this.root == null;
    }//end_isUnbound()

    /**
     * 绑定控件.
     */
    public boolean bind(LinearLayout group) {
        // When group is null, bind returns false and leaves every field as it was, including views
        // bound by an earlier call.
        boolean result = false;
        if (group == null) {
            // 没有Layout.
        } else {
            // init.
            this.root = group;
            // Each lookup searches the group's own subtree by id, and each cast assumes the layout
            // declares that view with the matching widget type.
            this.topLayout = (LinearLayout) group.findViewById(R.id.mingpan_header_top);
            this.bottomLayout = (LinearLayout) group.findViewById(R.id.mingpan_header_bottom);
            this.titleView = (TextView) group.findViewById(R.id.mingpan_header_title);
            this.screenshotView = (TextView) group.findViewById(R.id.mingpan_header_shotcut);
            this.nayinView = (TextView) group.findViewById(R.id.mingpan_header_nayin);
            this.kongwangView = (TextView) group.findViewById(R.id.mingpan_header_kongwang);
            this.taiyuanView = (TextView) group.findViewById(R.id.mingpan_header_taiyuan);
            this.minggongView = (TextView) group.findViewById(R.id.mingpan_header_minggong);
            this.yangliView = (TextView) group.findViewById(R.id.mingpan_header_yangli);
            this.yinliView = (TextView) group.findViewById(R.id.mingpan_header_yinli);
            this.qiyunView = (TextView) group.findViewById(R.id.mingpan_header_qiyun);
            this.jiaoyunView = (TextView) group.findViewById(R.id.mingpan_header_jiaoyun);
            this.prevJieqiView = (TextView) group.findViewById(R.id.mingpan_header_prev_jieqi);
            this.nextJieqiView = (TextView) group.findViewById(R.id.mingpan_header_next_jieqi);

            // done.
            result = true;
        }//end_if

        // true means root and all the view fields have been reassigned from this group.
        return result;
    }

    /**
     * 加载XML.
     */
    public boolean inflate(Context context) {
        boolean result = false;
        if(context == null) {
            // 无任何实现.
        } else {
            // 主执行.
            LayoutInflater inflater = LayoutInflater.from(context);
            if(inflater == null) {
                // 实例化失败.
            } else {
                // Inflating with a null parent returns the layout's own root view, whose layout_
                // attributes take effect only once a caller adds it to a parent.
                LinearLayout group = (LinearLayout)inflater.inflate(R.layout.mingpan_header, null);
                if(group == null) {
                    // 加载XML失败.
                } else {
                    // 执行绑定.
                    result = this.bind(group);
                }//end_if
            }//end_if
        }//end_if
        // false when the context is null, no inflater is available or inflation returns nothing;
        // otherwise the result of bind.
        return result;
    }//end_inflate()

    /**
     * 配置控件.
     * @param model
     * @return
     */
    public boolean populate(Context context, PaipanModel model, View.OnClickListener listener) {
        boolean result = false;
        // When the model is null or nothing is bound, no view is touched. Otherwise _sex 0 gives
        // the 女 title and any other value gives 男, and a non-empty name is added after ': ', so
        // sex 1 with name A shows '男: A'.
        if (model == null || this.isUnbound()) {
            // 排盘模型对象或者View体系不存在.
        } else {
            // 可以加载数据, 开始加载数据.
            // >. 性别和姓名.
            if (model.basedata._sex == 0) {
                // 女性.
                if(StringUtils.isEmpty(model.basedata._name)) {
                    // 没有姓名.
                    this.titleView.setText("女");
                } else {
                    // 有姓名.
                    this.titleView.setText("女: " + model.basedata._name);
                }//end_if
            } else {
                // 男性.
                if(StringUtils.isEmpty(model.basedata._name)) {
                    // 没有姓名.
                    this.titleView.setText("男");
                } else {
                    // 有姓名.
                    this.titleView.setText("男: " + model.basedata._name);
                }//end_if
            }//end_if

            // >. 截图按钮.
            if(listener != null) {
                // Without a listener the screenshot view keeps its layout visibility and any
                // listener set by an earlier populate.
                this.screenshotView.setVisibility(View.VISIBLE);
                this.screenshotView.setOnClickListener(listener);
            }//end_if

            // >. 纳音, 空亡, 胎元, 命宫.
            this.nayinView.setText("纳音: " + model.nayin);
            // Java string concatenation turns a null model field into the text 'null' after the
            // label, so empty data never throws here.
            this.kongwangView.setText("空亡: " + model.kongwang);
            this.taiyuanView.setText("胎元: " + model.taiyuan);
            this.minggongView.setText("命宫: " + model.minggong);

            // >. 阳历, 阴历.
            this.yangliView.setText("阳历:" + model.yangli);
            // These labels and the two below have no space after the colon, unlike the four above.
            this.yinliView.setText("阴历:" + model.yinli);

            // >. 起运, 交运.
            this.qiyunView.setText("起运:" + model.qiyun);
            this.jiaoyunView.setText("交运:" + model.jiaoyun);

            // >. 上一个节气, 下一个节气.
            this.prevJieqiView.setText(model.prev_jieqi);
            // The previous and next solar term strings are shown as given, with no label added.
            this.nextJieqiView.setText(model.next_jieqi);

            // >. 完成.
            result = true;
        }//end_if
        // true only after every bound view has been written.
        return result;
    }//end_populate()
}//end_class
