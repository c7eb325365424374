package com.tormelia.jni;

import android.util.Log;

import com.tormelia.game.GameActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Serves a read-only asset by copying it once into _extractedAssetsPath and reading that copy
 * through RandomAccessFile, so reads and seeks work on a real file.
 */
public class JNIPackedFileHandle extends JNIFileHandle {
	private RandomAccessFile _readStream;
	private long 			 _readPos = 0;
	
	private int				 _fileSize = 0;
	
	private JNIFileManager	 _manager;
	private File			 _extractedAssetsPath = null;

	public JNIPackedFileHandle(JNIFileManager inManager, File inStoragePath, String inFilename) {
		super();
		
		_manager = inManager;
		_extractedAssetsPath = inStoragePath;
		setFilename(inFilename);
		
		// The stream is opened only for its size and closed again.
		try (InputStream stream = _manager.getAssetInputStream(inFilename)) {
			// The size from available() is the expected size of the extracted copy. If the asset
			// can't be opened, it stays 0.
			_fileSize = stream.available();
		} catch (IOException e) {
			_fileSize = 0;
		}
	}

	@Override
	public void open() {
		//if we're not already open...
		if (_readStream == null) {
			// If there's not a file extracted in internal storage already, or if the existing file's
			// size doesn't match what we expect, then purge the file and re-extract it 
			File extractedFile = new File(_extractedAssetsPath, getFilename());
			boolean bReextract = true;
			// An existing copy is reused only when its length equals the asset size. A copy with a
			// different length, or one that can't be read, is deleted and extracted again.
			if (extractedFile.exists()) {
				try {
					_readStream = new RandomAccessFile(extractedFile, "r");
					_readPos = 0;
					// keep the file open
					
					bReextract = (_readStream.length() != _fileSize);
				} catch (IOException ex) {
					bReextract = true;
					// swallow; we'll re-extract below
				}
			}
			
			if (bReextract) {
				// purge the existing file
				try {
					// file must be closed before deleting
					if (_readStream != null) {
						_readStream.close();
					}
				} catch (IOException e) {
					// swallow
				}
				// Cleared so the code below starts from a closed stream, even if length() threw
				// after the file was opened.
				_readStream = null;
				
				if (extractedFile.exists()) {
					extractedFile.delete();
				}
			
				// re-extract
				boolean copied = false;
				InputStream fileIn = null;
				OutputStream fileOut = null;
				
				//copy the file out from assets into internal storage
				try {
					//read asset file
					fileIn = new BufferedInputStream(_manager.getAssetInputStream(getFilename()));
					//output file to write out to
					fileOut = new BufferedOutputStream(new FileOutputStream(extractedFile));
					
					Log.i(GameActivity.LogTag, "starting copy of file to internal storage with buffer of 32kb: " + extractedFile.getAbsolutePath());
					//copy buffered contents to new output stream
					byte[] buffer = new byte[32 * 1024];
					int read;
					while ((read = fileIn.read(buffer)) != -1) {
						
						fileOut.write(buffer, 0, read);
					}
					Log.i(GameActivity.LogTag, "finished copy of file to internal storage with buffer of 32kb: " + extractedFile.getAbsolutePath());
					copied = true;
				} catch (IOException e) {
					// A failed copy sets the size to 0 and skips the open below, leaving isOpen()
					// false.
					_fileSize = 0;
				} finally {
					if (fileIn != null) {
						try {
							fileIn.close();
							fileIn = null;
						} catch (IOException e) {}
					}
					if (fileOut != null) {
						try {
							fileOut.close();
							fileOut = null;
						} catch (IOException e) {}
					}
				}
				
				// An empty asset is opened like any other once it has been copied.
				if (copied) {
					//now that the file has been copied, open it for reading
					try {
						_readStream = new RandomAccessFile(extractedFile, "r");
						_readPos = 0;
						// keep the file open
					} catch (FileNotFoundException e) {
						_fileSize = 0;
					}
				}
			}
		}
	}

	@Override
	public boolean isOpen() {
		return _readStream != null;
	}
	
	@Override
	public int close() {
		if (_readStream != null) {
			try {
				_readStream.close();
			} catch (IOException e) {
				Log.w(GameActivity.LogTag, String.format("Error while closing stream for file %s.", getFilename()));
			}
			_readStream = null;
		}
		return 0;
	}
	
	@Override
	public long tell() {
		return _readPos;
	}
	
	@Override
	public long doGetFileSize() {
		return _fileSize;
	}
	
	@Override
	public boolean isValid() {
		return _readStream != null;
	}
	
	@Override
	public synchronized int read(byte[] inBuffer, int inNumBytes) {
		int offs = 0;
		if (_readStream != null) {			
			// RandomAccessFile.read may return fewer bytes than asked for, so keep reading until
			// the count is met, the file ends, or an error occurs. The return value is the number
			// of bytes actually read and can be short; _readPos advances by the same amount.
			while (offs < inNumBytes) {				
				try {
					int numRead = _readStream.read(inBuffer, offs, inNumBytes - offs);
					if (numRead == -1) {
						//premature end-of-stream
						break;
					}
					
					offs += numRead;
				} catch (IOException ioex) {
					Log.e(GameActivity.LogTag, String.format("IO error while extracting file %s: %s", getFilename(), ioex.toString()));
					_lastError = ErrorCode.READ_ERROR;
					break;
				}
			}
		} else {
			Log.e(GameActivity.LogTag, String.format("Unable to open asset stream for file %s.", getFilename()));
		}
		
		_readPos += offs;
		
		return offs;
	}
	
	@Override
	public synchronized long doSeek(long inOffset, SeekOrigin inOrigin) {
		if (_readStream != null) {
			// Offsets are resolved from _readPos and _fileSize, which must keep in step with the
			// stream position. For example, with _fileSize 1000, SEEK_END with -10 gives 990. A
			// negative target makes seek throw, and the position is left unchanged.
			long newPos = 0;
			switch (inOrigin) {
			case SEEK_SET:
				newPos = inOffset;
				break;
				
			case SEEK_CUR:
				newPos = _readPos + inOffset;
				break;
				
			case SEEK_END:
				newPos = _fileSize + inOffset;
				break;
			}
			try {
				_readStream.seek(newPos);
				_readPos = newPos;
			} catch (IOException e) {
				//don't seek if it fails
			}
		}
		
		return _readPos;
	}
	
	//packed files can't be written to!
	
	@Override
	public int write(byte[] inBuffer) {
		// Always throws, since packed files are read-only.
		throw new RuntimeException(String.format("File %s opened via asset manager cannot be written to!", getFilename()));
	}

	@Override
	public void writeDirect(ByteBuffer inBuffer) {
		throw new RuntimeException(String.format("File %s opened via asset manager cannot be written to!", getFilename()));
	}
}
