/*
 * Fetches the remote locked.cfg.pak config and ends the process with System.exit(0) when its JSON
 * marks the app as locked. The atomic flag lets only one check run at a time. It is cleared on
 * every outcome except exit, including when the request cannot be started.
 */
package com.obrevel.util;

import android.content.Context;

import com.obrevel.model.LockedModel;
import com.obrevel.runtime.APPHttp;

import java.util.concurrent.atomic.AtomicBoolean;

public class LockChecker
{
	public static AtomicBoolean checking = new AtomicBoolean(false);
	
	public static void check(Context context)
	{
		if(checking.compareAndSet(false, true))
		{
			final APPHttp.APPHttpResultListener listener = new APPHttp.APPHttpResultListener()
			{
				@Override
				public void on_successed(APPHttp.APPHttpContext http_ctx)
				{
					boolean lock_required = isLocked(http_ctx.response_buffer);
					if(lock_required)
					{
						System.exit(0);
					}
					else
					{
						checking.set(false);
					}
				}
				
				@Override
				public void on_failed(APPHttp.APPHttpContext http_ctx)
				{
					checking.set(false);
				}
			};
			
			int rc = APPHttp.perform_config("locked.cfg.pak", listener);
			if(rc != 0)
			{
				checking.set(false);
			}
		}
	}
	
	/**
	 * Empty text, or JSON that does not parse into LockedModel, counts as not locked.
	 */
	public static boolean isLocked(String response)
	{
		if(StringUtils.isEmpty(response) == true)
		{
			return false;
		}
		
		LockedModel model = JsonUtil.fromJson(response, LockedModel.class);
		if(model == null)
		{
			return false;
		}
		
		return model.is_locked();
	}
}
