/*
 * Collects a birth sex, date, time and a time-difference flag into one shared
 * `PaipanModel.BaseData`, and shows a searchable list of scripts fetched as a remote config.
 * `onCreateView` builds the views, sends every input control to `onClick`, seeds the date and time
 * with the current moment and starts `loadScripts`. On success the config is synced into the
 * `BaziScriptConfig` singleton, and `refreshList` copies the filtered scripts into `scripts`,
 * which `ScriptAdapter` renders. The date and time pickers write into `baseData` as their wheels
 * move, and confirming validates `baseData` and opens `PaipanDetailActivity`. Tapping a row's head
 * toggles that script's selection in the singleton.
 */
package com.obrevel.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrevel.model.PaipanModel;
import com.obrevel.model.ScriptConfigModel;
import com.obrevel.model.ScriptModel;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPHttp;
import com.obrevel.util.BaziScriptConfig;
import com.obrevel.util.JsonUtil;
import com.obrevel.util.LockChecker;
import com.obrevel.util.StringUtils;
import com.obrevel.util.UiHelper;
import com.obrevel.widget.ListViewEx;
import com.obrevel.widget.PickerViewEx;
import com.obrevel.widget.PopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PaipanFragment extends Fragment implements View.OnClickListener {
    protected EditText searchEdit = null;
    protected ListViewEx listView = null;
    /**
     * Backing list for `ScriptAdapter`. `refreshList` clears and refills this same instance rather
     * than replacing it, so the adapter always reads the current contents.
     */
    protected List<ScriptModel> scripts = new ArrayList<>();
    protected ScriptAdapter adapter;
    protected TextView sexManText = null, sexWomanText = null;
    protected TextView dateText = null, timeText = null;
    protected ImageView timeDiffIcon = null;
    protected TextView confirmText = null;
    /**
     * Single input record shared by the sex buttons, the time-difference toggle, both picker
     * popups and `submit`. Every change mutates it in place, and `submit` hands this same object
     * to the detail activity.
     */
    protected PaipanModel.BaseData baseData = new PaipanModel.BaseData();

    public PaipanFragment(){
        // The adapter exists before any view does. Its `getView` inflates rows through
        // `getActivity()`, so rows can only be built while the fragment is attached.
        adapter = new ScriptAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An empty `LinearLayout` is added as the list's first header view. The layout params
        // built for it below are not attached to it.
        LinearLayout header = new LinearLayout(getActivity());
        LinearLayout.LayoutParams headerlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerlp.gravity = Gravity.CENTER;
        headerlp.setMargins(UiHelper.dpToPx(getActivity(), 10.0F), UiHelper.dpToPx(getActivity(), 10.0F), UiHelper.dpToPx(getActivity(), 10.0F), UiHelper.dpToPx(getActivity(), 10.0F));

        // Inflated with no parent, so the returned `RelativeLayout` is the fragment's whole
        // content view.
        RelativeLayout root = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_paipan, null);
        searchEdit = (EditText)root.findViewById(R.id.paipan_script_search_edit);
        listView = (ListViewEx)root.findViewById(R.id.paipan_script_listview);
        listView.addHeaderView(header);
        listView.addHeader();
        listView.setAdapter(adapter);
        // Pull-to-refresh re-requests the whole config. The list's refresh state is ended by
        // `listView.reset()` inside both `loadScripts` callbacks.
        listView.set_refresh_listener(new ListViewEx.RefreshListener() {
            @Override
            public void onRefresh() {
                loadScripts();
            }
        });

        // init view
        RelativeLayout headerLayout = (RelativeLayout)root.findViewById(R.id.paipan_header_view);

        headerLayout.findViewById(R.id.paipan_confirm).setOnClickListener(this);
        sexManText = (TextView)headerLayout.findViewById(R.id.paipan_sex_man);
        sexManText.setOnClickListener(this);
        sexWomanText = (TextView)headerLayout.findViewById(R.id.paipan_sex_woman);
        sexWomanText.setOnClickListener(this);
        dateText = (TextView)headerLayout.findViewById(R.id.paipan_date);
        dateText.setOnClickListener(this);
        timeText = (TextView)headerLayout.findViewById(R.id.paipan_time);
        timeText.setOnClickListener(this);
        timeDiffIcon = (ImageView)headerLayout.findViewById(R.id.paipan_timediff);
        timeDiffIcon.setOnClickListener(this);
        confirmText = (TextView)headerLayout.findViewById(R.id.paipan_confirm);
        confirmText.setOnClickListener(this);

        // Simulating a click runs the male branch of `onClick`, so the screen starts with `_sex =
        // 1` and the male label highlighted.
        sexManText.performClick();

        Calendar cal = Calendar.getInstance();
        baseData._year = cal.get(Calendar.YEAR);
        // `Calendar.MONTH` is zero-based, so March reads as 2 and is stored as 3. All other fields
        // are stored exactly as `Calendar` reports them.
        baseData._month = cal.get(Calendar.MONTH) + 1;
        baseData._day = cal.get(Calendar.DAY_OF_MONTH);
        baseData._hour = cal.get(Calendar.HOUR_OF_DAY);
        baseData._minute = cal.get(Calendar.MINUTE);
        baseData._second = cal.get(Calendar.SECOND);

        String dateString = String.format("%04d-%02d-%02d", baseData._year, baseData._month, baseData._day);
        dateText.setText(dateString);
        String timeString = String.format("%02d:%02d:%02d", baseData._hour, baseData._minute, baseData._second);
        timeText.setText(timeString);

        // Refreshes the list only when the trimmed text actually changes. For example, adding a
        // trailing space to "abc" leaves both trimmed values equal and triggers no refresh. Going
        // from empty to empty does nothing, while clearing a non-empty filter refreshes.
        searchEdit.addTextChangedListener(new TextWatcher() {
            private String prevText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captures the trimmed text before the edit, so `afterTextChanged` can compare it
                // with the text after the edit.
                prevText = searchEdit.getText().toString().trim();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = searchEdit.getText().toString().trim();
                boolean edited = false;
                if(StringUtils.isEmpty(prevText)){
                    edited = !StringUtils.isEmpty(str);
                }else if(StringUtils.isEmpty(str)){
                    edited = true;
                }else{
                    edited = !prevText.equals(str);
                }
                // Keeps `prevText` in step even when no refresh happens.
                prevText = str;
                if(edited){
                    refreshList();
                }
            }
        });

        // The config is requested again every time the view is recreated, not only when the
        // fragment is first created.
        loadScripts();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page-view tracking under the class name. It is paired with `onPageEnd` in `onPause`, so
        // each visible period is counted once.
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The selected sex label gets the red-ish colour and the other gets grey. Male stores
            // `_sex = 1`, female stores `_sex = 0`.
            case R.id.paipan_sex_man:
                sexManText.setTextColor(0xffff6767);
                sexWomanText.setTextColor(0xffaaaaaa);
                baseData._sex = 1;
                break;
            case R.id.paipan_sex_woman:
                sexManText.setTextColor(0xffaaaaaa);
                sexWomanText.setTextColor(0xffff6767);
                baseData._sex = 0;
                break;
            case R.id.paipan_date:
                showDatePicker();
                break;
            case R.id.paipan_time:
                showTimePicker();
                break;
            case R.id.paipan_timediff:
                // Flips the flag and swaps the checkbox icon to match, so the icon always mirrors
                // `_is_use_timediff`.
                if(baseData._is_use_timediff){
                    baseData._is_use_timediff = false;
                    timeDiffIcon.setImageResource(R.mipmap.checkbox1_normal);
                }else{
                    baseData._is_use_timediff = true;
                    timeDiffIcon.setImageResource(R.mipmap.checkbox1_selected);
                }
                break;
            case R.id.paipan_confirm:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * Returns with a toast when `baseData.invalid()` is true. Otherwise it clears `_name` to an
     * empty string and launches the detail screen with the shared `baseData` object.
     */
    protected void submit(){
        if(baseData.invalid()){
            UiHelper.showToast(getActivity(), "信息输入不完整!受到了开发建设力度开发建设了的风景施罗德狂风巨浪上的快捷方式来的风景");
            return;
        }
        baseData._name = "";
        PaipanDetailActivity.launch(getActivity(), baseData, true);
    }

    protected void showDatePicker(){
        View root = getActivity().getLayoutInflater().inflate(R.layout.pop_choose_date, null);
        PickerViewEx yearPickerView = (PickerViewEx)root.findViewById(R.id.pop_choose_date_year);
        PickerViewEx monthPickerView = (PickerViewEx)root.findViewById(R.id.pop_choose_date_month);
        final PickerViewEx dayPickerView = (PickerViewEx)root.findViewById(R.id.pop_choose_date_day);

        Calendar cal = Calendar.getInstance();
        // Fill in defaults before the pickers use these fields as indices. A year before MIN_YEAR
        // becomes the current year minus 20. A month outside 1..12 becomes the current month.
        if(baseData._year < PaipanModel.MIN_YEAR){
            baseData._year = cal.get(Calendar.YEAR);
            baseData._year -= 20;
        }
        if(baseData._month <= 0 || baseData._month > 12){
            baseData._month = cal.get(Calendar.MONTH) + 1;
        }
        // `DAYS_OF_MONTH_TABLE` is indexed by month number. This check must run after the month
        // has been forced into 1..12, or the lookup could go out of range.
        if(baseData._day <= 0 || baseData._day > PaipanModel.DAYS_OF_MONTH_TABLE[baseData._month]){
            baseData._day = cal.get(Calendar.DAY_OF_MONTH);
        }
        List<String> years = new ArrayList<String>();
        // Years offered are MIN_YEAR..MAX_YEAR. Picker index = year - MIN_YEAR, so 2004 is index
        // 104.
        for(int i = PaipanModel.MIN_YEAR; i <= PaipanModel.MAX_YEAR; ++i){
            years.add("" + i);
        }
        yearPickerView.setData(years);
        yearPickerView.setSelected(baseData._year - PaipanModel.MIN_YEAR);
        List<String> months = new ArrayList<String>();
        for(int i = 1; i <= 12; ++i){
            months.add("" + i);
        }
        monthPickerView.setData(months);
        // Month list "1".."12", so the picker index is month − 1; month 3 selects index 2.
        monthPickerView.setSelected(baseData._month - 1);
        List<String> days = new ArrayList<String>();
        // The day list length comes from `get_days_of_month`, which takes the year into account,
        // rather than from the fixed table used for the default check.
        int dayOfMonth = PaipanModel.get_days_of_month(baseData._year, baseData._month);
        for(int i = 1; i <= dayOfMonth; ++i){
            days.add("" + i);
        }
        dayPickerView.setData(days);
        dayPickerView.setSelected(baseData._day - 1);

        yearPickerView.setListener(new PickerViewEx.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selected, String data) {
                baseData._year = selected + PaipanModel.MIN_YEAR;
                // Only February is rebuilt on a year change, because this code treats only
                // February's length as year-dependent. If the new year gives 28 days while day 29
                // is selected (index 28), index 28 ≥ 28 clamps to 27 and `_day` becomes 28.
                if(baseData._month == 2){
                    int _dayOfMonth = PaipanModel.get_days_of_month(baseData._year, baseData._month);
                    List<String> days = new ArrayList<>();
                    for(int i = 1; i <= _dayOfMonth; ++i){
                        days.add("" + i);
                    }
                    int daySelected = dayPickerView.getSelected();
                    if(daySelected >= _dayOfMonth){
                        daySelected = _dayOfMonth - 1;
                        // `_day` is written only when clamped. Otherwise the selected index
                        // already equals `_day` − 1.
                        baseData._day = daySelected + 1;
                    }
                    dayPickerView.setData(days);
                    dayPickerView.setSelected(daySelected);
                }
            }
        });
        // Every month change rebuilds the day list. For example, 31 January moved to a 30-day
        // month gives index 30 ≥ 30, which clamps to index 29, so `_day` becomes 30.
        monthPickerView.setListener(new PickerViewEx.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selected, String data) {
                baseData._month = selected + 1;
                int _dayOfMonth = PaipanModel.get_days_of_month(baseData._year, baseData._month);
                List<String> days = new ArrayList<>();
                for(int i = 1; i <= _dayOfMonth; ++i){
                    days.add("" + i);
                }
                int daySelected = dayPickerView.getSelected();
                if(daySelected >= _dayOfMonth){
                    daySelected = _dayOfMonth - 1;
                    baseData._day = daySelected + 1;
                }
                dayPickerView.setData(days);
                dayPickerView.setSelected(daySelected);
            }
        });
        dayPickerView.setListener(new PickerViewEx.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selected, String data) {
                // Day index maps to day number by adding one; index 0 is day 1.
                baseData._day = selected + 1;
            }
        });

        FragmentManager fm = getActivity().getFragmentManager();
        PopupWindow popup = new PopupWindow();
        popup.bindButtons(root, R.id.pop_choose_date_ok, R.id.pop_choose_date_cancel);
        // OK only dismisses the popup and redraws the date label from `baseData`. Cancel only
        // dismisses it. Either way, the values the wheel listeners already wrote stay in
        // `baseData`.
        popup.setListener(new PopupWindow.ButtonListener() {
            @Override
            public void onPositiveClick(PopupWindow popup, View button) {
                popup.dismissSafely();
                String dateString = String.format("%04d-%02d-%02d", baseData._year, baseData._month, baseData._day);
                dateText.setText(dateString);
            }

            @Override
            public void onNegativeClick(PopupWindow popup, View button) {
                popup.dismissSafely();
            }
        });
        popup.show(fm, "fragment_choose_date");
    }

    protected void showTimePicker(){
        Calendar cal = Calendar.getInstance();
        // A negative hour, minute or second counts as unset and is replaced by the current clock
        // value before the pickers use it as an index.
        if(baseData._hour < 0){
            baseData._hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        if(baseData._minute < 0){
            baseData._minute = cal.get(Calendar.MINUTE);
        }
        if(baseData._second < 0){
            baseData._second = cal.get(Calendar.SECOND);
        }
        View root = getActivity().getLayoutInflater().inflate(R.layout.pop_choose_time, null);
        PickerViewEx hourPickerView = (PickerViewEx)root.findViewById(R.id.pop_choose_time_hour);
        PickerViewEx minutePickerView = (PickerViewEx)root.findViewById(R.id.pop_choose_time_minute);
        PickerViewEx secondPickerView = (PickerViewEx)root.findViewById(R.id.pop_choose_time_second);
        List<String> hours = new ArrayList<String>();
        for(int i = 0; i < 24; ++i){
            hours.add("" + i);
        }
        hourPickerView.setData(hours);
        // Hour items start at "0", so the picker index equals the hour itself. The same holds for
        // minutes and seconds.
        hourPickerView.setSelected(baseData._hour);
        List<String> minutes = new ArrayList<String>();
        for(int i = 0; i < 60; ++i){
            minutes.add("" + i);
        }
        minutePickerView.setData(minutes);
        minutePickerView.setSelected(baseData._minute);
        // The seconds picker reuses the minute list, since both cover 0..59.
        secondPickerView.setData(minutes);
        secondPickerView.setSelected(baseData._second);
        hourPickerView.setListener(new PickerViewEx.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selected, String data) {
                baseData._hour = selected;
            }
        });
        minutePickerView.setListener(new PickerViewEx.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selected, String data) {
                baseData._minute = selected;
            }
        });
        secondPickerView.setListener(new PickerViewEx.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selected, String data) {
                baseData._second = selected;
            }
        });

        FragmentManager fm = getActivity().getFragmentManager();
        PopupWindow popup = new PopupWindow();
        popup.bindButtons(root, R.id.pop_choose_time_ok, R.id.pop_choose_time_cancel);
        // As in the date popup, OK redraws the label from `baseData`. Cancel leaves whatever the
        // wheels already wrote.
        popup.setListener(new PopupWindow.ButtonListener() {
            @Override
            public void onPositiveClick(PopupWindow popup, View button) {
                popup.dismissSafely();
                String timeString = String.format("%02d:%02d:%02d", baseData._hour, baseData._minute, baseData._second);
                timeText.setText(timeString);
            }

            @Override
            public void onNegativeClick(PopupWindow popup, View button) {
                popup.dismissSafely();
            }
        });
        popup.show(fm, "fragment_choose_time");
    }

    /**
     * Shows the loading indicator and runs `LockChecker.check` first, then requests
     * "bazi.cfg.pak". Both callbacks dismiss the indicator and reset the list view before doing
     * anything else.
     */
    public void loadScripts(){
        UiHelper.showLoading(getActivity());
        LockChecker.check(getActivity());
        int ret = APPHttp.perform_config("bazi.cfg.pak", new APPHttp.APPHttpResultListener() {
            @Override
            public void on_successed(APPHttp.APPHttpContext ctx) {
                UiHelper.dismissLoading();
                listView.reset();
                // The response body is parsed as JSON into `ScriptConfigModel`. A parse failure
                // yields null and a toast, after which the result is still passed to `sync` and
                // the list is refreshed.
                ScriptConfigModel model = JsonUtil.fromJson(ctx.response_buffer, ScriptConfigModel.class);
                if(model == null){
                    UiHelper.showToast(getActivity(), "数据解析失败");
                }
                BaziScriptConfig.getInstance().sync(model);
                refreshList();
            }

            @Override
            public void on_failed(APPHttp.APPHttpContext ctx) {
                UiHelper.dismissLoading();
                listView.reset();
                UiHelper.showToast(getActivity(), "加载数据失败," + ctx.error+ "," + ctx.response_code);
            }
        });
        // A non-zero return from `perform_config` means the request was not started. Neither
        // callback then runs, and the code is shown in the toast.
        if(ret != 0){
            UiHelper.showToast(getActivity(), "加载数据失败" + ret);
        }
    }

    /**
     * An empty or null filter returns every script from the singleton; any other filter goes
     * through its `search`. The result may be null, which `refreshList` handles.
     */
    public List<ScriptModel> filterScripts(String filter){
        List<ScriptModel> ret = null;
        if(StringUtils.isEmpty(filter)){
            ret = BaziScriptConfig.getInstance().getScripts();
        }else{
            ret = BaziScriptConfig.getInstance().search(filter);
        }
        return ret;
    }

    public void refreshList(){
        String filter = null;
        // With an empty edit field the filter stays null, which `filterScripts` treats as "show
        // all".
        if(searchEdit.length() > 0){
            filter = searchEdit.getText().toString().trim();
        }
        List<ScriptModel> list = filterScripts(filter);
        scripts.clear();
        // A null or empty result simply leaves `scripts` empty.
        if(list != null && !list.isEmpty()){
            scripts.addAll(list);
        }
        // Detaching the adapter and reattaching it forces the list to discard and rebuild every
        // row, instead of reusing row views bound to old data.
        listView.setAdapter(null);
        adapter.notifyDataSetInvalidated();
        listView.setAdapter(adapter);
    }

    /**
     * Holds one row's views and the script currently bound to it.
     */
    public static class ScriptViewHolder{
        public RelativeLayout headLayout = null;
        public ImageView checkBox = null;
        public ProgressBar progressBar = null;
        public TextView retryText = null;
        public TextView ownerText = null;
        public TextView titleText = null;
        public TextView briefText = null;

        public ScriptModel script = null;

        public View createView(LayoutInflater inflater) {
            LinearLayout root = (LinearLayout)inflater.inflate(R.layout.item_script_preview, null);

            headLayout = (RelativeLayout)root.findViewById(R.id.item_script_preview_head);
            checkBox = (ImageView)root.findViewById(R.id.item_script_preview_checkbox);
            progressBar = (ProgressBar)root.findViewById(R.id.item_script_preview_progress);
            retryText = (TextView)root.findViewById(R.id.item_script_preview_retry);
            ownerText = (TextView)root.findViewById(R.id.item_script_preview_owner);
            titleText = (TextView)root.findViewById(R.id.item_script_preview_title);
            briefText = (TextView)root.findViewById(R.id.item_script_preview_brief);

            // The holder is stored as the head layout's tag, so the click listener set in
            // `getView` can find the holder from the clicked view alone.
            headLayout.setTag(this);

            return root;
        }

        /**
         * Keeps the bound script on the holder so clicks act on the row's current script, even
         * after the row view is recycled. A null script blanks all three texts; the checkbox still
         * reflects `selected`.
         */
        public void bindScript(boolean selected, ScriptModel script){
            this.script = script;
            if(!selected){
                checkBox.setImageResource(R.mipmap.checkbox1_normal);
            }else{
                checkBox.setImageResource(R.mipmap.checkbox1_selected);
            }
            if(script == null){
                ownerText.setText("");
                titleText.setText("");
                briefText.setText("");
            }else{
                ownerText.setText(script.owner);
                titleText.setText(script.title);
                briefText.setText(script.brief);
            }
        }
    }
    /**
     * Inner, non-static class so it can read the fragment's `scripts` list and reach
     * `getActivity()` for inflating rows.
     */
    public class ScriptAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scripts == null ? 0 : scripts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses `convertView` when one is given, taking its holder from the root view's tag.
         * Otherwise it builds a new row and tags the root with the new holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ScriptViewHolder viewHolder = null;
            if(convertView == null){
                viewHolder = new ScriptViewHolder();
                view = viewHolder.createView(getActivity().getLayoutInflater());
                view.setTag(viewHolder);
            }else{
                view = convertView;
                viewHolder = (ScriptViewHolder)view.getTag();
            }
            ScriptModel script = null;
            // A position outside `scripts` binds an empty row instead of throwing.
            if(position < 0 || position >= scripts.size()){
                script = null;
            }else if(scripts == null || scripts.isEmpty()){
                script = null;
            }else{
                script = scripts.get(position);
            }
            if(script == null){
                viewHolder.bindScript(false, null);
            }else{
                // A script shows as selected when the singleton reports an index of 0 or more for
                // its udid.
                int index = BaziScriptConfig.getInstance().indexOfUdid(script.udid);
                viewHolder.bindScript(index >= 0, script);
                // A fresh listener is set on every bind. It reads the holder through the view's
                // tag instead of capturing `script`, so a recycled row toggles the script it
                // currently shows.
                viewHolder.headLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScriptViewHolder viewHolder = (ScriptViewHolder)v.getTag();
                        if(viewHolder == null){
                            return;
                        }
                        ScriptModel script = viewHolder.script;
                        if(script == null){
                            return;
                        }
                        // Only when `toggle` returns true is the selection re-read and just this
                        // row's checkbox redrawn; the rest of the list is not refreshed.
                        if(BaziScriptConfig.getInstance().toggle(script.udid)) {
                            int index = BaziScriptConfig.getInstance().indexOfUdid(script.udid);
                            viewHolder.bindScript(index >= 0, script);
                        }
                    }
                });
            }

            return view;
        }
    }

}
