/*
 * Handles taps on links in a text view as LinkMovementMethod does, but turns a missing app into a
 * short toast of errorText. create is the only way to get an instance.
 */
package com.garvario.samiyusuf2016;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opens links like LinkMovementMethod, but shows a message instead of failing when nothing can
 * open a link.
 */
final class UrlMovementMethod extends LinkMovementMethod
{
	private final String errorText;
	
	private UrlMovementMethod(String errorText)
	{
		this.errorText = errorText;
	}
	
	static MovementMethod create(String errorText)
	{
		return new UrlMovementMethod(errorText);
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		try
		{
			// Opening a tapped link starts an activity inside this call, so
			// ActivityNotFoundException surfaces here; returning true after the toast marks the
			// touch as handled.
			return super.onTouchEvent(widget, buffer, event);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(widget.getContext(), errorText, Toast.LENGTH_SHORT).show();
			return true;
		}
	}
}
