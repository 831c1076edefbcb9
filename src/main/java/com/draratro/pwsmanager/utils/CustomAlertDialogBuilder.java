package com.draratro.pwsmanager.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog builder. Callers use the inherited setters (title, message, view, the
 * three buttons, icon, cancelable) and show(), which builds and shows a new AlertDialog each time.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder
{
	public CustomAlertDialogBuilder(Context context)
	{
		super(context);
	}
}
