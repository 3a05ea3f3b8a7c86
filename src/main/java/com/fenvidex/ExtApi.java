/*
 * Declares the callback passing a method name and two strings to native code.
 */
package com.fenvidex;

// JS调用本地 Android处理回调接口定义（插件接口基类约定）
public interface ExtApi {
    public String OnExtCall(String methodName, String paraStr0, String paraStr1); //向父框架发消息
}
