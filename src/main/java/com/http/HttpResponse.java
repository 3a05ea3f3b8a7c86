/*
 * Holds one request's url, headers, raw body, status and caller-chosen id. getResponseJson parses
 * the body as UTF-8 JSON each time it is called.
 */
package com.http;

import org.apache.http.Header;
import org.json.JSONObject;

//一次请求的返回内容
public class HttpResponse {
	public String url;
	public Header[] headers;
	public byte[] body;
	public int error;	//状态码，没有发出请求时为-1
	public int id;

	public HttpResponse(String url, Header[] headers, byte[] body, int statusCode, int id) {
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.error = statusCode;
		this.id = id;
	}

	//返回内容不是JSON时返回null
	public JSONObject getResponseJson() {
		if (body == null)
			return null;
		try {
			// Any failure here, such as a bad charset or text that is not a JSON object, gives
			// null.
			return new JSONObject(new String(body, "utf-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
