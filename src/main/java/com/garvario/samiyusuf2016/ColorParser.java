package com.garvario.samiyusuf2016;

import android.graphics.Color;

final class ColorParser
{
	// A colour that does not parse throws IllegalArgumentException.
	static int parseColor(String color)
	{
		return Color.parseColor(color);
	}
}
