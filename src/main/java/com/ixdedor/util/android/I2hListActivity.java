/*
 * Shows a list whose items are built off the UI thread. onCreate sets the layout and finds the
 * ListView, then a new thread calls createList and posts back to the UI thread to attach an
 * Adapter and a click handler. Each row is filled by setupListItem, and each click passes the
 * tapped element to onClick.
 */
package com.ixdedor.util.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdedor.util.Logger;

import java.util.List;

public abstract class I2hListActivity<E> extends I2hActivity {
	private static Logger logger = Logger.getLogger("I2hListActivity");
	
	private ListView listView;
	protected ListView getListView(){
		return listView;
	}
	
	private List<E> list;
	public List<E> getList(){
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());
				
		listView = (ListView) findViewById(getListID());
		
		new Thread(new Runnable(){
			public void run(){
				try{
					list = createList();
					
					runOnUiThread(new Runnable(){
						public void run(){	
							listView.setAdapter(new Adapter(list));
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									onClick(list.get(position));
								}
							});
						}
					});
				}catch(Exception x){
					// If createList throws, the error is only logged and no adapter is set, so the
					// list stays empty.
					logger.error(x.getMessage(), x);
				}
			}
		}).start();
		
	}
	
	/**
	 * itemPos is an adapter position; subtracting the first visible position gives the child
	 * index, for example item 12 with 10 first visible is child 2. Rows off screen give null and
	 * are only logged.
	 */
	public void setBitmap(int itemPos, int imageViewID, Bitmap image){
		View view = listView.getChildAt(itemPos - listView.getFirstVisiblePosition());  
		if(view != null) {
			if(logger.isDebug()){
				logger.debug("placing image: " + itemPos);
			}
			ImageView sidepanelImage = (ImageView)view.findViewById(imageViewID);
			sidepanelImage.setImageBitmap(image);
			sidepanelImage.setVisibility(View.VISIBLE);
		}else {
			if(logger.isDebug()){
				logger.debug("couldn't find item at this position: " + itemPos + " firstVisible: " + listView.getFirstVisiblePosition());
			}
		}
	}
	
	protected abstract List<E> createList() throws Exception;
	protected abstract void setupListItem(View view, E e);
	protected abstract void onClick(E e);
	protected abstract int getLayoutID();
	protected abstract int getListID();
	protected abstract int getListItemLayoutID();
	
	class Adapter extends ArrayAdapter<E> {
		Adapter(List<E> timers) {
			// Resource 0 is never used, because getView inflates each row itself.
			super(getCtx(), 0, timers);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are kept and only refilled by setupListItem; new rows are inflated
			// without a parent.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(getListItemLayoutID(), null);
			}
			
			E e = getItem(position);
			setupListItem(convertView, e);
			
			return convertView;
		}
	}
	
}
