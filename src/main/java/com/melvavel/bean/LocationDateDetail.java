/*
 * Immutable: the values are fixed in the constructor and only read through getters.
 * ListAddressWindow formats getTime as epoch milliseconds.
 */
package com.melvavel.bean;

/**
 * 某一位置上的一次停留：设备、时间、停留时长
 */
public class LocationDateDetail
{
	private int termId;
	private long time;
	private int stay;

	public LocationDateDetail(int termId, long time, int stay)
	{
		this.termId = termId;
		this.time = time;
		this.stay = stay;
	}

	public int getTermId()
	{
		return termId;
	}

	public long getTime()
	{
		return time;
	}

	public int getStay()
	{
		return stay;
	}
}
