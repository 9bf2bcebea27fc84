/*
 * Shows several charts stacked in one scrolling column, one block per PaipanModel. openDetail is
 * the entry point: on a background thread it turns each BaseData into a JSON chart through
 * APPRuntime.calc, parses it, and on the UI thread starts this activity with the model list under
 * the "table" extra. onCreate builds a PaipanItem (header, MingPanView, YunPanView) for each model
 * and keeps them in items. The two checkbox toggles and the screenshot merge all work on that
 * list, and the toggles take the first item's visibility as the state of every item.
 */
package com.obrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevel.push.PushHelper;
import com.obrevel.util.ScreenshotHelper;
import com.obrevel.util.StringUtils;
import com.obrevel.util.UiHelper;
import com.obrevel.model.PaipanModel;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.widget.MingPanView;
import com.obrevel.widget.MingpanHeader;
import com.obrevel.widget.PopupWindow;
import com.obrevel.widget.YunPanView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 多重明细
 */
public class MultiDetailActivity extends Activity {
	/**
	 * Views built for one model; they share that model, so a selection stored on it by YunPanView
	 * is what MingPanView is refreshed with.
	 */
	public static class PaipanItem {
		public PaipanModel model = null;
		public LinearLayout container = null; 
		public MingpanHeader basePanel = null;
		public MingPanView mingPanView = null;
		public YunPanView yunPanView = null;
	}
	
	public LinearLayout container = null;
	public ImageView topCheckbox = null;
	public ImageView yunpanCheckbox = null;
	public TextView screenshotButton = null;
	
	/**
	 * Filled in onCreate in the order of the "table" extra; read by the toggles and the screenshot
	 * helpers.
	 */
	public ArrayList<PaipanItem> items = new ArrayList<PaipanItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_multi_detail);
		
		container = (LinearLayout)findViewById(R.id.multi_detail_layout);
		topCheckbox = (ImageView)findViewById(R.id.multi_detail_checkbox_show_top);
		yunpanCheckbox = (ImageView)findViewById(R.id.multi_detail_checkbox_show_yunpan);
		screenshotButton = (TextView)findViewById(R.id.multi_detail_shotcut);
		
		topCheckbox.setImageResource(R.mipmap.checkbox1_selected);
		yunpanCheckbox.setImageResource(R.mipmap.checkbox1_selected);
		
		topCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(items != null && !items.isEmpty()){
					// The first header's visibility stands for all: if it is visible every header
					// is hidden, otherwise every header is shown, and the icon follows. Because
					// all items always change together they stay in step.
					if(items.get(0).basePanel.root.getVisibility() == View.VISIBLE){
						topCheckbox.setImageResource(R.mipmap.checkbox1_normal);
						for(int i=0; i<items.size(); i++){
							items.get(i).basePanel.root.setVisibility(View.GONE);
						} 
					}else{
						topCheckbox.setImageResource(R.mipmap.checkbox1_selected);
						for(int i=0; i<items.size(); i++){
							items.get(i).basePanel.root.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		yunpanCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(items != null && !items.isEmpty()){
					// Same rule as the header toggle, applied to each item's YunPanView.
					if(items.get(0).yunPanView.getVisibility() == View.VISIBLE){
						yunpanCheckbox.setImageResource(R.mipmap.checkbox1_normal);
						for(int i=0; i<items.size(); i++){
							items.get(i).yunPanView.setVisibility(View.GONE);
						} 
					}else{
						yunpanCheckbox.setImageResource(R.mipmap.checkbox1_selected);
						for(int i=0; i<items.size(); i++){
							items.get(i).yunPanView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		screenshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreenshotDialog();
			}
		});
	
		// parse data.
		ArrayList<PaipanModel> tables = (ArrayList<PaipanModel>)getIntent().getExtras().get("table");
		if(tables != null && !tables.isEmpty()){
			for(int i=0; i<tables.size(); i++){
				PaipanModel model = tables.get(i);
				if(model == null){
					// 任一数据为空则直接关闭.
					finish();
					return;
				}
				
				final PaipanItem item = new PaipanItem();
				
				// 命盘容器.
				item.container = new LinearLayout(this);
				item.container.setOrientation(LinearLayout.VERTICAL);
		        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        container.addView(item.container, params1);
		        
		        // 命盘数据模型+基础盘界面.
		        item.model = model;
		        item.basePanel = new MingpanHeader();
		        item.basePanel.inflate(MultiDetailActivity.this);
		        item.basePanel.populate(MultiDetailActivity.this, model, null);
		        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        // Every child view gets a 5 dp margin on each side, converted to pixels with
		        // UiHelper.dpToPx.
		        params2.setMargins(UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F));
		        item.container.addView(item.basePanel.root, params2);
		        // 命盘主界面.
		        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        params3.setMargins(UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F));
		        item.mingPanView = new MingPanView(MultiDetailActivity.this);
		        item.mingPanView.bindModel(MultiDetailActivity.this, item.model);
		        item.container.addView(item.mingPanView, params3);
		        // 命盘云盘界面.
		        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        params4.setMargins(UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F), UiHelper.dpToPx(MultiDetailActivity.this, 5.0F));
				item.yunPanView = new YunPanView(MultiDetailActivity.this);
				item.yunPanView.setModel(MultiDetailActivity.this, item.model);
				item.container.addView(item.yunPanView, params4);
				// 监听cell click动作, 自动刷新云盘和命盘. 
				item.yunPanView.set_listener(new YunPanView.OnCellClickListener() {
					@Override
					public void onCellClick(int x, int y) {
						item.model._selected_x = x;
						item.model._selected_y = y;
						item.mingPanView.refresh();
						item.yunPanView.invalidate();
					}
				});	
				
				// 添加到命盘列表.
				items.add(item);
			}
			
			// Reached only when the list is non-empty and no entry was null.
			PushHelper.start(MultiDetailActivity.this);
		} else {
			// A null or empty list closes the screen at once.
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onPageStart(getClass().getName()); // 统计Activity页面.
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd(getClass().getName()); 
        MobclickAgent.onPause(this);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void finish() {
		super.finish();
		// Reverse slide of the animation used when opening.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Does nothing for a null activity or a null or empty list. Shows a loading indicator and does
	 * the calculation on a new thread so the UI thread stays responsive.
	 */
	public static void openDetail(final Activity activity, final List<PaipanModel.BaseData> bases){
		if(activity != null && bases != null && !bases.isEmpty()){
			UiHelper.showLoading(activity);
			final long startTime = System.currentTimeMillis();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Once any base fails the message stays set, so later bases are skipped and
					// the activity is not opened: one bad entry aborts the whole set.
					String message = "";
					
					final ArrayList<PaipanModel> models = new ArrayList<PaipanModel>();
					
					for(int i=0; i<bases.size(); i++){
						// 生成命盘json字串或者空串.
						PaipanModel.BaseData data = bases.get(i);
						String json = APPRuntime.calc(data._sex, data._year, data._month, data._day, data._hour, data._minute, data._second, data._is_use_timediff);
						// Parsing still runs after an empty result, so a base whose parse also
						// fails reports -2 rather than -1.
						if(StringUtils.isEmpty(json)){
							message = "数据错误 -1";
						}
						
						PaipanModel m = PaipanModel.from_json_string(json);
						if(m == null || m.invalid()){
							message = "数据错误 -2";
						}
						
						// m is non-null here, because a null m would already have set the message.
						if(StringUtils.isEmpty(message)){
							// The parsed model is given a new BaseData built from the input entry.
							m.basedata = new PaipanModel.BaseData(data); 
							models.add(m);
						}
					}
					
					// 显示loading状态至少维持1秒钟.
					long diff = 1000 - (System.currentTimeMillis() - startTime);  
					if (diff > 0) {  
						try {  
							Thread.sleep(diff);  
						} catch (InterruptedException e) {  
							e.printStackTrace();  
						}  
					}
					
					final String _message = message;
					// Dismissing the loader, toasting and starting the activity all run on the UI
					// thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UiHelper.dismissLoading();
							
							if(!StringUtils.isEmpty(_message)){
								UiHelper.showToast(activity, _message);
							}else{
								Intent intent = new Intent();
								intent.setClass(activity, MultiDetailActivity.class);
								Bundle bundle = new Bundle();
								// Passing the list as one Serializable extra requires PaipanModel
								// to be serializable for onCreate to read it back.
								bundle.putSerializable("table", models);
								intent.putExtras(bundle);
								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Reports the screenshot outcome; both buttons only dismiss the popup.
	 */
	public void showScreenshotResult(boolean saved){
		final PopupWindow dialog = new PopupWindow();
		String content = (saved ? "命盘截图已生成,请查看相册!" : "命盘截图失败!\n(可能由于可用内存过低)"); 
		dialog.buildContent(MultiDetailActivity.this, content,
				null, "确定", null);
		dialog.setListener(new PopupWindow.ButtonListener() {
			@Override
			public void onPositiveClick(PopupWindow window, View e) {
				dialog.dismissSafely();
			}
			
			@Override
			public void onNegativeClick(PopupWindow window, View e) {
				dialog.dismissSafely();
			}
		});
		dialog.show(getFragmentManager(), "fragment_multi_shotcut_result");
	}
	
	/**
	 * Offers a horizontal or vertical merge of all items into one image. Each choice first closes
	 * the chooser, then saves on the click's thread and feeds the returned boolean to
	 * showScreenshotResult.
	 */
	public void showScreenshotDialog() {
		final PopupWindow dialog = new PopupWindow();
		
		View view = MultiDetailActivity.this.getLayoutInflater().inflate(R.layout.layout_shotcut, null);
		TextView horizontal = (TextView)view.findViewById(R.id.layout_shotcut_horizontal);
		TextView vertical = (TextView)view.findViewById(R.id.layout_shotcut_vertical);
		TextView cancel = (TextView)view.findViewById(R.id.layout_shotcut_cancel);
		// 水平拼接.
		horizontal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismissSafely();
				boolean ok = ScreenshotHelper.saveHorizontalMerge(getApplicationContext(), items);
				showScreenshotResult(ok);
			}
		});
		// 垂直拼接.
		vertical.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismissSafely();
				boolean ok = ScreenshotHelper.saveVerticalMerge(getApplicationContext(), items);
				showScreenshotResult(ok);
			}
		});
		// 取消.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismissSafely();
			}
		});
		
		dialog.setContent(view, true);
		dialog.show(getFragmentManager(), "fragment_multi_shotcut");
	}
}
