/*
 * Runs one HTTP request for native code and hands the result back through onResponse. Native code
 * sets the pointer, URL, method, headers and body, then calls startTransaction, which builds the
 * connection and submits a Transaction wrapped in a TransactionTask to the activity's executor.
 * Transaction.call does the network work on the executor's thread and fills its result fields.
 * When the task completes without being cancelled, done() calls back into native code, and reset
 * then clears the outer object for reuse.
 */
package com.tormelia.jni;

import android.util.Log;

import com.tormelia.game.GameActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class JNIHttpTransaction
{
	public synchronized native void onResponse(long nativePointer, int responseCode, String contentType, byte[] responseData, String[] responseHeaders);

	/**
	 * Owns a single connection. Its result fields start as code 400 with no data and are non-null
	 * once call returns.
	 */
	private class Transaction implements Callable<Void>
	{
		private JNIHttpTransaction mJniTransaction;
		private HttpURLConnection mConnection;
		private String mPostContent;
		
		private int mResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		private String mContentType = null;
		private byte[] mResponseData = null;
		private String[] mResponseHeaders = null;
		
		/**
		 * Reads in 32768-byte chunks until read returns -1 and joins them, so the whole body is
		 * held in memory.
		 */
		private byte[] getResponseBytes(BufferedInputStream inStream) throws IOException
		{
			final int bufferSize = 32768;
			byte[] readBuffer = new byte[bufferSize];
			ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
			int bytesRead;
			
			while ((bytesRead = inStream.read(readBuffer)) != -1)
			{
				outputBuffer.write(readBuffer, 0, bytesRead);
			}
			
			return outputBuffer.toByteArray();
		}
		
		@Override
		public Void call()
		{
			try
			{
				mConnection.setRequestProperty("Connection", "close");
				mConnection.setDoInput(true);
				
				// Both timeouts are 15 * 1000 = 15000 ms. A connect or read that runs past them
				// throws SocketTimeoutException, which is handled below as code 408.
				final int connectTimeout = 15 * 1000;
				final int readTimeout = 15 * 1000;
				mConnection.setConnectTimeout(connectTimeout);
				mConnection.setReadTimeout(readTimeout);
				
				if (mPostContent != null)
				{
					mConnection.setDoOutput(true);
					 //use streaming mode so the content isn't buffered before writing it out
					byte[] content = mPostContent.getBytes();
					mConnection.setFixedLengthStreamingMode(content.length);
					
					if (content.length > 0)
					{
						OutputStream outStream = mConnection.getOutputStream();
						outStream.write(content);
						outStream.close();
					}
				}
				
				mResponseCode = mConnection.getResponseCode();
				
				// Codes of 400 and above are read from the error stream, because getInputStream
				// throws for them. An error reply with no body has no error stream and reads as empty.
				final InputStream responseStream = (mResponseCode < HttpURLConnection.HTTP_BAD_REQUEST) ? mConnection.getInputStream() : mConnection.getErrorStream();
				final BufferedInputStream bufferedStream = new BufferedInputStream(responseStream != null ? responseStream : new ByteArrayInputStream(new byte[0]));
				mResponseData = getResponseBytes(bufferedStream);
				
				mContentType = mConnection.getContentType();
				
				// Headers are flattened into one array of alternating keys and values. For
				// example, Set-Cookie with the values a and b becomes "Set-Cookie", "a;b".
				List<String> headerData = new ArrayList<String>();
				Map<String, List<String>> headerFields = mConnection.getHeaderFields();
				Iterator<Entry<String, List<String>>> iter = headerFields.entrySet().iterator();
				while (iter.hasNext())
				{
					Entry<String, List<String>> header = iter.next();
					// The status line is listed under a null key and is skipped, so the array
					// holds only named headers and its length stays even.
					if (header.getKey() != null)
					{
						headerData.add(header.getKey());
						String totalVal = "";
						//A key without values still gets an empty value so keys and values stay paired
						if (!header.getValue().isEmpty()) {
							//get the first value without a delimiter
							totalVal = header.getValue().get(0);
							for (int i = 1; i < header.getValue().size(); ++i) {
                                //then append any others, delimited with ;
                                totalVal += ";";
                                totalVal += header.getValue().get(i);
							}
						}
						headerData.add(totalVal);
					}
				}
				mResponseHeaders = headerData.toArray(new String[0]);
			}
			catch (IOException ioex)
			{
				// A timeout sets the code to 408 and drops any partial results. Other I/O errors
				// keep whatever code was already read, or the initial 400 if none was, along with
				// any fields already filled in.
				if (ioex instanceof SocketTimeoutException)
				{
					Log.e(GameActivity.LogTag, "Connection timed out for request " + mConnection.getURL().toString());
					mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
					mContentType = null;
					mResponseHeaders = null;
					mResponseData = null;
				}
				else
				{
					Log.w(GameActivity.LogTag, String.format("Network communication error: Response code %d", mResponseCode), ioex);
				}
				
				//Failures of these requests are ignored and reported as success
				final String[] ignoredFailureRequests = {"batchHeartbeat", "getNextDowntime"};
				// Matching is by URL suffix, so a query string after the request name prevents a
				// match.
				String url = mConnection.getURL().toString();
				
				for (String request : ignoredFailureRequests) {
					if (url.endsWith(request)) {
						Log.e(GameActivity.LogTag, "Ignoring " + request + " fail");
						mResponseCode = HttpURLConnection.HTTP_OK;
						mContentType = null;
						mResponseHeaders = null;
						mResponseData = null;
						break;
					}
				}
			}
			finally
			{
				// Runs on every path, including a failure partway through reading.
				mConnection.disconnect();
			}
			
			// Null fields are replaced with empty values so that native code always receives
			// non-null arguments.
			if (mContentType == null)
			{
				mContentType = "";
			}
			
			if (mResponseHeaders == null)
			{
				mResponseHeaders = new String[0];
			}
			
			if (mResponseData == null)
			{
				mResponseData = new byte[0];
			}
			
			return null;
		}
		
		/**
		 * A pointer of 0 means no pointer was set or reset has already run, and then no callback
		 * is made. After a callback, reset clears the pointer, so a second callback cannot reach
		 * the same native object.
		 */
		public void callbackToNative()
		{
			long nativePointer = mJniTransaction.getNativePointer();
			if (nativePointer != 0)
			{
				mJniTransaction.onResponse(nativePointer, mResponseCode, mContentType, mResponseData, mResponseHeaders);
				mJniTransaction.reset();
			}
		}
		
		public Transaction(JNIHttpTransaction inTransaction, HttpURLConnection inConnection, String postContent)
		{
			super();
			mJniTransaction = inTransaction;
			mConnection = inConnection;
			mPostContent = postContent;
		}
	}
	
	private class TransactionTask extends FutureTask<Void>
	{
		private Transaction mTransaction;
		public TransactionTask(Transaction inTransaction)
		{
			super(inTransaction);
			mTransaction = inTransaction;
		}
		
		/**
		 * Runs on the executor thread after call finishes. A cancelled task skips the callback, so
		 * native code hears nothing back for a cancelled request.
		 */
		@Override
		protected void done()
		{
			if (!isCancelled() && isDone())
			{
				mTransaction.callbackToNative();
			}
		}
	}
	
	private TransactionTask mTransactionTask;
	private long mNativePointer;
	private String mURL;
	private String mTransactionType;
	private String mPostContent;
	private HashMap<String, String> mHeaders;
	
	public JNIHttpTransaction()
	{
		reset();
	}
	
	/**
	 * Clears the request state and the task reference, and gives headers a fresh map. It is called
	 * by the constructor and after each callback.
	 */
	public synchronized void reset()
	{
		mNativePointer = 0;
		mURL = null;
		mTransactionType = null;
		mPostContent = null;
		mHeaders = new HashMap<String, String>();
		mTransactionTask = null;
	}
	
	public synchronized long getNativePointer()
	{
		return mNativePointer;
	}
	
	public synchronized void setNativePointer(long pointer)
	{
		mNativePointer = pointer;
	}
	
	public synchronized void setURL(String url)
	{
		mURL = url;
	}
	
	public synchronized void setTransactionType(String transactionType)
	{
		mTransactionType = transactionType;
	}
	
	public synchronized void setPostContent(String postContent)
	{
		// An empty body is stored as null, so no body is written.
		mPostContent = (postContent == null || postContent.isEmpty()) ? null : postContent;
	}
	
	public synchronized void addHeaderPair(String headerKey, String headerValue)
	{
		mHeaders.put(headerKey, headerValue);
	}
	
	/**
	 * Call this after the URL, method and headers are set; headers added afterwards do not affect
	 * this request. The body is passed on only when the method is exactly POST. If the URL is
	 * malformed, the method is rejected or the connection cannot be opened, the error is logged,
	 * no task starts and native code gets no callback.
	 */
	public synchronized void startTransaction()
	{
		URL url;
		try
		{
			url = new URL(mURL);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setRequestMethod(mTransactionType);
			con.setInstanceFollowRedirects(true);
			Iterator<Entry<String, String>> headerIter = mHeaders.entrySet().iterator();
			while (headerIter.hasNext())
			{
				Entry<String, String> pair = headerIter.next();
				con.setRequestProperty(pair.getKey(), pair.getValue());
			}
			
			mTransactionTask = new TransactionTask(new Transaction(this, con, (mTransactionType.equals("POST")) ? mPostContent : null));
			
			GameActivity.getInstance().HttpTransactionExecutor.execute(mTransactionTask);
		}
		catch(MalformedURLException malformedEx)
		{
			Log.w(GameActivity.LogTag, "Bad URL in post request: " + mURL);
		}
		catch (ProtocolException protocolEx)
		{
			Log.w(GameActivity.LogTag, "Bad URL in post request: " + mURL);
		} 
		catch (IOException ioEx)
		{
			Log.w(GameActivity.LogTag, "Bad URL in post request: " + mURL);
		}
	}
	
	/**
	 * Interrupts the running task if there is one; before startTransaction has created a task this
	 * does nothing.
	 */
	public synchronized void cancelTransaction()
	{
		if (mTransactionTask != null)
		{
			mTransactionTask.cancel(true);
		}
	}
}
