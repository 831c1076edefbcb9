/*
 * Pauses playback in ViewPlaybackActivity around phone calls and resumes it afterwards. Each
 * broadcast first pauses the static player if it is playing and sets resumeAfterCall. An off-hook
 * state stores start_time, and an idle state stores end_time and restarts a player paused this
 * way. The fields are static so that they persist between broadcasts.
 */
package com.draratro.pwsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class CallDurationReceiver extends BroadcastReceiver
 {

	static long start_time, end_time;
	static boolean flag = false;
	static int resumeAfterCall = 0;

	@Override
	public void onReceive(Context context, Intent intent)
	 {
		String action = intent.getAction();
		// This runs for every action, before the phone-state check, so the ringing branch below
		// only repeats it.
		if (ViewPlaybackActivity.mediaPlayer != null) {
			if (ViewPlaybackActivity.mediaPlayer.isPlaying() ) {
				resumeAfterCall = 1;
				ViewPlaybackActivity.pauseMediaPlayer();
			} 
		}
		if (action.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) 
		{
			// Each state comparison needs a non-null EXTRA_STATE extra, or it throws
			// NullPointerException.
			if( intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) 
			{
				if (ViewPlaybackActivity.mediaPlayer != null) {
					if (ViewPlaybackActivity.mediaPlayer.isPlaying() ) {
						resumeAfterCall = 1;
						ViewPlaybackActivity.pauseMediaPlayer();
					}
				}
			}
			
			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(	TelephonyManager.EXTRA_STATE_IDLE)) 
			{
				end_time = System.currentTimeMillis();
				// Resume playback that was paused for the call
				if (resumeAfterCall == 1) {
					ViewPlaybackActivity.playMediaPlayer();
				}
				// The flag is cleared so that a later idle state does not restart playback the
				// user had stopped.
				resumeAfterCall = 0;

				
			} 
			if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
			{
				start_time = System.currentTimeMillis();
			}
		}
	}
}
