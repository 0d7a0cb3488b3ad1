package com.quatatec.screensync.demo.widget.keyboard;

/**
 * One key cell: its name and its icon (0 for none, so the name is shown).
 */
public class Keyboard {

	private String name;
	private int iconRes;

	public Keyboard(String name, int iconRes) {
		this(name, iconRes, 0);
	}

	public Keyboard(String name, int iconRes, int code) {
		this.name = name;
		this.iconRes = iconRes;
	}

	public String getName() {
		return name;
	}

	public int getIconRes() {
		return iconRes;
	}
}
