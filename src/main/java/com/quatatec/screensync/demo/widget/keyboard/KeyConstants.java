/*
 * Holds two pairs of parallel arrays, matched by index: modifierNames with modifierCodes for the
 * top row, and keyNames with keyCodes for the bottom grid. Each key array has 39 entries, three
 * rows of 13 columns. Empty names pair with code 0 and show as blank cells.
 */
package com.quatatec.screensync.demo.widget.keyboard;

public class KeyConstants {
	
	//keyboard modifier name
	public static String[] modifierNames = {
		"up","Shift","Ctrl","Alt", "Windows",
		"Keyboard"
	};
	//--keyboard name
	public static String[] keyNames = {
		"F1","F2","F3","F4","F5","F6","",
		"insert","Home","PgUp","","","","F7","F8","F9","F10","F11","F12",
		"","del","end","PgDn","","up","","ESC","Tab",
		"","print","scroll","pause","","","","","left","down","right"
	};
	//keyboard modifier code

	public static int[] modifierCodes = {
		0, 0x10, 0x11,0x12, 0x5B, 
		0
	};
	//keyboard code
	public static int[] keyCodes = {
		0x70, 0x71, 0x72,0x73,0x74,0x75,0,
		0x2D, 0x24, 0x21,0,0,0,0x76,0x77,0x78,0x79,0x7A,0x7B,
		0,0x2E,0x23,0x22,0,0x26,0,0x1B,0x09,
		0,0x2A,0x91,0x13,0,0,0,0,0x25,0x28,0x27
	};

	
}
