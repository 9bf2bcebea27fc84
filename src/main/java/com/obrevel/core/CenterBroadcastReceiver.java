/*
 * Routes app-internal events through one process-wide receiver: post_broadcast sends a system
 * broadcast whose action is one of the CBR_ACTION_TYPE names, onReceive maps that action back to
 * its numeric id, and broadcast(int, Intent) calls every CenterBroadcastListener stored under that
 * id. initialize must run before add_listener, because regist_action is what creates the per-id
 * listener lists and registers the receiver with the context. release unregisters the receiver and
 * clears the lists. The singleton, the saved context and the listener table are shared state, and
 * list access is guarded by the instance monitor.
 */
package com.obrevel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obrevel.util.AppInfo;
import com.obrevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App内部集中式的全局BroadcastReceiver.
 * 采用系统的原生的BroadcastReceiver和内部的 CenterBroadcastListener来处理
 * APP内各模块之间的事件通知机制. <br>
 * 每一个Action需要在 枚举类型CBR_ACTION_TYPE里面登记
 */
public class CenterBroadcastReceiver extends BroadcastReceiver {

	/**
	 * CenterBroadcastReceiver 注册的 Action类型
	 */
	public enum CBR_ACTION_TYPE {
		/**
		 * Every range check compares a type against size(), so ids must stay contiguous from 1.
		 * With three entries, ids 1 to 3 pass and 4 is rejected. The name is the Intent action
		 * that is registered and matched.
		 */
		CBR_ACTION_EXIT(1, "com.obrevel.exit"), // exit application
		CBR_FEEDBACK_NOTIFICATION(2, "com.obrevel.on_feedback_notification"), //有新的反馈回复
		CBR_LOGIN_FAILED(3, "com.obrevel.login_failed");//登录失败
		

		private CBR_ACTION_TYPE(int id, String name) {
			this._id = id;
			this._name = name;
		}

		@Override
		public String toString() {
			return this._id + ":" + this._name;
		}

		public int get_id() {
			return _id;
		}

		public String get_name() {
			return _name;
		}

		public static int size() {
			return CBR_ACTION_TYPE.values().length;
		}

		/** BroadcastReceiver注册的类型ID */
		private int _id;

		/** BroadcastReceiver注册的类型名 */
		private String _name;
	}

	static public final String CBR_PREFIX_NAME = "com.obrevel.";

	/** Main Activity 被推送通知启动时的Action */
	static public final String APPLICATION_INTENT_MESSAGE = "com.obrevel.intent.message";

	/**
	 * 注册BroadcastReceiver的内部监听事件
	 */
	public interface CenterBroadcastListener {
		/**
		 * 接收CenterBroadcastReceiver广播消息
		 * 
		 * @param broadcast_type
		 *            CenterBroadcastReceiver广播过来的接收类型
		 * @param intent
		 *            接收广播传递的intent值
		 * @return 无.
		 */
		void center_broadcast_handler(int broadcast_type, Intent intent);
	}

	/**
	 * 获取CenterBroadcastReceiver实例
	 * 
	 * @return 返回CenterBroadcastReceiver实例
	 */
	public static CenterBroadcastReceiver instance() {
		// The unlocked check skips locking once the instance exists; the second check inside the
		// lock stops two threads from each creating one.
		if (CenterBroadcastReceiver._self != null)
			return CenterBroadcastReceiver._self;

		synchronized (CenterBroadcastReceiver.class) {
			if (CenterBroadcastReceiver._self == null)
				CenterBroadcastReceiver._self = new CenterBroadcastReceiver();
		}

		return CenterBroadcastReceiver._self;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		// Intents with no action are ignored; other actions go to broadcast(String, Intent), which
		// resolves them to an id.
		String action_name = intent.getAction();
		if (StringUtils.isEmpty(action_name) == false)
			broadcast(action_name, intent);
	}

	/**
	 * 初始化CenterBroadcastReceiver
	 * 
	 * @param context
	 *            Android 系统的Context.
	 * @return context为空返回-1, 否则注册广播后返回-2
	 */
	public int initialize(Context context) {
		// Returns -1 for a null context. Otherwise regist_action reports true for the non-null
		// context passed here, so the result is -2.
		if (context == null)
			return -1;

		if (this.regist_action(context))
			return -2;

		return 0;
	}

	/**
	 * 回收CenterBroadcastReceiver资源
	 * 
	 * @return 无.
	 */
	public void release() {
		// Unregistering uses the saved context, so clearing it afterwards makes a second release
		// skip unregisterReceiver.
		this.unregist_action();
		CenterBroadcastReceiver._context = null;
	}

	/**
	 * 注册所有CenterBroadcastReceiver广播的Action
	 * 
	 * @param context
	 *            Android 系统的Context.
	 * @return 如果成功返回true,否则返回false
	 */
	private boolean regist_action(Context context) {
		if (context == null)
			return false;

		synchronized (this) {
			CenterBroadcastReceiver._context = context;

			// 没有需要注册的CenterBroadcastReceiver广播动作
			if (CBR_ACTION_TYPE.size() <= 0)
				return true;

			// 创建一个IntentFilter用于注册广播
			IntentFilter filter = new IntentFilter();

			// 遍历所有的CenterBroadcastReceiver广播动作类型,将其初始化并且添加到IntentFilter
			for (CBR_ACTION_TYPE e : CBR_ACTION_TYPE.values()) {
				// Each call puts a new empty list under every id, so calling initialize again
				// discards listeners already added.
				ArrayList<CenterBroadcastListener> list = new ArrayList<CenterBroadcastListener>();
				this._listener_table.put(e.get_id(), list);
				filter.addAction(e.get_name());
			}

			// 注册CenterBroadcastReceiver广播动作
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(this, filter);
			return true;
		}
	}

	private void unregist_action() {
		synchronized (this) {

			if (CenterBroadcastReceiver._context != null)
				CenterBroadcastReceiver._context.unregisterReceiver(this);

			this._listener_table.clear();
		}
	}

	/**
	 * 注册CenterBroadcastListener事件监听
	 * 
	 * @param type
	 *            事件类型
	 * @param listener
	 *            CenterBroadcastListener监听
	 * @return 如果成功 返回true, 否则返回false
	 */
	public boolean add_listener(int type, CenterBroadcastListener listener) {
		// Rejects ids outside 1..size() and non-null listeners already stored under the same id. A
		// listener is kept at most once per id but may be added under several ids.
		if (type <= 0 || type > CBR_ACTION_TYPE.size())
			return false;

		if (this.find_listener(type, listener))
			return false;

		synchronized (this) {
			ArrayList<CenterBroadcastListener> list = this._listener_table
					.get(type);
			// The list is null until initialize has run, so adding before that returns false.
			if (list == null)
				return false;

			list.add(listener);
		}

		return true;
	}

	/**
	 * 查询CenterBroadcastListener事件监听是否存在
	 * 
	 * @param type
	 *            事件类型
	 * @param listener
	 *            查询的CenterBroadcastListener监听
	 * @return 如果存在 返回true, 否则返回false
	 */
	public boolean find_listener(int type, CenterBroadcastListener listener) {
		if (type <= 0 || type > CBR_ACTION_TYPE.size())
			return false;

		if (listener == null)
			return false;

		synchronized (this) {
			ArrayList<CenterBroadcastListener> list = this._listener_table
					.get(type);
			if (list == null || list.size() <= 0)
				return false;

			for (int i = 0; i < list.size(); ++i) {
				CenterBroadcastListener tmp = list.get(i);
				if (tmp == null)
					continue;

				// Matching uses equals, so two listener objects that compare equal count as one
				// registration.
				if (listener.equals(tmp))
					return true;
			}
		}

		return false;
	}

	/**
	 * 删除指定的CenterBroadcastListener事件监听
	 * 
	 * @param listener
	 *            删除的CenterBroadcastListener监听
	 * @return 始终返回false
	 */
	public boolean remove_listener(CenterBroadcastListener listener) {
		if (listener == null)
			return false;

		synchronized (this) {
			if (this._listener_table.isEmpty())
				return false;

			// Removes the first match from every id's list, so one call detaches a listener from
			// all ids it was added under. Every path returns false, so the result does not show
			// whether anything was removed.
			for (Map.Entry<Integer, ArrayList<CenterBroadcastListener>> map : this._listener_table
					.entrySet()) {
				ArrayList<CenterBroadcastListener> tmp_list = map.getValue();
				if (tmp_list == null || tmp_list.isEmpty())
					continue;

				for (int i = 0; i < tmp_list.size(); ++i) {
					CenterBroadcastListener tmp = tmp_list.get(i);
					if (tmp == null)
						continue;

					if (listener.equals(tmp)) {
						tmp_list.remove(i);
						break;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 采用集中广播Intent通知监听的CenterBroadcastListener
	 * 
	 * @param broadcast_type
	 *            事件类型
	 * @param intent
	 *            传递到CenterBroadcastListener的参数
	 * @return 如果成功, 返回true,否则返回false
	 */
	public boolean broadcast(int broadcast_type, Intent intent) {
		if (broadcast_type <= 0 || broadcast_type > CBR_ACTION_TYPE.size())
			return false;

		if (intent == null)
			return false;

		// Handlers run while the instance monitor is held and on the calling thread, which is the
		// main thread when the call comes through onReceive. Until a handler returns, other add,
		// find, remove and broadcast calls wait.
		synchronized (this) {
			if (this._listener_table == null)
				return false;

			// True only when at least one non-null listener was called; an id with no listeners
			// gives false.
			boolean result = false;
			ArrayList<CenterBroadcastListener> list = this._listener_table
					.get(broadcast_type);
			if (list != null && !list.isEmpty()) {
				for (int i = 0; i < list.size(); ++i) {
					CenterBroadcastListener listener = list.get(i);
					if (listener != null) {
						listener.center_broadcast_handler(broadcast_type,
								intent);
						result = true;
					}
				}
			}

			return result;
		}
	}

	/**
	 * 采用集中广播Intent通知监听的CenterBroadcastListener
	 * 
	 * @param action_name
	 *            事件的Action名
	 * @param intent
	 *            传递到CenterBroadcastListener的参数
	 * @return 如果成功, 返回true,否则返回false
	 */
	public boolean broadcast(String action_name, Intent intent) {
		if (StringUtils.isEmpty(action_name) || intent == null)
			return false;

		// An action that matches no registered name returns true without notifying anyone. The
		// exit action matches and resolves to id 1.
		for (CBR_ACTION_TYPE e : CBR_ACTION_TYPE.values()) {
			if (e.get_name().equals(action_name)) {
				return this.broadcast(e.get_id(), intent);
			}
		}

		return true;
	}

	/**
	 * 创建CenterBroadcastReceiver广播的Intent对象
	 * 
	 * @param broadcast_type
	 *            创建广播的ID
	 * @return 如果ID非法或者创建失败 返回null, 否则创建成功Intent数据
	 */
	public static Intent new_broadcast_intent(int broadcast_type) {
		// An id outside the range returns null, which makes post_broadcast return false.
		if (broadcast_type <= 0 || broadcast_type > CBR_ACTION_TYPE.size())
			return null;

		for (CBR_ACTION_TYPE e : CBR_ACTION_TYPE.values()) {
			if (e.get_id() == broadcast_type) {
				return new Intent(e.get_name());
			}
		}

		return null;
	}

	/**
	 * 采用集中式广播的方法发送一个Action
	 * 
	 * @param broadcast_type
	 *            广播Action的ID
	 * @return 如果成功 返回true, 否则返回false
	 */
	public static boolean post_broadcast(int broadcast_type) {
		Intent intent = CenterBroadcastReceiver.new_broadcast_intent(broadcast_type);
		if (intent == null)
			return false;

		// Returns false when AppInfo has no application context, and nothing is sent.
		Context context = AppInfo.getApplication();
		if( context == null)
			return false;

		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * 采用集中式广播的方法发送一个Action
	 * 
	 * @param broadcast_type
	 *            广播Action的ID
	 * @param flags
	 *            Intent的flags
	 * @return 如果成功 返回true, 否则返回false
	 */
	public static boolean post_broadcast(int broadcast_type, int flags) {
		Intent intent = CenterBroadcastReceiver.new_broadcast_intent(broadcast_type);
		if (intent == null)
			return false;

		Context context = AppInfo.getApplication();
		if( context == null)
			return false;

		// setFlags replaces the Intent's flags rather than adding to them.
		intent.setFlags(flags);
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * 采用集中式广播的方法发送一个Action
	 * 
	 * @param intent
	 *            用于发送的Intent
	 * @return 如果成功 返回true, 否则返回false
	 */
	public static boolean post_broadcast(Intent intent) {
		if (intent == null)
			return false;

		Context context = AppInfo.getApplication();
		if( context == null)
			return false;

		context.sendBroadcast(intent);
		return true;
	}

	private CenterBroadcastReceiver() {
		this._listener_table = new ConcurrentHashMap<Integer, ArrayList<CenterBroadcastListener>>();
	}

	public static CenterBroadcastReceiver _self = null;
	public static Context _context = null;

	public Map<Integer, ArrayList<CenterBroadcastListener>> _listener_table = null;
}
