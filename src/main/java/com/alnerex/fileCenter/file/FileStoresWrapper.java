/*
 * Presents several FileStores as one. New files go to the store the subclass's getProperStore
 * picks, and existing items are routed to the store whose name matches the prefix of their
 * StoreUrl. Capacity and usage are sums over all stores. The init, save and countUsed methods run
 * on each store in list order.
 */
package com.alnerex.fileCenter.file;

import com.alnerex.fileCenter.ex.CapabilityNotEnoughException;
import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.model.impl.StoreUrl;

import java.io.File;
import java.util.List;

public abstract class FileStoresWrapper implements FileStore {

	private final List<FileStore> stores;

	public FileStoresWrapper(List<FileStore> stores) {
		this.stores = stores;
	}

	public abstract FileStore getProperStore();

	/**
	 * Linear search by exact name; an item whose store name matches no store throws
	 * FileIOException.
	 */
	protected FileStore getStore(StoreUrl item) {
		for (FileStore fs : stores) {
			if (fs.getName().equals(item.getStoreName()))
				return fs;
		}
		throw new FileIOException("no store for " + item);
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public File getDirectory() {
		// The group has no single directory of its own.
		return null;
	}

	public long getCapability() {
		long capability = 0;
		for (FileStore fs : stores)
			capability += fs.getCapability();
		return capability;
	}

	public long getUsed() {
		long used = 0;
		for (FileStore fs : stores)
			used += fs.getUsed();
		return used;
	}

	public boolean isAvailable() {
		// Available only while the subclass can currently pick a store.
		return getProperStore() != null;
	}

	public void increaseUsed(StoreUrl item, long byteSize) {
		getStore(item).increaseUsed(item, byteSize);
	}

	public boolean exists(StoreUrl item) {
		return getStore(item).exists(item);
	}

	public File createFile(com.alnerex.fileCenter.model.impl.File source) throws CapabilityNotEnoughException, FileIOException {
		FileStore fs = getProperStore();
		// A null pick means no store can take the file, which is reported as a lack of capacity.
		if (fs == null)
			throw new CapabilityNotEnoughException("no store has room for " + source.getName());
		return fs.createFile(source);
	}

	public StoreUrl getStoreUrl(File file) {
		for (FileStore fs : stores) {
			// Adding the separator stops /data/s1 from claiming /data/s10/x, and the first
			// matching store in the list wins.
			if (file.getAbsolutePath().startsWith(fs.getDirectory().getAbsolutePath() + File.separator))
				return fs.getStoreUrl(file);
		}
		throw new FileIOException("no store holds " + file);
	}

	public File getFile(StoreUrl item) {
		return getStore(item).getFile(item);
	}

	public boolean delete(StoreUrl item) {
		return getStore(item).delete(item);
	}

	public void init() throws Exception {
		// This stops at the first store whose init throws, and the stores after it are left
		// uninitialised.
		for (FileStore fs : stores)
			fs.init();
	}

	public void save() throws Exception {
		for (FileStore fs : stores)
			fs.save();
	}

	public void countUsed() throws Exception {
		for (FileStore fs : stores)
			fs.countUsed();
	}
}
