// Stand-in for the Baidu location SDK (a device): the options of a LocationClient (kept, the stand-in has one kind of fix).
package com.baidu.location;

public class LocationClientOption {
	LocationMode locationMode;
	String coorType;
	boolean isNeedAddress;
	boolean needDeviceDirect;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}

	public enum LocationMode {
		Hight_Accuracy
	}
}
