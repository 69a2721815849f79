package com.ibm.tivoli.tnpmw.alarms.alarmapi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Keeps one running instance per lock file, through an operating-system lock on that file.
 */
public class Singleton
{
	private final String path;
	private FileChannel channel = null;
	private FileLock lock = null;

	public Singleton(String path)
	{
		this.path = path;
	}

	/**
	 * Answers false while another process, or another Singleton in this one, holds the lock.
	 */
	public boolean lock() throws IOException
	{
		channel = new RandomAccessFile(path, "rw").getChannel();
		try
		{
			lock = channel.tryLock();
		}
		catch (OverlappingFileLockException e)
		{
			lock = null;
		}

		if (null == lock)
		{
			channel.close();
			channel = null;
		}
		return null != lock;
	}

	/**
	 * Frees the lock only when this instance holds it, so it is safe after a failed lock().
	 */
	public void release() throws IOException
	{
		if (null != lock)
		{
			lock.release();
			channel.close();
			lock = null;
			channel = null;
		}
	}
}
