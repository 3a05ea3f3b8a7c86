/*
 * Receives the HttpResponse of an async request on success or on error.
 */
package com.http;

//异步请求的结果通知
public interface HttpNotify {
	public void OnSuccess(HttpResponse resp);
	public void OnError(HttpResponse resp);
}
