/*
 * Computes and shows a chart for one set of base data. launch checks the input, runs
 * APPRuntime.calc on a background thread and parses the JSON into a PaipanModel. It then starts
 * this activity with that model and a save flag in the extras. onCreate reads them back, and
 * setupViews stacks a header, MingPanView, YunPanView and ScriptResultView in one container, each
 * view given the same model. Cell taps write the selection into that shared model and redraw both
 * panels. On back, if the save flag is set and the base data is not yet cached, dialogs offer to
 * save under a name before finishing.
 */
package com.obrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrevel.util.BaziScriptConfig;
import com.obrevel.util.PaipanCache;
import com.obrevel.util.ScreenshotHelper;
import com.obrevel.util.StringUtils;
import com.obrevel.util.UiHelper;
import com.obrevel.model.PaipanModel;
import com.obrevel.model.PaipanModel.BaseData;
import com.obrevel.paipan.R;
import com.obrevel.push.PushHelper;
import com.obrevel.runtime.APPBZScript;
import com.obrevel.runtime.APPRuntime;
import com.obrevel.widget.MingPanView;
import com.obrevel.widget.MingpanHeader;
import com.obrevel.widget.PopupWindow;
import com.obrevel.widget.ScriptResultView;
import com.obrevel.widget.YunPanView;
import com.umeng.analytics.MobclickAgent;

public class PaipanDetailActivity extends Activity {
	/**
	 * Set from the "save" extra; while false, back navigation leaves without any save prompt.
	 */
	public boolean saveOnExit = false;

	/**
	 * The same instance is handed to the header, MingPanView and YunPanView, and the cell listener
	 * changes it in place before asking them to redraw.
	 */
	public PaipanModel paipanModel = null;

	/**
	 * Holds every panel and is the view captured by takeScreenshot, so the screenshot shows
	 * whatever has been added here.
	 */
	public LinearLayout container = null;

	public MingpanHeader baseInfoView = null;
	public MingPanView mingPanView = null;
	public YunPanView  yunPanView = null;
	public ScriptResultView resultView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_paipan_detail);

		Intent intent = getIntent();
		// The model arrives under "data" and the flag under "save", the keys that launch puts into
		// the bundle.
		paipanModel = (PaipanModel)intent.getExtras().get("data");
		saveOnExit = intent.getBooleanExtra("save", false);

		// A missing or invalid model closes the activity before any view is built, so setupViews
		// and PushHelper.start run only with a valid model.
		if (paipanModel == null || paipanModel.invalid()){
			finish();
			return;
		}

		setupViews();

		PushHelper.start(this);
	}

	protected void setupViews() {
		container = (LinearLayout) findViewById(R.id.paipan_detail_layout);

		/*命盘头部信息*/
		baseInfoView = new MingpanHeader();
		// The header is inflated before populate and its root is added only afterwards; the click
		// listener given to populate triggers takeScreenshot.
		baseInfoView.inflate(this);
		baseInfoView.populate(this, paipanModel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takeScreenshot();
			}
		});

		// Each panel gets its own LayoutParams with a 5dp margin on all four sides, converted to
		// pixels for this screen by UiHelper.dpToPx.
		LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		params_1.setMargins(UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f));
		container.addView(baseInfoView.root, params_1);


		LinearLayout.LayoutParams params_2 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		params_2.setMargins(UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f));
		mingPanView = new MingPanView(this);
		mingPanView.bindModel(this, paipanModel);
		container.addView(mingPanView, params_2);

		LinearLayout.LayoutParams params_3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params_3.setMargins(UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f));
		yunPanView = new YunPanView(this);
		yunPanView.setModel(this, paipanModel);
		container.addView(yunPanView, params_3);

		LinearLayout.LayoutParams params_4 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params_4.setMargins(UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f),
							UiHelper.dpToPx(this, 5.0f));
		// Added empty; the background analysis below later fills it or hides it.
		resultView = new ScriptResultView(this);
		container.addView(resultView, params_4);

		/*回调接口*/
		yunPanView.set_listener(new YunPanView.OnCellClickListener(){
			@Override
			public void onCellClick(int x, int y) {
				paipanModel._selected_x = x;
				paipanModel._selected_y = y;
				mingPanView.refresh();
				yunPanView.invalidate();
			}
		});

		/*计算脚本结果*/
		UiHelper.showLoading(this);
		// The script analysis runs off the UI thread, and its result is applied through
		// runOnUiThread because views may only be changed there. An empty result hides the panel
		// instead of leaving an empty card.
		new Thread(new Runnable(){
			@Override
			public void run() {
				final String analysis = APPBZScript.analyse(-1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UiHelper.dismissLoading();
						if (!StringUtils.isEmpty(analysis)){
							resultView.addResultsFromJson(analysis);
						}else{
							resultView.setVisibility(View.GONE);
						}
					}
				});
			}}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start and end calls are paired across resume and pause so the analytics agent times this
		// screen under the class name.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here slides in; finish plays the reverse, including the
		// early finish in onCreate.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onBackPressed() {
		// Normal back happens when there is no save flag or when PaipanCache already holds this
		// base data; only otherwise is the confirm dialog shown.
		if (!saveOnExit) {
			super.onBackPressed();
		} else {
			if (PaipanCache.getInstance().contains(paipanModel.basedata)){
				super.onBackPressed();
			} else {
				final PopupWindow confirmDialog = new PopupWindow();
				// The positive button swaps the confirm dialog for a name entry dialog; the
				// negative button finishes without saving.
				confirmDialog.buildContent(this, "在退出之前是否进行保存?", null, "保存", "不保存");
				confirmDialog.setListener(new PopupWindow.ButtonListener(){
					@Override
					public void onPositiveClick(PopupWindow dialog,
							View contentView) {
						confirmDialog.dismissSafely();
						final PopupWindow saveDialog = new PopupWindow();
						View view = getLayoutInflater()
								.inflate(R.layout.layout_save, null);
						final EditText nameEdit = (EditText) view.findViewById(R.id.layout_save_edit);
						saveDialog.setContent(view, true);
						view.findViewById(R.id.layout_save_button).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A blank or whitespace-only name is replaced by a fixed default.
								// The activity finishes only after the base data is written to
								// PaipanCache.
								String str = nameEdit.getText().toString().trim();
								if (StringUtils.isEmpty(str)) {
									str = "无名";
									paipanModel.basedata._name = str;
								}else {
									paipanModel.basedata._name = str;
								}
								PaipanCache.getInstance().save(paipanModel.basedata);
								saveDialog.dismissSafely();
								finish();
							}
						});
						saveDialog.show(getFragmentManager(),"fragment_storage_changename");
					}

					@Override
					public void onNegativeClick(PopupWindow dialog,
							View contentView) {
						confirmDialog.dismissSafely();
						finish();
					}
				});
				confirmDialog.show(getFragmentManager(),"fragment_storage_save");
			}
		}
	}

	public static void launch(final Activity activity, final BaseData baseData, final boolean save){
		// Returns silently on null or invalid input, or when checkUpdates returns true, and in
		// those cases no calculation starts.
		if (activity == null || baseData == null || baseData.invalid()){
			return;
		}

		if (BaziScriptConfig.getInstance().checkUpdates(activity)) {
			return;
		}

		UiHelper.showLoading(activity);

		final long start = System.currentTimeMillis();
		new Thread(new Runnable(){
			@Override
			public void run() {
				String message = "";
				String json = APPRuntime.calc(baseData._sex,
						baseData._year,
						baseData._month,
						baseData._day,
						baseData._hour,
						baseData._minute,
						baseData._second,
						baseData._is_use_timediff);
				// An empty result and an invalid parsed model set different messages. message
				// stays empty only when both succeed, so basedata, a copy made by the BaseData
				// constructor, is attached only to a valid model.
				if (StringUtils.isEmpty(json)){
					message = "数据错误 -1";
				}
				final PaipanModel model = PaipanModel.from_json_string(json);
				if (model == null || model.invalid()){
					message = "数据错误 -2";
				}
				if (StringUtils.isEmpty(message)) {
					model.basedata = new BaseData(baseData);
				}

				// show the loading indicator for at least one second
				long finish = System.currentTimeMillis();
				// For example, if the work took 300 ms then diff is 700 and the thread sleeps 700
				// ms; if it took 1200 ms then diff is -200 and there is no sleep.
				long diff = 1000 - (finish - start);
				if (diff > 0) {
					try {
						Thread.sleep(diff);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				final String finalMessage = message;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UiHelper.dismissLoading();
						// On error a toast shows the message. On success the model goes into the
						// bundle as a Serializable together with the save flag.
						if (!StringUtils.isEmpty(finalMessage)) {
							UiHelper.showToast(activity, finalMessage);
						} else{
							Intent intent = new Intent();
							intent.setClass(activity, PaipanDetailActivity.class);

							Bundle bundle = new Bundle();
							bundle.putSerializable("data", model);
							bundle.putBoolean("save", save);
							intent.putExtras(bundle);

							activity.startActivity(intent);
							// Set on the calling activity, because the override above only applies
							// to starts made from this activity.
							activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
						}
					}
				});
			}
		}).start();
	}

	public void showScreenshotResult(boolean result) {
		final PopupWindow dialog = new PopupWindow();
		// The text depends on result; both buttons only dismiss the dialog.
		dialog.buildContent(this, result ? "命盘截图已生成,请查看相册!" : "命盘截图失败!\n(可能由于可用内存过低)", null, "确定", null);
		dialog.setListener(new PopupWindow.ButtonListener(){
			@Override
			public void onPositiveClick(PopupWindow unused, View contentView) {
				dialog.dismissSafely();
			}

			@Override
			public void onNegativeClick(PopupWindow unused, View contentView) {
				dialog.dismissSafely();
			}
		});
		dialog.show(getFragmentManager(), "fragment_shotcut_result");
	}

	public void takeScreenshot() {
		// Runs on the caller's thread, the UI thread when called from the header click, and
		// captures the container with all its panels.
		boolean result = ScreenshotHelper.saveViewShot(getApplicationContext(), container);
		showScreenshotResult(result);
	}
}
