package com.ixdedor.util.data;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.ixdedor.util.Logger;

import java.util.List;

public abstract class DataSourceListAdapter<E> extends BaseAdapter {
	private static Logger logger = Logger.getLogger("DataSourceListAdapter");

	List<E> list;
	Handler handler = new Handler();

	Activity context;
	DataSource<E> data;

	public DataSourceListAdapter(Activity context, DataSource<E> data) {
		this.context = context;
		this.data = data;
		handler = new Handler();
	}

	public Activity getContext() {
		return context;
	}

	protected LayoutInflater getInflater() {
		return LayoutInflater.from(getContext());
	}

	/**
	 * Loads from the source on first use and keeps that list until notifySourceChanged clears it.
	 */
	private List<E> getList() {
		if (list == null) {
			list = data.getList();
		}
		return list;
	}

	/**
	 * The cache is cleared together with the notification, on the handler's thread, which is the
	 * thread that created the adapter, so the count never changes before the list is told.
	 */
	public void notifySourceChanged() {
		handler.post(new Runnable() {
			public void run() {
				list = null;
				notifyDataSetChanged();
			}
		});
	}

	public int getCount() {
		return getList().size();
	}

	public E getItem(int position) {
		return getList().get(position);
	}

	/**
	 * Ids are positions, so they change whenever items shift.
	 */
	public long getItemId(int position) {
		return position;
	}
}
