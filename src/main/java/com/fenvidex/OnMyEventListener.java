/*
 * Callback for an event, carrying its error code and a payload object.
 */
package com.fenvidex;

//事件通知，error为0表示成功
public interface OnMyEventListener {
	public void OnEvent(int event, int error, Object data);
}
