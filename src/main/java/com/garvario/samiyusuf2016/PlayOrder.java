package com.garvario.samiyusuf2016;

// Play order constants named by SwitchMaps and EnumSwitchMaps.
public enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
