/*
 * Wraps a RequestEntity so the bytes it writes pass through CountingOutputStream, which keeps a
 * running total and hands it to UploadProgressListener after each block write. Length, type and
 * repeatability come straight from the wrapped entity. stopUpload stops later writeRequest calls
 * and the listener's notifications.
 */
package com.draratro.pwsmanager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

public class UploadRequestEntity implements
		RequestEntity {

	public static class CountingOutputStream extends FilterOutputStream {

		private long transferred;
		private final ProgressListener listener;
		/**
		 * Copied from the entity's stop flag when the stream is built; while it is true, writes
		 * are dropped and not counted.
		 */
		public  boolean stopCountingFlag;//flag cho biet co stop dem hay khong

		public CountingOutputStream(final OutputStream out,
				final ProgressListener listener,boolean stopCountingFlag) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
			this.stopCountingFlag=stopCountingFlag;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			
			if(!stopCountingFlag){
			// Straight to the wrapped stream: FilterOutputStream would pass each byte to write(int),
			// which counts it too.
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
			}
		}

		/**
		 * Single bytes add to the total but do not notify the listener; the next block write
		 * reports them.
		 */
		public void write(int b) throws IOException {
			
			if(!stopCountingFlag){
			super.write(b);
			this.transferred++;
			}
		}
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private final RequestEntity entity;

	private final UploadProgressListener listener;
	
	private boolean stopRequestFlag;//flag cho biet co stop request convert hay khong

	public UploadRequestEntity(RequestEntity entity,
			UploadProgressListener listener) {
		super();
		this.entity = entity;
		this.listener = listener;
		this.stopRequestFlag=false;
	}
	
	public void stopUpload(){
		stopRequestFlag=true;
		listener.stopListener();
	}

	public long getContentLength() {
		return this.entity.getContentLength();
	}

	public String getContentType() {
		return this.entity.getContentType();
	}

	public boolean isRepeatable() {
		return this.entity.isRepeatable();
	}

	public void writeRequest(final OutputStream out) throws IOException {
		
		// When stopped, nothing is written to out.
		if(!stopRequestFlag)
		this.entity.writeRequest(new CountingOutputStream(out, this.listener,stopRequestFlag));
	}
	
}
