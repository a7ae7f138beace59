// Stand-in for JLAN's class of this name.
package org.alfresco.jlan.smb.server.disk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.alfresco.jlan.server.filesys.NetworkFile;

public class NIOJavaNetworkFile extends NetworkFile {
	private final File file;
	private FileChannel channel;

	public NIOJavaNetworkFile(File file, String path) {
		this.file = file;
		setFullName(path);
	}

	private FileChannel channel() throws IOException {
		if (channel == null)
			channel = new RandomAccessFile(file, "rw").getChannel();
		return channel;
	}

	@Override
	public long getFileSize() {
		return file.length();
	}

	@Override
	public int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
		return channel().read(ByteBuffer.wrap(buf, pos, len), fileOff);
	}

	@Override
	public void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException {
		channel().write(ByteBuffer.wrap(buf, pos, len), fileOff);
		writeCount++;
	}

	@Override
	public long seekFile(long pos, int typ) throws IOException {
		// The seek type is ignored and pos is always treated as absolute, whereas JLAN's file also
		// seeks from the current position or from the end.
		channel().position(pos);
		return pos;
	}

	@Override
	public void truncateFile(long siz) throws IOException {
		channel().truncate(siz);
	}

	@Override
	public void flushFile() throws IOException {
		if (channel != null)
			channel.force(false);
	}

	@Override
	public void closeFile() throws IOException {
		if (channel != null)
			channel.close();
		channel = null;
	}
}
