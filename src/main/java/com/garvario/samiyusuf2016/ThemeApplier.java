package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.graphics.PixelFormat;

final class ThemeApplier
{
	// A 32-bit window keeps the background image's gradients free of banding.
	static void applyTheme(Activity activity)
	{
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}
