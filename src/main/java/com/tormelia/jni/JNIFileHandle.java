package com.tormelia.jni;

import java.nio.ByteBuffer;

/**
 * Base for the file handles; subclasses supply the do* methods and the raw IO.
 */
public abstract class JNIFileHandle {
	public static enum SeekOrigin {
		SEEK_SET,
		SEEK_CUR,
		SEEK_END
	};

	/**
	 * -1 means the size has not been computed yet. The first value is cached and is not refreshed
	 * after writes. If doGetFileSize returns -1, it is asked again on every call.
	 */
	private long   _size = -1;
	private String _fileName;

	public enum ErrorCode {
		NO_ERROR,
		FILE_NOT_FOUND,
		READ_ERROR,
		WRITE_ERROR
	}
	protected ErrorCode _lastError;

	public JNIFileHandle() {
		_lastError = ErrorCode.NO_ERROR; //no error occurred yet
	}

	public void setFilename(String name) { _fileName = name; }
	public String getFilename() { return _fileName; }


	public long getFileSize() {
		if(_size == -1)
			_size = doGetFileSize();
		return _size;
	}

	public long seek(long inOffset, int inOrigin) {
		// inOrigin is an ordinal from native code: 0 SET, 1 CUR, 2 END.
		SeekOrigin origin = SeekOrigin.values()[inOrigin];
		return doSeek(inOffset, origin);
	}

	public boolean isObfuscated(){return false;}



	public byte[] read(int inNumBytes) {
		byte[] buffer = new byte[inNumBytes];
		int totalRead = read(buffer, inNumBytes);
		// read must return 0..inNumBytes; a negative count would fail the array allocation.
		// Example: asking for 100 with 40 left returns a 40-byte array.
		if(totalRead != inNumBytes) {
			//if we didn't get back the total number of bytes requested,
			//create new buffer of the actual size to return to the
			//caller

			byte[] newBuf = new byte[totalRead];
			System.arraycopy(buffer, 0, newBuf, 0, newBuf.length);
			buffer = newBuf;
		}
		return buffer;
	}

	// read from a position in the file and then set the file back to the current position
	public int readFromPos(byte[] readBuffer, int inNumBytes, int inStartingPos){
		int retVal = 0;
		long currentFilePos = tell();
		long currentPos = doSeek(inStartingPos, SeekOrigin.SEEK_SET);
		if(currentPos == inStartingPos)
			retVal = read(readBuffer, inNumBytes);

		// The old position is restored even when the seek missed. In that case nothing is read and
		// 0 is returned.
		doSeek(currentFilePos, SeekOrigin.SEEK_SET);

		return retVal;
	}

	//these are the methods that the platform specific subclasses have to provide
	public abstract boolean isValid();
	public abstract long doGetFileSize();
	public abstract long doSeek(long inOffset, SeekOrigin origin);
	public abstract void open();
	public abstract boolean isOpen();
	public abstract void writeDirect(ByteBuffer inContent);
	public abstract int write(byte [] inContent);
	public abstract long tell();
	public abstract int read(byte[] buffer, int inNumBytes);
	public abstract int close();
}
