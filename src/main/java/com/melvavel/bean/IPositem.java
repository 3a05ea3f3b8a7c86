/*
 * Map point with x/y coordinates, an address and a LatLng built from them, shared by single fixes
 * and groups.
 */
package com.melvavel.bean;

import com.baidu.mapapi.model.LatLng;

public interface IPositem
{
	void setX(double x);

	double getX();

	void setY(double y);

	double getY();

	void setAddress(String address);

	String getAddress();

	LatLng getLatLng();

}
