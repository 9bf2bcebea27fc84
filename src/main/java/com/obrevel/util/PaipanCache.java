/*
 * Persistent store of saved charts, kept as one list serialized to paipan.data under AppInfo's
 * data directory. getList loads the file once, falling back to an empty list, and every later call
 * shares that same list. save and deleteAll change that list and then rewrite the whole file.
 * Entries are identified by name, sex and get_date_time together, which is how save replaces
 * duplicates, contains tests membership and deleteAll finds what to remove.
 */
package com.obrevel.util;

import com.obrevel.model.PaipanModel.BaseData;

import java.util.ArrayList;
import java.util.List;

public class PaipanCache
{
	public static int maxSize = 100;
	public static PaipanCache instance = new PaipanCache();
	
	public final String dataPath = AppInfo.getDataDir() + "/paipan.data";
	
	public List<BaseData> cachedList = null;

	public List<BaseData> dataList = null;
	
	public static PaipanCache getInstance()
	{
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public List<BaseData> getList()
	{
		if(dataList != null)
		{
			return dataList;
		}
		
		// The unsynchronized check skips the lock once the list is loaded. The second check inside
		// the lock stops two threads from both reading the file.
		synchronized(instance)
		{
			if(dataList == null)
			{
				dataList = (List<BaseData>)FileUtils.readObject(dataPath);
				if(dataList == null)
				{
					dataList = new ArrayList<BaseData>();
				}
			}
		}
		
		return dataList;
	}
	
	public boolean save(BaseData data)
	{
		boolean rc = false;
		
		if(data != null)
		{
			if(data.invalid() == false)
			{
				List<BaseData> list = getList();
				if(list != null)
				{
					for(int i = 0; i < list.size(); i++)
					{
						String savedName = list.get(i)._name;
						
						int savedSex = list.get(i)._sex;
						String savedDateTime = list.get(i).get_date_time();
						
						if(savedSex == data._sex && savedName.equals(data._name) && savedDateTime.equals(data.get_date_time()))
						{
							// A matching entry is removed so the re-saved entry moves to the end
							// of the list. At most one match is removed.
							list.remove(i);
							break;
						}
					}
					
					list.add(data);
					
					// The in-memory list has already changed even when this write fails and false
					// is returned.
					if(FileUtils.writeObject(dataPath, list, false))
					{
						rc = true;
					}
				}
			}
		}
		
		return rc;
	}
	
	public boolean contains(BaseData data)
	{
		boolean rc = false;

		if(data != null)
		{
			if(data.invalid() == false)
			{
				List<BaseData> list = getList();
				if(list != null)
				{
					for(int i = 0; i < list.size(); i++)
					{
						String savedName = list.get(i)._name;
						
						int savedSex = list.get(i)._sex;
						String savedDateTime = list.get(i).get_date_time();
						
						if(savedSex == data._sex && savedName.equals(data._name) && savedDateTime.equals(data.get_date_time()))
						{
							rc = true;
							break;
						}
					}
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * A null or empty keyword returns the shared list itself, not a copy. Otherwise a name matches
	 * when it is at least as long as the keyword and contains every keyword character somewhere,
	 * in any order and ignoring repeats. The name "abcd" matches "ca" and "dd", but never "abcde".
	 */
	public List<BaseData> search(String name)
	{
		List<BaseData> filterList = null;
		List<BaseData> searchList = getList();
		
		if(searchList == null)
		{
			filterList = null;
		}
		else if(name == null || name.equals(""))
		{
			filterList = searchList;
		}
		else
		{
			List<BaseData> list = new ArrayList<BaseData>();
			for (int i = 0; i < searchList.size(); i++)
			{
				String originalName = searchList.get(i)._name;
				if (originalName.length() >= name.length())
				{
					for (int j = 0; j < name.length(); j++)
					{
						// 原名称须包含搜索词的每个字符
						if (!originalName.contains("" + name.charAt(j)))
						{
							originalName = null;
							break;
						}
					}
					if (originalName != null)
					{
						list.add(searchList.get(i));
					}
				}
			}
			
			filterList = list;
		}
		
		return filterList;
	}
	
	public boolean deleteAll(List<BaseData> deleteList)
	{
		boolean rc = false;
		
		if(deleteList != null)
		{
			if(deleteList.isEmpty() == false)
			{
				List<BaseData> list = getList();
				if(list != null)
				{
					for(int index = 0; index < deleteList.size(); index++)
					{
						BaseData data = deleteList.get(index);
						
						for(int i = 0; i < list.size(); i++)
						{
							String savedName = list.get(i)._name;
							
							int savedSex = list.get(i)._sex;
							String savedDateTime = list.get(i).get_date_time();
							
							// Each entry to delete removes only its first match. The file is
							// rewritten once, after all removals.
							if(savedSex == data._sex && savedName.equals(data._name) && savedDateTime.equals(data.get_date_time()))
							{
								list.remove(i);
								break;
							}
						}
					}
					
					if(FileUtils.writeObject(dataPath, list, false))
					{
						rc = true;
					}
				}
			}
		}
		
		return rc;
	}
}
