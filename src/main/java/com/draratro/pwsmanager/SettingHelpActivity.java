/*
 * Shows the help pages for the device language in a web view, first copying the help folder out of
 * the app assets when its index.html is not yet on disk. In that case onCreate shows a progress
 * dialog that the back key cannot dismiss and runs the copy on a worker thread. The worker then
 * posts openHelpPage through the handler, so view setup runs on the main thread.
 * loadHelpContentOnWebView swaps in the help layout, wires the back, previous and forward buttons,
 * and adds a new MyWebView to the flipper. The isLoading flag decides whether onRestart closes the
 * activity.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class SettingHelpActivity extends Activity {
	/**
	 * Progress dialog that exists only on the extraction path; the worker thread dismisses it once
	 * the copy returns.
	 */
	Dialog diaLoading;
	AssetManager assetManager;
	File helpIndexFile;
	String helpFolderName;
	TextView txtCount;
	/**
	 * Created when the activity object is built on the main thread, so anything posted to it runs
	 * on the UI thread.
	 */
	Handler handler = new Handler();
	boolean isLoading = false;
	
	MyWebView webView;
	ViewFlipper flipper;
	
	Base64 base64;
	String javascrips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TopActivity.context = this;

		// Folder choice by language code: "ja" gives help_ja, "fr" gives help_fr, and any other
		// code, e.g. "de", falls back to help_en.
		Locale lcl = Locale.getDefault();
		if (lcl.getLanguage().equals("ja")) {
			helpFolderName = "help_ja";
		} else if (lcl.getLanguage().equals("fr")) {
			helpFolderName = "help_fr";
		} else {
			helpFolderName = "help_en";
		}

		helpIndexFile = new File(Utilities.MOSRA_HELP + "/" + helpFolderName + "/index.html");

		// Only index.html is checked, so a folder holding that file is shown as it is, without
		// copying again.
		if (!helpIndexFile.exists()) {
			diaLoading = new Dialog(this);
			diaLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			diaLoading.setContentView(R.layout.dialog_extracting_help);

			txtCount = (TextView) diaLoading.findViewById(R.id.txt_count);
			// With cancel disabled, the dialog's own button is the only way to stop the extraction
			// early.
			diaLoading.setCancelable(false);

			diaLoading.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					diaLoading.dismiss(); 
					// Sets the shared static stop flag, then passes the help folder path to
					// Utilities.deleteInternalFile before closing the screen.
					Utilities.stopThreadFlag = true;
					Utilities.deleteInternalFile(new File(Utilities.MOSRA_HELP + "/" + helpFolderName).getAbsolutePath());
					finish();
				}
			});

			diaLoading.show();
			isLoading = true;

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					assetManager = getAssets();

					Utilities.copyFolderFromAssets(assetManager, Utilities.MOSRA_HELP, helpFolderName, txtCount, handler);

					if (diaLoading.isShowing()) {
						diaLoading.dismiss();
					}

					// openHelpPage calls setContentView and creates views, so it has to run on the
					// main thread rather than on this worker.
					handler.post(new Runnable() {
						@Override
						public void run() {
							openHelpPage();
						}
					});
				}
			});
			thread.start();
		} else {
			openHelpPage();
		}
	}

	private void openHelpPage() {
		loadHelpContentOnWebView   ("file://" + helpIndexFile.getAbsolutePath());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The activity is closed on return only while isLoading is still false; both paths through
		// onCreate set it to true.
		if (!isLoading) {
			finish();
		}
	}

	private void loadHelpContentOnWebView(String fileUrl) {
        isLoading = true;

        // The layout is replaced first because the buttons and the flipper below are looked up in
        // it.
        setContentView(R.layout.setting_help);
		findViewById(R.id.btn_setting_help_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_setting_help_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		findViewById(R.id.btn_setting_help_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        webView = new MyWebView (this);
        // A plain WebViewClient keeps link clicks inside this view instead of handing them to a
        // browser, which builds the history that the previous and forward buttons walk.
        webView.setWebViewClient(new WebViewClient());
        // Starts the page at 60 percent scale.
        webView.setInitialScale(60);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        
        webView.loadUrl(fileUrl);
        
        // The web view is built in code and is only shown once it is placed in the flipper.
        flipper.addView(webView);
    }

    public class MyWebView extends WebView {
        long downTime;
        float downXValue;
        public MyWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // The WebView still receives every event first, so scrolling and zoom keep working.
            boolean rc = super.onTouchEvent(evt);

            if ( this.isClickable() ) {

                switch ( evt.getAction() ) {

                    // A new gesture records its start point and clears the moved flag.
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = evt.getX();
                        lastTouchY = evt.getY();
                        downXValue = evt.getX();
                        downTime = evt.getEventTime();
                        hasMoved = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Once set, hasMoved stays true until the next ACTION_DOWN.
                        hasMoved = hasMoved || moved( evt );
                        break;

                    default:
                        break;
                }

            }

            // Returning true while clickable keeps the later MOVE and UP events of the gesture
            // coming to this view.
            return rc || this.isClickable();
        }

            private float lastTouchX;

            private float lastTouchY;

            private boolean hasMoved = false;

            // A touch counts as moved once it strays more than 10 pixels from where it went down
            private boolean moved(MotionEvent evt) {
                // For example, a touch that goes down at (100,100) and moves to (108,112) counts
                // as moved, because the y distance of 12 exceeds 10.
                return hasMoved || Math.abs( evt.getX() - lastTouchX ) > 10
                                || Math.abs( evt.getY() - lastTouchY ) > 10;
            }
    }
}
