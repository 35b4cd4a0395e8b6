package com.garvario.samiyusuf2016;

// How a playlist's remote entries are expanded: by its playlist manager when the screen opens.
public enum ExpandMode {
	AUTOMATIC
}
