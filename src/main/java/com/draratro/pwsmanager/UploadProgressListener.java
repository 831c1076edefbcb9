/*
 * Turns the byte counts from UploadRequestEntity into observer notifications until stopListener is
 * called.
 */
package com.draratro.pwsmanager;

import java.util.Observable;
import java.util.Observer;

public class UploadProgressListener extends Observable 
implements UploadRequestEntity.ProgressListener {
	private long bytesToSend;
	private boolean stopListenerFlag;//flag cho biet co stop listener hay khong
	public void stopListener(){
		stopListenerFlag=true;
	}

	public UploadProgressListener(Observer o,long bytesToSend) {
		this.bytesToSend = 2*bytesToSend;
		this.addObserver(o);	
		stopListenerFlag=false;
	}

	public void transferred(long bytesSent) {		
		if(!stopListenerFlag){
		this.setChanged();
		// Reports bytesSent / (2 × total) × 50, so 500 of 1000 bytes gives 12.5 and the whole file
		// gives 25.
		this.notifyObservers(
				bytesSent/(float)bytesToSend * 50);
		}
	}
}
