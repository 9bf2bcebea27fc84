/*
 * Shows the saved charts from PaipanCache as a newest-first list with a search box, a checkbox on
 * each row and a header holding delete and multi-view actions. reload is the one refresh path. It
 * reads the trimmed search text, asks PaipanCache.search for matches, copies them into dataList,
 * clears selectedItems and rebinds the adapter. It runs on every resume, on a real change of
 * search text and after a delete. selectedItems is keyed by index into dataList, so each reload
 * must clear it before those indices shift.
 */
package com.obrevel.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrevel.model.PaipanModel;
import com.obrevel.paipan.R;
import com.obrevel.util.PaipanCache;
import com.obrevel.util.StringUtils;
import com.obrevel.widget.ListViewEx;
import com.obrevel.widget.PopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class StorageFragment extends Fragment implements View.OnClickListener
{
	protected EditText searchEdit = null;
	protected ListViewEx listView = null;
	protected LinearLayout header = null;
	protected TextView multiButton = null;
	protected TextView spaceView = null;
	protected TextView deleteButton = null;
	/**
	 * Keys are dataList indices of checked rows, not list positions. Only presence matters,
	 * because the value is always true.
	 */
	protected HashMap<Integer,Boolean> selectedItems = new HashMap<Integer, Boolean>();
	/**
	 * The fragment's own copy of the current search result, in cache order with the oldest first.
	 * getView reverses this order for display.
	 */
	protected List<PaipanModel.BaseData> dataList = new ArrayList<PaipanModel.BaseData>();
	protected StorageAdapter adapter = new StorageAdapter();

	public StorageFragment()
	{
	}
	
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		// The view is inflated with no parent, so the supplied container plays no part in the
		// layout.
		RelativeLayout rl =(RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_storage, null);
		
		searchEdit = (EditText)rl.findViewById(R.id.storage_search_edit);
		
		header = (LinearLayout)rl.findViewById(R.id.storage_header);
		
		// The action buttons live inside the header and get their click listeners only when the
		// layout has one.
		if(header != null)
		{
			multiButton = (TextView)rl.findViewById(R.id.storage_multi_button);
			multiButton.setOnClickListener(this);
			
			spaceView = (TextView)rl.findViewById(R.id.storage_space_view);
			
			deleteButton = (TextView)rl.findViewById(R.id.storage_delete_button);
			deleteButton.setOnClickListener(this);
		}
		
		listView = (ListViewEx)rl.findViewById(R.id.storage_listview);
		listView.setAdapter(adapter);
		
		// Reloads only when the trimmed text really changes. For example, typing a trailing space
		// after "ab" still trims to "ab", so no search runs.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			private String previousText = null;
			
			@Override
			@SuppressWarnings("all")
			public void beforeTextChanged(CharSequence text, int start, int count, int after)
			{
				// Snapshot of the trimmed text before the edit, compared against the new text in
				// afterTextChanged.
				previousText = searchEdit.getText().toString().trim();
			}

			@Override
			@SuppressWarnings("all")
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
				
			}

			@Override
			@SuppressWarnings("all")
			public void afterTextChanged(Editable s)
			{
				String currentText = searchEdit.getText().toString().trim();
				
				boolean needSearch = false;
				// Reloads on empty to text, text to empty, and text to different text. Empty to
				// empty never triggers a reload.
				if(StringUtils.isEmpty(previousText))
				{
					if(!StringUtils.isEmpty(currentText))
					{
						needSearch = true;
					}
				}
				else
				{
					if(StringUtils.isEmpty(currentText))
					{
						needSearch = true;
					}
					else if(!previousText.equals(currentText))
					{
						needSearch = true;
					}
				}
				
				previousText = currentText;
				
				if(needSearch)
				{
					reload();
				}
			}
		});
		
		return rl;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        // Paired with onPageEnd in onPause, so the analytics page time covers the period the page
        // is visible.
        MobclickAgent.onPageStart(getClass().getName());
        
        // Refreshes on every resume, so entries saved or removed on other screens appear when
        // returning here.
        reload();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.storage_multi_button:
			openMultiDetail();
			break;

		case R.id.storage_delete_button:
			// The confirmation dialog appears only when at least one row is checked. Confirming
			// runs deleteSelected before dismissing the dialog.
			if(selectedItems.size() > 0)
			{
				final PopupWindow popup = new PopupWindow();
				popup.buildContent(getActivity(), "是否删除锁选信息?", null, "删除", "取消");
				popup.setListener(new PopupWindow.ButtonListener()
				{
					@Override
					public void onPositiveClick(PopupWindow window, View button)
					{
						deleteSelected();
						popup.dismissSafely();
					}
					
					@Override
					public void onNegativeClick(PopupWindow window, View button)
					{
						popup.dismissSafely();
					}
				});
				popup.show(getFragmentManager(), "fragment_storage_save");
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Collects the checked entries and opens the multi-chart screen only when two or more of them
	 * resolve. HashMap iteration does not follow the order rows were checked, so chosenList can
	 * come out in any order.
	 */
	public void openMultiDetail()
	{
		if(selectedItems.size() >= 2)
		{
			List<PaipanModel.BaseData> chosenList = new ArrayList<PaipanModel.BaseData>();
			
			Iterator<Entry<Integer,Boolean>> iter = selectedItems.entrySet().iterator();
			while(iter.hasNext())
			{
			    Map.Entry<Integer,Boolean> entry = iter.next();
			    Integer key = entry.getKey();

			    // The key is a dataList index, as stored by the checkbox handler, and not a row
			    // position.
			    PaipanModel.BaseData data = dataList.get(key);
			    if(data != null)
			    {
			    	chosenList.add(data);
			    }
			}
			
			if(chosenList.size() >= 2)
			{
				MultiDetailActivity.openDetail(getActivity(), chosenList);
			}
		}
	}
	
	/**
	 * Maps checked indices to entries and removes the matching entries from the persisted cache by
	 * name, sex and date-time. It then reloads, which also clears the selection that the removal
	 * has made stale.
	 */
	public void deleteSelected()
	{
		if(selectedItems.size() > 0 && dataList != null && !dataList.isEmpty())
		{
			List<PaipanModel.BaseData> deleteList = new ArrayList<PaipanModel.BaseData>();
			
			Iterator<Entry<Integer,Boolean>> iter = selectedItems.entrySet().iterator();
			while(iter.hasNext())
			{
			    Map.Entry<Integer,Boolean> entry = iter.next();
			    Integer key = entry.getKey();

			    PaipanModel.BaseData data = dataList.get(key);
			    if(data != null)
			    {
			    	deleteList.add(data);
			    }
			}
			
			PaipanCache.getInstance().deleteAll(deleteList);
			
			reload();
		}
	}
	
	/**
	 * Hides the whole header first, because reload always empties the selection. The result is
	 * copied with addAll, so clearing dataList never touches the cache's own list, which search
	 * returns as-is for an empty keyword.
	 */
	public void reload()
	{
		multiButton.setVisibility(View.GONE);
		spaceView.setVisibility(View.GONE);
		header.setVisibility(View.GONE);
		
		String keyword = searchEdit.getText().toString().trim();
		
		List<PaipanModel.BaseData> cachedList = PaipanCache.getInstance().search(keyword);
		
		dataList.clear();
		selectedItems.clear();
		if(cachedList != null && !cachedList.isEmpty())
		{
			dataList.addAll(cachedList);
		}
		
		// Detaching and reattaching the adapter makes the ListView drop its recycled rows and
		// rebuild every row. This stops checkbox images from the old selection from lingering.
		listView.setAdapter(null);
		adapter.notifyDataSetInvalidated();
		listView.setAdapter(adapter);
	}
	
	/**
	 * View holder for one row, stored as the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	protected static class ItemHolder
	{
		public RelativeLayout rootView;
		public ImageView checkBox;
		public ImageView picture;
		public TextView titleView;
		public TextView bodyView;
		public TextView timeDiffView;
		
		public ItemHolder()
		{
		}
		
		public View inflate(LayoutInflater inflater)
		{
			rootView = (RelativeLayout)inflater.inflate(R.layout.item_storage,null);
			checkBox = (ImageView)rootView.findViewById(R.id.item_storage_checkbox);
			picture = (ImageView)rootView.findViewById(R.id.item_storage_pic);
			titleView = (TextView)rootView.findViewById(R.id.item_storage_title);
			bodyView = (TextView)rootView.findViewById(R.id.item_storage_body);
			timeDiffView = (TextView)rootView.findViewById(R.id.item_storage_timediff);
			return rootView;
		}
		
		/*
		sex
		0 -- female
		1 -- male
		*/
		public void bind(String title, int sex, String date, String time, boolean isUseTimeDiff)
		{
			titleView.setText(title);
			
			// Only 0 gets the female label and image. Any other value, not just 1, is shown as
			// male.
			if(sex == 0)
			{
				bodyView.setText("女: " + date + " " + time);
				picture.setImageResource(R.mipmap.woman);
			}
			else
			{
				bodyView.setText("男: " + date + " " + time);
				picture.setImageResource(R.mipmap.man);
			}
			
			// Clearing the text as well as hiding the view keeps a recycled row from carrying the
			// note over.
			if(isUseTimeDiff == false)
			{
				timeDiffView.setVisibility(View.GONE);
				timeDiffView.setText("");
			}
			else
			{
				timeDiffView.setVisibility(View.VISIBLE);
				timeDiffView.setText("(计算真太阳时时差)");
			}
		}
	}
	
	public class StorageAdapter extends BaseAdapter
	{
		public StorageAdapter()
		{
			super();
		}
		
		@Override
		public int getCount()
		{
			return (dataList == null) ? 0 : dataList.size();
		}

		/**
		 * Rows attach their own click listeners in getView, so these lookups are not relied on for
		 * clicks.
		 */
		@Override
		public Object getItem(int index)
		{
			return null;
		}

		@Override
		public long getItemId(int id)
		{
			return 0;
		}
		
		/**
		 * Binds rows in reverse order. With 5 entries, position 0 maps to index 4.
		 * PaipanCache.save appends entries and moves a re-saved entry to the end, so the latest
		 * saved entry shows first.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemHolder holder = null;
			
			if(convertView == null)
			{
				holder = new ItemHolder();
				convertView = holder.inflate(getActivity().getLayoutInflater());
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemHolder)convertView.getTag();
			}
			
			//逆順顯示
			final int index = dataList.size() - position - 1;
			
			// The listener captures this row's index and is replaced every time the row is
			// rebound, so a recycled view always opens its current entry.
			holder.rootView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				@SuppressWarnings("all")
				public void onClick(View v)
				{
					PaipanModel.BaseData data = dataList.get(index);
					PaipanDetailActivity.launch(getActivity(), data, false);
				}
			});
			
			// The checkbox image is reset from selectedItems on every bind, since a recycled view
			// may still show another row's state.
			if(selectedItems.get(index) == null)
			{
				holder.checkBox.setImageResource(R.mipmap.checkbox1_normal);
			}
			else
			{
				holder.checkBox.setImageResource(R.mipmap.checkbox1_selected);
			}
			
			holder.checkBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				@SuppressWarnings("all")
				public void onClick(View v)
				{
					ImageView imageView = (ImageView)v;
					
					if(selectedItems.get(index) != null)
					{
						selectedItems.remove(Integer.valueOf(index));
						imageView.setImageResource(R.mipmap.checkbox1_normal);
					}
					else
					{
						selectedItems.put(index, true);
						imageView.setImageResource(R.mipmap.checkbox1_selected);
					}
					
					// With one checked row, the header shows only delete. A second checked row
					// also reveals the multi button and its spacer. Unchecking down to zero hides
					// all three.
					if(selectedItems.size() > 0)
					{
						if(header.getVisibility() != View.VISIBLE)
						{
							header.setVisibility(View.VISIBLE);
						}
						
						if(selectedItems.size() > 1)
						{
							multiButton.setVisibility(View.VISIBLE);
							spaceView.setVisibility(View.VISIBLE);
						}
						else
						{
							multiButton.setVisibility(View.GONE);
							spaceView.setVisibility(View.GONE);
						}
					}
					else
					{
						if(header.getVisibility() != View.GONE)
						{
  						    multiButton.setVisibility(View.GONE);
							spaceView.setVisibility(View.GONE);
							header.setVisibility(View.GONE);
						}
					}
				}
			});
			
			PaipanModel.BaseData data = dataList.get(index);
			if(data != null)
			{
				//0 -- female
				//1 -- male
				if(data._sex == 1)
				{
					holder.bind(data._name, data._sex, data.get_date(), data.get_time(), data._is_use_timediff);
				}
				else
				{
					holder.bind(data._name, data._sex, data.get_date(), data.get_time(), data._is_use_timediff);
				}
			}
			
			return convertView;
		}
	}
	
}
