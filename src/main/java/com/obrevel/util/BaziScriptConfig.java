/*
 * Singleton script selection for bazi that mirrors every selection change into APPBZScript. The
 * saved selection loads from bazi.chosen in a given directory. sync resets APPBZScript and
 * re-enables each selected udid, dropping any that fail. setSelected changes the stored selection
 * only after APPBZScript accepts the change.
 */
package com.obrevel.util;

import com.obrevel.model.ScriptConfigModel;
import com.obrevel.runtime.APPBZScript;

public class BaziScriptConfig extends ScriptSelector
{
	public static BaziScriptConfig instance = null;
	
	static
	{
		instance = new BaziScriptConfig();
	}
	
	private BaziScriptConfig()
	{
		super();
	}
	
	public static BaziScriptConfig getInstance()
	{
		return instance;
	}
	
	public boolean loadChosen(String directory)
	{
		return load(directory,"bazi.chosen");
	}
	
	@Override
	public void sync(ScriptConfigModel model)
	{
		super.sync(model);
		
		//同步给本地脚本，启用失败的从选择中移除
		APPBZScript.reset();
		
		if(selectedUdids != null && selectedUdids.size() > 0)
		{
			for(int i = 0; i < selectedUdids.size(); i++)
			{
				// A return code of 0 means success. After a failed entry is removed, i-- stops the
				// next entry from being skipped. With [a,b,c] and b failing at i=1, c shifts to
				// index 1 and is checked on the next pass.
				int rc = APPBZScript.enable(selectedUdids.get(i));
				if(rc != 0)
				{
					selectedUdids.remove(i);
					//fix index
					i--;
				}
			}
		}
	}
	
	@Override
	public boolean setSelected(String udid, boolean selected, boolean needSave)
	{
		if(StringUtils.isEmpty(udid) == true)
		{
			return false;
		}
		
		boolean enabled = selected ? (APPBZScript.enable(udid) == 0) : (APPBZScript.disable(udid) == 0);
		if(enabled == true)
		{
			return super.setSelected(udid, selected, needSave);
		}
		
		return false;
	}
	
	public boolean toggle(String udid)
	{
		if(StringUtils.isEmpty(udid) == false)
		{
			int index = indexOfUdid(udid);
			if(index < 0)
			{
				//udid not selected
				return setSelected(udid, true, true);
			}
			else
			{
				//already be selected.
				return setSelected(udid, false, true);
			}
		}
		
		return false;
	}
}
