package com.quatatec.screensync.demo.widget.keyboard;

/**
 * One key cell: its name, its icon (0 for none, so the name is shown) and its key code.
 */
public class Keyboard {

	private String name;
	private int iconRes;
	private int code;

	public Keyboard(String name, int iconRes) {
		this(name, iconRes, 0);
	}

	public Keyboard(String name, int iconRes, int code) {
		this.name = name;
		this.iconRes = iconRes;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getIconRes() {
		return iconRes;
	}
}
