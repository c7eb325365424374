/*
 * Gives native code a handle over a regular file, read through a RandomAccessFile and, in write
 * mode, also written through its FileChannel. Each handle has its own fair lock, which read, seek,
 * write and writeDirect take around their I/O. A static list holds every handle opened and not yet
 * closed, so lockAllOpenFiles can hold off I/O on all of them at once. Call open before the I/O
 * methods; only doGetFileSize opens on demand, and close takes the handle off the list.
 */
package com.tormelia.jni;

import android.util.Log;

import com.tormelia.game.GameActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JNISDCardFileHandle extends JNIFileHandle {
	/**
	 * Shared by all handles and guarded by synchronizing on the list itself; open adds a handle
	 * once the file is open and close removes it.
	 */
	private static List<JNISDCardFileHandle> 	_openFiles = new ArrayList<JNISDCardFileHandle>();
	/**
	 * Fair, so waiting threads get the lock roughly in the order they asked; reentrant, so a
	 * thread already holding it can take it again.
	 */
	private final Lock 		_fileLock = new ReentrantLock(true);
	
	
	private RandomAccessFile 	_openFile;
	/**
	 * Set only in write mode and null when reading, so writeDirect needs a handle opened for
	 * write.
	 */
	FileChannel 			 	_openFileChannel;
	private File 				_file;
	/**
	 * When non-null at close, its contents are copied over _file and it is deleted; open resets it
	 * to null.
	 */
	private File				_tempFile;
	
	private boolean			 	_openForWrite;
	private boolean				_append;
	
	public JNISDCardFileHandle(File inSDCardPath, boolean inOpenForWrite, boolean inAppend) {
		super();
		
		this._file = inSDCardPath;
		this._openForWrite = inOpenForWrite;
		this._append = inAppend;
		
		setFilename(inSDCardPath.getName());
	}
	
	/**
	 * Each lock must be matched by an unlock on the same thread, as a ReentrantLock is owned by
	 * the thread that took it.
	 */
	public void lock() {
		_fileLock.lock();
	}
	
	public void unlock() {
		_fileLock.unlock();
	}
	
	/* Locks every currently open file. */
	public static void lockAllOpenFiles() {
		// Holds the list's monitor while taking each file lock, so this blocks while another
		// thread is inside that file's I/O. Pair it with unlockAllOpenFiles on the same thread.
		synchronized (_openFiles) {
			for (JNISDCardFileHandle f : _openFiles) {
				f.lock();
			}
		}
	}
	
	/* Unlocks every currently open file. */
	public static void unlockAllOpenFiles() {
		synchronized (_openFiles) {
			for (JNISDCardFileHandle f : _openFiles) {
				f.unlock();
			}
		}
	}

	@Override
	public void open() {
		try {
			if (_openForWrite) {
				_tempFile = null;
				
				// "rw" creates a missing file; without append, an existing one is emptied first.
				_openFile = new RandomAccessFile(_file, "rw");		
				if (!_append) {
					_openFile.setLength(0);
				}
				_openFileChannel = _openFile.getChannel();
				_openFileChannel.position(0);
				// Both the file pointer and the channel position move to the end, so write and
				// writeDirect both append; with a 500-byte file both start at 500.
				if (_append) {
					_openFile.seek(_openFile.length());
					_openFileChannel.position(_openFile.length());
				}
			} else {
				_openFile = new RandomAccessFile(_file, "r");
				_openFileChannel = null;
			}
			
			synchronized (_openFiles) {
				_openFiles.add(this);					
			}
		} catch (FileNotFoundException ex) {
			Log.e(GameActivity.LogTag, String.format("File %s not found.", getFilename()));
			_lastError = ErrorCode.FILE_NOT_FOUND;
		} catch (IOException ioex) {
			Log.e(GameActivity.LogTag, String.format("IO error opening file %s: %s.", getFilename(), ioex.toString()));
			_lastError = ErrorCode.READ_ERROR;
		}
	}

	@Override
	public int close() {
		if (_openFile != null) {
			try {
				// The channel is closed before the file it came from.
				if (_openFileChannel != null) {
					_openFileChannel.close();
				}
				_openFile.close();
				
				if (_openForWrite && _tempFile != null) {
					try {
						// The copy to the final location runs under this handle's own lock, so no
						// read or write on it overlaps the copy.
						this.lock();
						if (!copyFile(_tempFile, _file)) {
							Log.w(GameActivity.LogTag, String.format("Copy of temp file [%s] to final location [%s] failed!", _tempFile.getAbsolutePath(), _file.getAbsolutePath()));
						}  
					} finally {
						this.unlock();
					}
					
					_tempFile.delete();
				}
			} catch (IOException ioex) {
				Log.e(GameActivity.LogTag, String.format("IO error while closing file %s: %s", getFilename(), ioex.toString()));
				if (_openForWrite) {
					_lastError = ErrorCode.WRITE_ERROR;
				} else {
					_lastError = ErrorCode.READ_ERROR;
				}
			}
			
			// Taken off the open list even when closing threw, so lockAllOpenFiles no longer locks it.
			synchronized (_openFiles) {
				if (_openFiles.contains(this)) {
					_openFiles.remove(this);
				}
			}
					
			_openFile = null;
		}
		return 0;
	}
	
	@Override
	public long doGetFileSize() {
		if (_openFile == null) {
			// Opens on demand, using the flags given to the constructor. If that fails, -1 is
			// returned and _lastError tells why.
			open();
			if (_openFile == null) {
				return -1;
			}
		}
		long retVal = 0;
		try {
			retVal = _openFile.length();
		} catch (IOException ioex) {
			Log.e(GameActivity.LogTag, String.format("IO error while getting file size %s: %s", getFilename(), ioex.toString()));
			_lastError = ErrorCode.READ_ERROR;
		}
		
		return retVal;
	}
	
	@Override
	public boolean isValid() {
		return isOpen();
	}

	@Override
	public boolean isOpen() {
		return _openFile != null;
	}
	
	@Override
	public int read(byte[] inBuffer, int inNumBytes) {
		int retVal = 0;
		
		lock();
		
		try {
			// readFully then reads exactly toRead bytes, so a short read cannot occur.
			long remaining = _openFile.length() - _openFile.getFilePointer();
			// Reads what is left, up to inNumBytes: 100 asked with 40 left reads 40, and 0 at the
			// end of the file.
			int toRead = (int)Math.max(0, Math.min(inNumBytes, remaining));
			_openFile.readFully(inBuffer, 0, toRead);
			retVal = toRead;
		} catch (IOException e) {
			//retVal is already set to zero
			_lastError = ErrorCode.READ_ERROR;
		} finally {
			unlock();
		}		
		
		return retVal;
	}

	@Override
	public long doSeek(long inOffset, SeekOrigin inOrigin) {
		long newPos = 0;
		// The target is absolute: SEEK_END with size 1000 and offset -10 gives 990. SEEK_END goes
		// through doGetFileSize, which can open the file.
		switch (inOrigin) {
		case SEEK_SET:
			newPos = inOffset;
			break;
			
		case SEEK_CUR:
			newPos = tell() + inOffset;
			break;
			
		case SEEK_END:
			newPos = doGetFileSize() + inOffset;
			break;
		}
		
		lock();
			
		try {
			// A negative target makes seek throw, leaving the position unchanged; seeking past the
			// end is allowed.
			_openFile.seek(newPos);
		} catch (IOException ioex) {
			Log.e(GameActivity.LogTag, String.format("IO error while seeking file %s: %s", getFilename(), ioex.toString()));
			_lastError = ErrorCode.READ_ERROR;
		} finally {
			unlock();
		}
		return tell();
	}

	@Override
	public long tell() {
		long retVal = 0;
		
		try {
			// Returns 0 if the position cannot be read.
			retVal = _openFile.getFilePointer();
		} catch (IOException ioex) {
			Log.e(GameActivity.LogTag, String.format("IO error while reading file %s: %s", getFilename(), ioex.toString()));
			_lastError = ErrorCode.READ_ERROR;
		}
		
		
		return retVal;
	}

	@Override
	public int write(byte[] inBuffer) {
		
		lock();
		
		try {
			_openFile.write(inBuffer);
		} catch (IOException ioex) {
			Log.e(GameActivity.LogTag, String.format("IO error while writing file %s: %s", getFilename(), ioex.toString()));
			_lastError = ErrorCode.WRITE_ERROR;
		} finally {
			unlock();
		}
		
		// The count returned is the buffer's length whether or not the write succeeded; a failure
		// shows only in _lastError.
		return inBuffer.length;
	}

	@Override
	public void writeDirect(ByteBuffer inBuffer) {
		
		lock();
		
		try {
			// A channel write may take only part of the buffer, so this loops until it is drained.
			while (inBuffer.hasRemaining()) {
				_openFileChannel.write(inBuffer);
			}				
		} catch (IOException ioex) {
			// write errors are ignored
		} finally {
			unlock();	
		}
	}
	
	
	/**
	 * Overwrites dest rather than appending. Returns false if any read, write or close fails, and
	 * true otherwise.
	 */
	public static boolean copyFile(File source, File dest) {
		boolean retVal = true;
		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			in = new BufferedInputStream(new FileInputStream(source));
			out = new BufferedOutputStream(new FileOutputStream(dest, false));
			
			byte[] buf = new byte[1024];
			int i = 0;
			while((i=in.read(buf))!=-1) {
				out.write(buf, 0, i);
			}
			
		} catch(IOException e) {
			retVal = false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if(out != null) {
					out.close();
				}
			} catch (IOException e) {
				retVal = false;
			}
		}
		
		return retVal;
	}
}
