/*
 * Hosts the app's three-tab main screen. It reads a tab number from the launch intent (a plain
 * extra, a VIEW link's "tid" query parameter, or a message bundle) and maps it to a tab view id.
 * switchTab then shows the matching fragment in one container, creating each fragment once and
 * afterwards only hiding or showing it. onNewIntent repeats the lookup but switches only when a
 * tab is actually requested. The activity registers with CenterBroadcastReceiver for exit and
 * feedback actions and unregisters in onDestroy.
 */
package com.obrevel.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevel.analytics.AnalyticsHelper;
import com.obrevel.push.PushHelper;
import com.obrevel.util.AppInfo;
import com.obrevel.util.BaziScriptConfig;
import com.obrevel.util.StringUtils;
import com.obrevel.util.UpdateHelper;
import com.obrevel.core.CenterBroadcastReceiver;
import com.obrevel.paipan.R;
import com.obrevel.runtime.APPBZScript;
import com.obrevel.runtime.APPHttp;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends FragmentActivity implements View.OnClickListener, CenterBroadcastReceiver.CenterBroadcastListener {
	/**
	 * Set to this activity in onCreate, before the layout is inflated.
	 */
	public static MainActivity instance = null;
	/**
	 * Epoch-millisecond deadline for a second back press; the initial 0 makes the first press
	 * always show the toast.
	 */
	protected long lastBackPressTime = 0;
	protected FragmentManager fragmentManager = null;
	protected FrameLayout contentContainer = null; 
	protected TextView tabText1 = null;
	protected TextView tabText2 = null;
	protected TextView tabText3 = null;
	/**
	 * Fragment now visible; switchTab compares against it to skip redundant switches and to know
	 * what to hide.
	 */
	protected Fragment currentFragment = null;
	/**
	 * Created on first use in switchTab and then reused, so each tab keeps its fragment across
	 * switches.
	 */
	protected PaipanFragment paipanFragment = null;
	protected StorageFragment storageFragment = null;
	protected AboutFragment aboutFragment = null; 
	
	/**
	 * Does not call super, so no view or fragment state goes into the bundle and a recreated
	 * activity builds its tabs from scratch.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不保存状态.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, which the switch below turns into the first tab.
		int tid = intent.getIntExtra("tid", 0);
		
		CenterBroadcastReceiver.instance().initialize(getApplicationContext());
		CenterBroadcastReceiver.instance().add_listener(CenterBroadcastReceiver.CBR_ACTION_TYPE.CBR_ACTION_EXIT.get_id(), this);
		CenterBroadcastReceiver.instance().add_listener(CenterBroadcastReceiver.CBR_ACTION_TYPE.CBR_FEEDBACK_NOTIFICATION.get_id(), this);
		
		String action = intent.getAction(); 
		// A link or message intent overrides the extra; an unparseable link value gives 0, and the
		// message action reads "tid" only for types "reply" or "normal".
		if(!StringUtils.isEmpty(action)){
			if(action.equals(Intent.ACTION_VIEW)){
				Uri uri = intent.getData();
				if(uri != null){
					// 从链接参数tid中取得要显示的tab.
					String arg = uri.getQueryParameter("tid");
					if(!StringUtils.isEmpty(arg)){
						tid = StringUtils.toInt(arg, 0);
					} 
				}
			}else if(action.equals(CenterBroadcastReceiver.APPLICATION_INTENT_MESSAGE)){
				Bundle bundle = intent.getExtras();
				if(null != bundle){
					String type = bundle.getString("type", "");
					if(!StringUtils.isEmpty(type)){
						if(type.equals("reply") || type.equals("normal")){
							tid = bundle.getInt("tid", 0);
						}
					}
				}
			}
		}

		// 默认显示命盘tab
		switch (tid) {
		case 1:
			tid = R.id.base_layout_tabbar_1;
			break;
		case 2:
			tid = R.id.base_layout_tabbar_2;
			break;	
		case 3:
			tid = R.id.base_layout_tabbar_3;
			break;	
		case R.id.base_layout_tabbar_1:
			break;
		case R.id.base_layout_tabbar_2:
			break;	
		case R.id.base_layout_tabbar_3:
			break;																		
		default:
			tid = R.id.base_layout_tabbar_1;
			break;
		}
		
		instance = this;
		
		// 设置主activity layout文件.
		setContentView(R.layout.layout_base);
		// 内容帧布局容器.
		contentContainer = (FrameLayout)findViewById(R.id.base_layout_container);
		// 设置事件处理.
		findViewById(R.id.base_layout_tabbar_1).setOnClickListener(this);
		findViewById(R.id.base_layout_tabbar_2).setOnClickListener(this);
		findViewById(R.id.base_layout_tabbar_3).setOnClickListener(this);
		// tab颜色文字.
		tabText1 = (TextView)findViewById(R.id.tabbar_text_1);
		tabText2 = (TextView)findViewById(R.id.tabbar_text_2);
		tabText3 = (TextView)findViewById(R.id.tabbar_text_3);
		// 初始化fragment管理者.
		fragmentManager = MainActivity.this.getFragmentManager();
		// 先初始化一个fragment.
		switchTab(tid);
		
		// These run after the first tab is shown; APPBZScript is initialised with the bazi
		// directory before BaziScriptConfig loads its chosen entry from that same directory.
		PushHelper.enable(MainActivity.this);
		AnalyticsHelper.init(MainActivity.this);	// 友盟统计初始化.
		PushHelper.getRegistrationId(MainActivity.this);
		
		// 提前初始化起始数据.
		APPHttp.initialize(AppInfo.getDownloadDir(), AppInfo.getCacheDir(), AppInfo.getCrashDir());
		UpdateHelper.checkUpdate(MainActivity.this);
		APPBZScript.initialize(AppInfo.getBaziDir());
		BaziScriptConfig.getInstance().loadChosen(AppInfo.getBaziDir());
		PushHelper.start(MainActivity.this);
	}

	@Override
	protected void onDestroy() {
		// Stops the shared receiver from calling back into a destroyed activity.
		CenterBroadcastReceiver.instance().remove_listener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume for session tracking.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 0 means no tab was requested, so an intent without a usable tid leaves the current tab
		// alone.
		int tid = 0;
		String action = intent.getAction();
		if(!StringUtils.isEmpty(action)){
			if(action.equals(Intent.ACTION_VIEW)){
				Uri uri = intent.getData();
				if(uri != null){
					// 从链接参数tid中取得要显示的tab.
					String arg = uri.getQueryParameter("tid");
					if(!StringUtils.isEmpty(arg)){
						// Unlike onCreate, an unparseable link value here defaults to 1, the first
						// tab.
						tid = StringUtils.toInt(arg, 1);
					} 
				}
			}else if(action.equals(CenterBroadcastReceiver.APPLICATION_INTENT_MESSAGE)){
				Bundle bundle = intent.getExtras();
				if(null != bundle){
					String type = bundle.getString("type", "");
					if(!StringUtils.isEmpty(type)){
						if(type.equals("reply") || type.equals("normal")){
							tid = bundle.getInt("tid", 0);
						}
					}
				}
			}
		}
		
		// Only 1–3 are mapped; any other non-zero value goes to switchTab unchanged, which ignores
		// ids that are not tab ids.
		switch (tid) {
		case 0:
			tid = 0;
			break;
		case 1:
			tid = R.id.base_layout_tabbar_1;
			break;
		case 2:
			tid = R.id.base_layout_tabbar_2;
			break;	
		case 3:
			tid = R.id.base_layout_tabbar_3;
			break;										
		default:
			break;
		}
		
		if(tid != 0){
			if(tid == R.id.base_layout_tabbar_3 && this.currentFragment == this.aboutFragment){
				// 已在关于页时不重新切换.
			}else{
				switchTab(tid);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Shows the fragment for a tab view id and highlights that tab's label; any other id changes
	 * nothing. Fragments are added to the container once and then only hidden or shown, so their
	 * views survive switching.
	 */
	public void switchTab(int id) {
		Fragment newFragment = null;
		
		switch (id) {
		case R.id.base_layout_tabbar_1:
			if(this.paipanFragment == null){
				this.paipanFragment = new PaipanFragment();
			}
			newFragment = this.paipanFragment;
			// The selected tab's label gets 0xFFFF6767 and the other two get 0xFFC7C7C7; each case
			// sets all three.
			tabText1.setTextColor(0xFFFF6767);
			tabText2.setTextColor(0xFFC7C7C7);
			tabText3.setTextColor(0xFFC7C7C7);
			break;
		case R.id.base_layout_tabbar_2:
			if(this.storageFragment == null){
				this.storageFragment = new StorageFragment();
			}else{
				// Only the storage tab is reloaded when selected again, including when it is
				// already visible.
				this.storageFragment.reload();
			}
			newFragment = this.storageFragment;
			tabText1.setTextColor(0xFFC7C7C7);
			tabText2.setTextColor(0xFFFF6767);
			tabText3.setTextColor(0xFFC7C7C7);
			break;
		case R.id.base_layout_tabbar_3:
			if(this.aboutFragment == null){
				this.aboutFragment = new AboutFragment();
			}
			newFragment = this.aboutFragment;
			tabText1.setTextColor(0xFFC7C7C7);
			tabText2.setTextColor(0xFFC7C7C7);
			tabText3.setTextColor(0xFFFF6767);
			break;												
		default:
			break;
		}
		
		if(newFragment != null){
			FragmentTransaction t = fragmentManager.beginTransaction();
			if(this.currentFragment != null){
				// Same fragment as before: the empty transaction is committed and the method
				// returns without touching visibility.
				if(this.currentFragment == newFragment){
					t.commitAllowingStateLoss();
					return;
				}else{
					if(!this.currentFragment.isHidden()){
						// Hide the old fragment, add the new one if it is not yet in the
						// container, show it if hidden, all in one commit. Example: tab 1 to tab 2
						// the first time hides paipanFragment and adds storageFragment; going back
						// only hides storage and shows paipan.
						t.hide(this.currentFragment);
					}
				}
			}
			
			if(!newFragment.isAdded()){
				t.add(R.id.base_layout_container, newFragment);
			}
			
			if(newFragment.isHidden()){
				t.show(newFragment);
			}
			
			// Allowing state loss lets the switch proceed even after the activity's state has been
			// saved, when a plain commit would throw.
			t.commitAllowingStateLoss();
			
			this.currentFragment = newFragment;
		}
	}

	@Override
	public void onClick(View v) {
		switchTab(v.getId());
	}
	
	@Override
	public void onBackPressed() {
		// A press after the deadline (or the first press) arms a 1500 ms window and shows the
		// toast; a press inside it records the exit and leaves. Example: presses at 0 s and 1.0 s
		// exit; at 0 s and 2.0 s the toast shows twice.
		if(lastBackPressTime < System.currentTimeMillis()){
			lastBackPressTime = System.currentTimeMillis() + 1500;
			Toast.makeText(getApplicationContext(), "再按一次退出!", Toast.LENGTH_SHORT).show();
		} else {
			AnalyticsHelper.onAppExit(MainActivity.this);
			super.onBackPressed();
		}
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	boolean handled = false;
    	
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Hides the keyboard when an EditText has focus and the touch begins outside it.
            if (shouldHideKeyboard(v, ev)) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            handled = super.dispatchTouchEvent(ev);
        }else{
	    	if (getWindow().superDispatchTouchEvent(ev)) {
	    		handled = true;
	        }else{
	        	handled = onTouchEvent(ev);
	        }
        } 

        return handled;
    }

    /**
     * Returns true only when v is an EditText and the touch point lies strictly outside its window
     * rectangle, so edge pixels count as outside. Example: an EditText at left 100, top 200, sized
     * 300×80 covers x in (100, 400) and y in (200, 280); a touch at (50, 250) returns true.
     */
    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                top = l[1],
                bottom = top + v.getHeight(),
                right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // click EditText's event
                return false;
            } else {
                return true;
            }
        }
        // if v not EditText
        return false;
    }

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here slides in from the right.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void center_broadcast_handler(int action, Intent intent) {
		// Exit finishes the activity and then ends the whole process, not just this screen.
		if(action == CenterBroadcastReceiver.CBR_ACTION_TYPE.CBR_ACTION_EXIT.get_id()){
        	this.finish();
        	System.exit(0);
        }else if(action == CenterBroadcastReceiver.CBR_ACTION_TYPE.CBR_FEEDBACK_NOTIFICATION.get_id()){
        	// 反馈通知暂不处理.
        }
	}	
}
