package com.ixdedor.util.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.Cacher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON array is parsed lazily on the first getList. purge drops the parsed list but keeps the
 * text, so the next call reparses it.
 */
public abstract class JsonList<E> implements Cacher {
	private static Logger logger = Logger.getLogger("JsonList");

	String json;
	List<E> list;

	protected JsonList() {
	}

	public JsonList(String json) {
		init(json);
	}

	public void init(String json) {
		this.json = json;
		//did not call makeList() because it is called lazily.
		list = null;
	}

	protected abstract E createElement(JSONObject obj) throws JSONException;

	protected abstract E createError(JSONException e);

	public void makeList() {
		JSONArray arr;
		try {
			arr = new JSONArray(json);
			list = new MyList<E>(arr.length());
			//no JSON errors
			for (int i = 0; i < arr.length(); i++) {
				// Every entry must be a JSON object. Any other entry throws a JSONException,
				// which is handled below.
				JSONObject jsonObject = arr.getJSONObject(i);
				list.add(createElement(jsonObject));
			}
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
			list = new MyList<E>(1);
			list.add(createError(e));
		}
	}

	public List<E> getList() {
		if (list == null) {
			makeList();
		}
		return list;
	}

	public int size() {
		return getList() == null ? 0 : list.size();
	}

	@Override
	public boolean purge() {
		boolean wasLoaded = !(list == null);
		list = null;
		return wasLoaded;
	}
}
