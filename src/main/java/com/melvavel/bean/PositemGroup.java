/*
 * Merges a time-ordered list of PosItem fixes into groups. getGroup starts a new group when a fix
 * lies more than dist_stop metres from the current group's anchor point. ExcludeFloatPos then
 * drops any group that is close to the last kept group or forms a sharp spike between its
 * neighbours. Distances come from getDistance_m, a haversine on a sphere that takes getY as
 * latitude and getX as longitude. Each group keeps its anchor coordinates, a beginTime/endTime
 * pair, an address and an optional extra Bundle, and travels between components as a Parcel.
 */
package com.melvavel.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PositemGroup implements Parcelable,IPositem
{
	private double x;
	private double y;
	private long beginTime;
	private long endTime;
	private String address;
	
	public List<LocationDateDetail> lddlist;

	private Bundle extra;

	@Override
	public double getX()
	{
		return x;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	@Override
	public double getY()
	{
		return y;
	}

	public void setY(double y)
	{
		this.y = y;
	}

	public long getBeginTime()
	{
		return beginTime;
	}

	public void setBeginTime(long beginTime)
	{
		this.beginTime = beginTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	@Override
	public String getAddress()
	{
		return address;
	}

	@Override
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	
	public List<LocationDateDetail> getLddlist()
	{
		return lddlist;
	}

	public void setLddlist(List<LocationDateDetail> lddlist)
	{
		this.lddlist = lddlist;
	}

	public Bundle getExtra()
	{
		return extra;
	}

	public void setExtra(Bundle extra)
	{
		this.extra = extra;
	}

	public boolean hasExtra()
	{
		return extra != null && !extra.isEmpty();
	}

	@Override
	public LatLng getLatLng()
	{
		return new LatLng(y, x);
	}

	/**
	 * Anchors the group at the fix's coordinates, with beginTime and endTime both set to the fix's
	 * time; lddlist is the same list object and address is not copied.
	 */
	public static PositemGroup fromPositem(PosItem snapshot)
	{
		PositemGroup pi = new PositemGroup();
		pi.setX(snapshot.x);
		pi.setY(snapshot.y);
		pi.beginTime = snapshot.time;
		pi.endTime = snapshot.time;
		pi.lddlist=snapshot.lddlist;
		return pi;
	}

	/**
	 * The extra Bundle is shared rather than copied, so changes to it show in both groups; lddlist
	 * is not copied and stays null.
	 */
	public static PositemGroup Clone(PositemGroup p1)
	{
		PositemGroup pi = new PositemGroup();
		pi.setAddress(p1.getAddress());
		pi.setBeginTime(p1.getBeginTime());
		pi.setEndTime(p1.getEndTime());
		pi.setX(p1.getX());
		pi.setY(p1.getY());
		pi.setExtra(p1.extra);
		return pi;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("PositemGroup [");
		sb.append("x=").append(x);
		sb.append(", y=").append(y);
		sb.append(", beginTime=").append(beginTime);
		sb.append(", endTime=").append(endTime);
		sb.append("]");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Walks fixes in list order and skips a fix whose no equals that of the previous differing
	 * fix. A fix more than dist_stop metres from the current group starts a new group. A nearer
	 * fix only moves the current group's beginTime. Empty input gives an empty list.
	 */
	public static List<PositemGroup> getGroup(List<PosItem> lst, double dist_stop)
	{
		List<PositemGroup> rs = new ArrayList<>();

		if (lst.size() > 0)
		{
			PositemGroup pi = fromPositem(lst.get(0));
			PosItem last = lst.get(0);
			rs.add(pi);
			double dist;
			for (int i = 1; i < lst.size(); i++)
			{
				PosItem fix = lst.get(i);
				// Consecutive fixes with the same no count as one, because last only advances on a
				// change: for no values 5,5,5,6 only the 6 is tested against the group.
				if (fix.no != last.no)
				{
					last = fix;

					// Measured from pi's anchor, the first fix of the group, because a group's x
					// and y are never updated here.
					dist = getDistance_m(pi, last);
					if (dist > dist_stop)
					{
						PositemGroup p1 = fromPositem(last);
						// p1's endTime is the new fix's time, so the group being closed gets the
						// time at which the next group starts as its beginTime.
						pi.setBeginTime(p1.getEndTime());
						pi = p1;
						rs.add(p1);
					}
					else
					{
						pi.setBeginTime(last.time);
					}
				}
			}

			rs = ExcludeFloatPos(rs, dist_stop);

		}
		return rs;
	}

	/**
	 * 排除浮点 // 停留范围直径 每个marker之间的距离
	 * 
	 * @param lst_rs
	 * @param dist_stop
	 * @return
	 */
	public static List<PositemGroup> ExcludeFloatPos(List<PositemGroup> lst_rs, double dist_stop)
	{
		// With fewer than three groups there is no middle point to test, so the list comes back as
		// it was given.
		if (lst_rs.size() >= 3)
		{
			// The input list object is left unchanged, but its groups are not: setBeginTime below
			// changes the same objects that go into the result.
			List<PositemGroup> lstmk2 = lst_rs;
			lst_rs = new ArrayList<>();
			PositemGroup p1;
			PositemGroup p2;
			PositemGroup p3;

			p1 = lstmk2.get(0);// 起点
			p2 = lstmk2.get(1);
			lst_rs.add(p1);// 第一点
			for (int j = 2; j < lstmk2.size(); j++)
			{
				p3 = lstmk2.get(j);

				// p1-p2 ,p2-p3,p1-p3
				double l12 = getDistance_m(p1, p2);

				// A p2 within dist_stop of the last kept group is folded into it: p1 takes p2's
				// beginTime and p3 becomes the next candidate.
				if (l12 < dist_stop)
				{
					p1.setBeginTime(p2.getBeginTime());
					// 不要p2
					p2 = p3;
				}
				else
				{
					// The a2 == a2 test below is false only for NaN, which acos gives when B / A
					// drifts outside [-1, 1] or when p3 sits on p2 (0 / 0); such a p2 is kept.
					double l23 = getDistance_m(p2, p3);
					double l13 = getDistance_m(p1, p3);
					// a2 is the angle at p2. Example: l12 = 100, l23 = 100 and l13 = 10 give cos =
					// (10000 + 10000 - 100) / 20000 = 0.995, about 5.7 degrees, so a p2 that juts
					// out and comes back is dropped.
					double a2 = getAngle1(l12, l23, l13);
					// a2对应角a2 少的话排除p2
					if (a2 == a2 && a2 < 30)
					{
						p1.setBeginTime(p2.getBeginTime());
						// 不要p2
						p2 = p3;
					}
					else
					{
						// The angle is wide enough, so p2 is kept and becomes the reference p1 for
						// the next test.
						lst_rs.add(p2);
						p1 = p2;
						p2 = p3;
					}
				}
			}
			// The last candidate is added unconditionally, so the final group always survives.
			lst_rs.add(p2);
			return lst_rs;
		}
		else
		{
			return lst_rs;
		}
	}

	/**
	 * Law of cosines gives the angle between sides l12 and l23, opposite l13, in degrees. Example:
	 * sides 3, 4 and 5 give acos(0) = 90.
	 */
	public static double getAngle1(double l12, double l23, double l13)
	{
		double A = 2 * l12 * l23;
		double B = l12 * l12 + l23 * l23 - l13 * l13;
		double a = Math.acos(B / A);
		return Math.toDegrees(a);
	}

	/**
	 * Plain Euclidean distance in the units of x and y, not metres; getGroup and ExcludeFloatPos
	 * use getDistance_m instead.
	 */
	public static double getDistance(IPositem p1, IPositem p2)
	{
		double a2 = Math.pow(p2.getX() - p1.getX(), 2);
		double b2 = Math.pow(p2.getY() - p1.getY(), 2);
		return Math.sqrt(a2 + b2);
	}

	/**
	 * Sphere radius in metres used by getDistance_m.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * 计算两个point之间的实际距离，精确到0.01米，即1厘米
	 *
	 * @param p1
	 * @param p2
	 * @return 返回单位为 :米
	 */
	public static double getDistance_m(IPositem p1, IPositem p2)
	{
		if (p1 != null && p2 != null)
		{
			// Haversine on a sphere of radius EARTH_RADIUS metres, taking getY as latitude and
			// getX as longitude (as getLatLng does). A null point gives 0.
			double lat1 = (Math.PI / 180) * p1.getY();
			double lat2 = (Math.PI / 180) * p2.getY();

			double lon1 = (Math.PI / 180) * p1.getX();
			double lon2 = (Math.PI / 180) * p2.getX();

			double d1 = Math.sin((lat1 - lat2) / 2);
			double d2 = Math.sin((lon1 - lon2) / 2);

			d1 = Math.pow(d1, 2);
			d2 = Math.pow(d2, 2);

			lat1 = Math.cos(lat1);
			lat2 = Math.cos(lat2);
			double temp = lat1 * lat2 * d2;
			double temp2 = d1 + temp;
			temp2 = Math.sqrt(temp2);
			temp2 = 2 * Math.asin(temp2);
			temp2 = temp2 * EARTH_RADIUS;
			// Example: 12.345 m becomes round(1234.5) = 1235, then 12.35.
			temp2 = Math.round(temp2 * 100) / 100.0; // 精确到0.01米，即1厘米
			return temp2; // 单位为 米
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags)
	{
		// CREATOR reads the fields back in this order; lddlist is not part of the Parcel.
		p.writeDouble(x);
		p.writeDouble(y);
		p.writeLong(beginTime);
		p.writeLong(endTime);
		p.writeString(address);
		p.writeBundle(extra);
	}

	public static final Creator<PositemGroup> CREATOR = new Creator<PositemGroup>()
	{
		public PositemGroup createFromParcel(Parcel p)
		{
			PositemGroup p1 = new PositemGroup();
			p1.setX(p.readDouble());
			p1.setY(p.readDouble());
			p1.setBeginTime(p.readLong());
			p1.setEndTime(p.readLong());
			p1.setAddress(p.readString());
			p1.setExtra(p.readBundle());
			return p1;
		}

		public PositemGroup[] newArray(int size)
		{
			return new PositemGroup[size];
		}
	};
}
