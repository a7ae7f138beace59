/*
 * Keeps files as flat entries in one directory, each named by a random UUID without dashes, and
 * counts the bytes used in an atomic counter. Store URLs take the form "storeName/fileName", so
 * StoreUrl.getPath resolves back to an entry here. The init method creates the directory and
 * measures it. createFile adds nothing to the counter, which grows through increaseUsed and
 * shrinks on delete.
 */
package com.alnerex.fileCenter.file.impl;

import com.alnerex.fileCenter.ex.CapabilityNotEnoughException;
import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.file.FileStore;
import com.alnerex.fileCenter.model.impl.StoreUrl;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public class DiskFileStore implements FileStore {
	private String name;
	private File directory;
	private long capability;
	/**
	 * Atomic, so concurrent writes and deletes can adjust it without locking.
	 */
	private final AtomicLong used = new AtomicLong();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getDirectory() {
		return directory;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public long getCapability() {
		return capability;
	}

	public void setCapability(long capability) {
		this.capability = capability;
	}

	public long getUsed() {
		return used.get();
	}

	public boolean isAvailable() {
		// Full once used reaches the capability; capability 100 with used 100 gives false.
		return used.get() < capability;
	}

	public void increaseUsed(StoreUrl item, long byteSize) {
		// The item is ignored, and any byte count, negative ones included, goes to the single
		// counter.
		used.addAndGet(byteSize);
	}

	public boolean exists(StoreUrl item) {
		return getFile(item).exists();
	}

	public File createFile(com.alnerex.fileCenter.model.impl.File source) throws CapabilityNotEnoughException, FileIOException {
		// The name is 32 hex characters.
		File file = new File(directory, UUID.randomUUID().toString().replace("-", ""));
		try {
			// createNewFile returns false when the name is taken, and that case is raised as an
			// error rather than reusing the file.
			if (!file.createNewFile())
				throw new FileIOException("file exists: " + file);
		} catch (IOException e) {
			throw new FileIOException("can not create file for " + source.getName(), e);
		}
		return file;
	}

	public StoreUrl getStoreUrl(File file) {
		return new StoreUrl(name + "/" + file.getName());
	}

	public File getFile(StoreUrl item) {
		return new File(directory, item.getPath());
	}

	public boolean delete(StoreUrl item) {
		File file = getFile(item);
		// The length is read before deleting because a deleted file reports a length of 0.
		long size = file.length();
		if (!file.delete())
			return false;
		used.addAndGet(-size);
		return true;
	}

	public void init() throws Exception {
		FileUtils.forceMkdir(directory);
		countUsed();
	}

	/**
	 * There is nothing to persist, because usage is recomputed from disk by countUsed.
	 */
	public void save() throws Exception {
	}

	public void countUsed() throws Exception {
		// Replaces the counter with the directory's real size on disk, dropping any earlier
		// running total.
		used.set(FileUtils.sizeOfDirectory(directory));
	}
}
