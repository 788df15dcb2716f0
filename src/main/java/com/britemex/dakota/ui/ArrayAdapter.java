package com.britemex.dakota.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable list adapter like android.widget.ArrayAdapter, for drop downs. Items are shown by
 * toString() in the given layout, whose root is a TextView. Filtering keeps the items whose text,
 * or one of its words, starts with the typed prefix (ignoring case), then lets a subclass add its
 * own entries through addAdditionalElements.
 */
public class ArrayAdapter<T> extends BaseAdapter implements Filterable {

	private final List<T> objects;
	private List<T> filtered;
	private final int resource;
	private final LayoutInflater inflater;
	private Filter filter;

	public ArrayAdapter(Context ctx, int resource, List<T> objects) {
		this.resource = resource;
		this.objects = objects;
		this.filtered = objects;
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Called after filtering with the typed prefix and the matching items. A subclass may change
	 * the list, for example to put an extra entry first.
	 */
	protected void addAdditionalElements(String prefixString, ArrayList<T> values) {
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public T getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView == null ? inflater.inflate(resource, parent, false) : convertView);
		text.setText(getItem(position).toString());
		return text;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PrefixFilter();
		}
		return filter;
	}

	private class PrefixFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			ArrayList<T> values = new ArrayList<T>();
			if (prefix == null || prefix.length() == 0) {
				values.addAll(objects);
			} else {
				String prefixString = prefix.toString().toLowerCase();
				for (T value : objects) {
					String text = value.toString().toLowerCase();
					if (text.startsWith(prefixString)) {
						values.add(value);
					} else {
						for (String word : text.split(" ")) {
							if (word.startsWith(prefixString)) {
								values.add(value);
								break;
							}
						}
					}
				}
				addAdditionalElements(prefix.toString(), values);
			}
			results.values = values;
			results.count = values.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filtered = (List<T>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
