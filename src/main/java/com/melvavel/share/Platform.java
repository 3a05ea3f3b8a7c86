package com.melvavel.share;

/**
 * One share target of ShareActivity's grid: its icon and its name.
 */
public class Platform {

	public int iconRes;
	public String name;

	public Platform(int iconRes, String name) {
		this.iconRes = iconRes;
		this.name = name;
	}
}
