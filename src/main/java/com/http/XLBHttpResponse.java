/*
 * Callback for text and error-code results; a JSON success is passed on as its string form.
 */
package com.http;

import org.json.JSONObject;

//请求结果回调
public abstract class XLBHttpResponse {
	protected abstract void OnSuccess(String content);

	protected abstract void OnError(int errorCode);

	protected void OnSuccess(JSONObject obj) {
		OnSuccess(obj.toString());
	}
}
