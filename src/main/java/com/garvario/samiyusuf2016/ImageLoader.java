/*
 * Sets an image view's picture from a drawable resource, loaded on the caller's thread.
 */
package com.garvario.samiyusuf2016;

import android.content.res.Resources;
import android.widget.ImageView;

final class ImageLoader
{
	static void loadImage(ImageView imageView, Resources resources, int drawableId)
	{
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
