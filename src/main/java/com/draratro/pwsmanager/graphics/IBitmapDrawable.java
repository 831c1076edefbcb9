/*
 * Declares one accessor through which an implementer exposes its Bitmap.
 */
package com.draratro.pwsmanager.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {

	Bitmap getBitmap();

}
