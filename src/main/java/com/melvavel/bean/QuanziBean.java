/*
 * Plain holder for an int id, a name, an int count and an icon string, all set by the constructor.
 */
package com.melvavel.bean;

public class QuanziBean
{
	public int id;
	public String name;
	public int times;
	public String icon;

	
	public QuanziBean(int id, String name, int times, String icon)
	{
		super();
		this.id = id;
		this.name = name;
		this.times = times;
		this.icon = icon;
	}

}
