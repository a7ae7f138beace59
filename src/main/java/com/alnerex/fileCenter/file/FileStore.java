/*
 * Contract for one storage location: a named directory with a capacity, a used-byte count and an
 * availability flag, mapping StoreUrl items to local files and back. It creates, checks and
 * deletes files, and init, save and countUsed manage its state.
 */
package com.alnerex.fileCenter.file;

import com.alnerex.fileCenter.ex.CapabilityNotEnoughException;
import com.alnerex.fileCenter.ex.FileIOException;
import com.alnerex.fileCenter.model.impl.StoreUrl;

import java.io.File;

public interface FileStore {

	String getName();

	File getDirectory();

	long getCapability();

	long getUsed();

	boolean isAvailable();

	void increaseUsed(StoreUrl item, long byteSize);

	boolean exists(StoreUrl item);

	File createFile(com.alnerex.fileCenter.model.impl.File source) throws CapabilityNotEnoughException, FileIOException;

	StoreUrl getStoreUrl(File file);

	File getFile(StoreUrl item);

	boolean delete(StoreUrl item);

	void init() throws Exception;

	void save() throws Exception;

	void countUsed() throws Exception;
}
