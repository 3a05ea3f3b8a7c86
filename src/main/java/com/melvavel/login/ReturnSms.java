/*
 * Holds the fields of an XML reply to an SMS send and parses one reply from a stream with a pull
 * parser. The record is created at START_DOCUMENT, and each recognised start tag fills one field
 * from its text. Any exception, such as a malformed number, makes the parser return null instead
 * of a partial record.
 */
package com.melvavel.login;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 发送短信返回的短信实体Bean
 */
public class ReturnSms {
  public  boolean returnstatus;//状态
  public  String message;//消息提示
  public  int successCounts;//成功条数
  public  float remainpoint;//剩余点数
  public  String taskId;//发送编号，为一批发送短信的唯一标识

  /**
   * Tag names are matched case-sensitively, so the id must arrive as "taskID"; unknown tags are
   * ignored.
   */
  public static  ReturnSms parser(InputStream is) {
   //1,获得解析器
   XmlPullParser xmlParser = Xml.newPullParser();
   ReturnSms currentOne=null;//当前记录
   try {
	//2,给解析器设置参数
	xmlParser.setInput(is, "UTF-8");
	int event = xmlParser.getEventType();//读取事件类型
	// 3,判断事件类型是否为文档结束
	while (event != XmlPullParser.END_DOCUMENT) {
		// 4,文档开始时创建记录
		switch (event) {
		case XmlPullParser.START_DOCUMENT:
			// The record exists only from START_DOCUMENT onward, which is the first event of a
			// fresh parser, so later tags always have a target.
			currentOne=new ReturnSms();
			break;
		default:
			break;
		}
		if (event == XmlPullParser.START_TAG) {
			String name = xmlParser.getName();
			if ("returnstatus".equals(name)) {
				// True only when the text is "Success", compared ignoring case; any other status
				// reads as false.
				currentOne.returnstatus="Success".equalsIgnoreCase(xmlParser.nextText());
			} else if ("message".equals(name)) {
				currentOne.message=xmlParser.nextText();
			} else if ("remainpoint".equals(name)) {
				currentOne.remainpoint=Float.parseFloat(xmlParser.nextText().trim());
			} else if ("taskID".equals(name)) {
				currentOne.taskId=xmlParser.nextText();
			} else if ("successCounts".equals(name)) {
				currentOne.successCounts=Integer.parseInt(xmlParser.nextText().trim());
			}
		}
		// 5,换行
		xmlParser.next();
		event = xmlParser.getEventType();// 重新赋值
	   }
   } catch (Exception e) {
	   e.printStackTrace();
	   // Discards any fields already filled so callers see failure as null, never a half-parsed
	   // result.
	   currentOne=null;
   }
	return currentOne;
  }
 
}
