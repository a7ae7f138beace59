/*
 * Wraps a FileChannel and passes every read, write, position, transfer, map and lock call straight
 * to it. It then tells a list of listeners the final file size when the channel is closed. The
 * position and truncate methods return the wrapper rather than the inner channel, so chained calls
 * keep the close callback. Listeners run in list order after the inner channel is already closed.
 */
package com.alnerex.fileCenter.file;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class CallbackFileChannel extends FileChannel {
	private final FileChannel channel;
	/**
	 * The list is held by reference, not copied, so later changes to it are seen at close time.
	 */
	private final List<FileStreamListener> listeners;

	public CallbackFileChannel(FileChannel channel, List<FileStreamListener> listeners) {
		this.channel = channel;
		this.listeners = listeners;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return channel.read(dst);
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
		return channel.read(dsts, offset, length);
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		return channel.write(src);
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
		return channel.write(srcs, offset, length);
	}

	@Override
	public long position() throws IOException {
		return channel.position();
	}

	@Override
	public FileChannel position(long newPosition) throws IOException {
		channel.position(newPosition);
		// Returning this rather than the inner channel keeps callers on the wrapper, so closing
		// still reaches the listeners.
		return this;
	}

	@Override
	public long size() throws IOException {
		return channel.size();
	}

	@Override
	public FileChannel truncate(long size) throws IOException {
		channel.truncate(size);
		return this;
	}

	@Override
	public void force(boolean metaData) throws IOException {
		channel.force(metaData);
	}

	@Override
	public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
		return channel.transferTo(position, count, target);
	}

	@Override
	public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
		return channel.transferFrom(src, position, count);
	}

	@Override
	public int read(ByteBuffer dst, long position) throws IOException {
		return channel.read(dst, position);
	}

	@Override
	public int write(ByteBuffer src, long position) throws IOException {
		return channel.write(src, position);
	}

	@Override
	public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
		return channel.map(mode, position, size);
	}

	@Override
	public FileLock lock(long position, long size, boolean shared) throws IOException {
		return channel.lock(position, size, shared);
	}

	@Override
	public FileLock tryLock(long position, long size, boolean shared) throws IOException {
		return channel.tryLock(position, size, shared);
	}

	/**
	 * FileChannel.close invokes this at most once, so each listener is notified once per channel.
	 */
	@Override
	protected void implCloseChannel() throws IOException {
		// The size is read first because size() on a closed channel throws ClosedChannelException.
		long size = channel.size();
		channel.close();
		// A listener that throws stops the later ones from running, and by then the inner channel
		// is already closed.
		for (FileStreamListener listener : listeners)
			listener.contentStreamClosed(size);
	}
}
