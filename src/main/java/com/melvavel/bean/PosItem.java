/*
 * Holds one location fix: sequence no, type, timestamp, x/y/h coordinates, an address and an
 * attached detail list. It moves between Android components as Intent or Bundle extras under the
 * keys no, type, time, x, y and h, or as a Parcel written and read in one fixed field order.
 * getLatLng treats y as latitude and x as longitude. PositemGroup.getGroup turns lists of these
 * into groups.
 */
package com.melvavel.bean;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PosItem implements Parcelable, IPositem
{
	public int id;
	public int no;
	public int type;
	public long time;
	public double x;
	public double y;
	public double h;
	public String address;
	public List<LocationDateDetail> lddlist;

	public PosItem()
	{
	}

	public PosItem(Intent intent)
	{
		// Delegates to the Bundle constructor, so the Intent must carry extras; a null Bundle
		// makes the first get throw NullPointerException.
		this(intent.getExtras());
	}

	public PosItem(Bundle bundle)
	{
		// Missing keys read as 0 or 0.0, the Bundle defaults; id, address and lddlist are not read
		// and keep their defaults.
		this.no = bundle.getInt("no");
		this.type = bundle.getInt("type");
		this.time = bundle.getLong("time");
		this.x = bundle.getDouble("x");
		this.y = bundle.getDouble("y");
		this.h = bundle.getDouble("h");
	}

	public PosItem(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public PosItem(int no, int type, long time, double x, double y, double h, List<LocationDateDetail> lddlist)
	{
		super();
		this.no = no;
		this.type = type;
		this.time = time;
		this.x = x;
		this.y = y;
		this.h = h;
		this.lddlist = lddlist;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("PosItem [");
		sb.append("id=").append(id).append(", ");
		sb.append("no=").append(no).append(", ");
		sb.append("type=").append(type).append(", ");
		sb.append("time=").append(time).append(", ");
		sb.append("x=").append(x).append(", ");
		sb.append("y=").append(y).append(", ");
		sb.append("h=").append(h).append(", ");
		sb.append("address=").append(address).append(']');
		return sb.toString();
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel p, int flags)
	{
		// The order here must match createFromParcel exactly; lddlist is not written, so an item
		// rebuilt from a Parcel has a null lddlist.
		p.writeInt(id);
		p.writeInt(no);
		p.writeInt(type);
		p.writeLong(time);
		p.writeDouble(x);
		p.writeDouble(y);
		p.writeDouble(h);
		p.writeString(address);
	}

	public static final Creator<PosItem> CREATOR = new Creator<PosItem>()
	{
		public PosItem createFromParcel(Parcel p)
		{
			PosItem p1 = new PosItem();
			p1.id = p.readInt();
			p1.no = p.readInt();
			p1.type = p.readInt();
			p1.time = p.readLong();
			p1.x = p.readDouble();
			p1.y = p.readDouble();
			p1.h = p.readDouble();
			p1.address = p.readString();
			return p1;
		}

		public PosItem[] newArray(int size)
		{
			return new PosItem[size];
		}
	};

	/**
	 * Compares address (null-safe), h, no, time, type, x and y, but not id or lddlist;
	 * doubleToLongBits makes NaN equal NaN and 0.0 differ from -0.0.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PosItem other = (PosItem) obj;
		if (address == null)
		{
			if (other.address != null)
				return false;
		}
		else if (!address.equals(other.address))
			return false;
		if (Double.doubleToLongBits(h) != Double.doubleToLongBits(other.h))
			return false;
		if (no != other.no)
			return false;
		if (time != other.time)
			return false;
		if (type != other.type)
			return false;
		if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
			return false;
		if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
			return false;
		return true;
	}

	@Override
	public LatLng getLatLng()
	{
		// LatLng takes latitude first, so y is latitude and x is longitude.
		return new LatLng(y, x);
	}

	@Override
	public double getX()
	{
		return x;
	}

	@Override
	public double getY()
	{
		return y;
	}

	@Override
	public void setX(double x)
	{
		this.x = x;
	}

	@Override
	public void setY(double y)
	{
		this.y = y;
	}

	@Override
	public void setAddress(String address)
	{
		this.address = address;
	}

	@Override
	public String getAddress()
	{
		return address;
	}

}
