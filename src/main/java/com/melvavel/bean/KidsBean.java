/*
 * Holds three strings for a kid record, set together by the constructor and each reachable through
 * public fields or a getter and setter.
 */
package com.melvavel.bean;

public class KidsBean
{
	public String kidsID;
	public String nickName;
	public String photoID;
	
	
	public KidsBean(String kidsID, String nickName, String photoID)
	{
		super();
		this.kidsID = kidsID;
		this.nickName = nickName;
		this.photoID = photoID;
	}

	public String getKidsID()
	{
		return kidsID;
	}
	public void setKidsID(String kidsID)
	{
		this.kidsID = kidsID;
	}
	public String getNickName()
	{
		return nickName;
	}
	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}
	public String getPhotoID()
	{
		return photoID;
	}
	public void setPhotoID(String photoID)
	{
		this.photoID = photoID;
	}


}
