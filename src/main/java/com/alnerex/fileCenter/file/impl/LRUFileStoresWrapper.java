/*
 * Hands out file stores in rotating order. An access-ordered LinkedHashMap keyed by store name
 * moves every store it reads to the back, so each call starts from the least recently checked
 * store.
 */
package com.alnerex.fileCenter.file.impl;

import com.alnerex.fileCenter.file.FileStore;
import com.alnerex.fileCenter.file.FileStoresWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LRUFileStoresWrapper extends FileStoresWrapper {

	private LinkedHashMap<String, FileStore> stores;

	public LRUFileStoresWrapper(List<FileStore> stores) {
		super(stores);
		// Access order is on: for A,B,C with A available, get(A) leaves B,C,A, so the next call
		// tries B first. Stores that share a name collapse to the last one.
		this.stores = new LinkedHashMap<String, FileStore>(stores.size(), 0.75f, true);
		for (FileStore fs : stores) {
			this.stores.put(fs.getName(), fs);
		}
	}

	@Override
	public synchronized FileStore getProperStore() {
		// iterate over a copy: get() reorders the access-ordered map
		for (String key : new ArrayList<String>(this.stores.keySet())) {
			FileStore fs = this.stores.get(key);
			if (fs.isAvailable())
				return fs;
		}
		// No store is available.
		return null;
	}

}
