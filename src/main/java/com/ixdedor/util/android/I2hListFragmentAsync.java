/*
 * Swaps the synchronous createList step for loadListAsync: loadList shows progress, runs initData,
 * posts initUI through h, then calls loadListAsync to supply the data.
 */
package com.ixdedor.util.android;

import com.ixdedor.util.Logger;

import java.util.List;

public abstract class I2hListFragmentAsync<E> extends I2hListFragment<E> {
	private static Logger logger = Logger.getLogger(I2hListFragmentAsync.class.getSimpleName());

	@Override
	protected List<E> createList() throws Exception {
		// Never reached, because the overridden loadList doesn't call createList.
		throw new Exception("this should never be called for async list fragments!!");
	}

	@Override
	protected void loadList() throws Exception {
		showProgressIfImplemented(true);

		initData();
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					initUI();
				} catch (Exception e) {
					showError(e);
				}
			}
		});

		loadListAsync();
	}

	protected
	abstract void loadListAsync() throws Exception;
}
