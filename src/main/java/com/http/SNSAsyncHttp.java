/*
 * Fetches the parent nickname through AsyncHttp.DoGetString and adapts the HttpNotify result to an
 * XLBHttpResponse: the body text goes to OnSuccess and the status goes to OnError.
 */
package com.http;

import android.content.Context;

import com.quaderel.parent.HomeWBMgr;

public class SNSAsyncHttp extends AsyncHttp {
	private Context context;

	public SNSAsyncHttp(Context context)
	{
		this.context = context;
	}

	//获取家长昵称，返回内容原样交给回调
	public void GetParentNickName(final XLBHttpResponse callback) {
		String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_PARENT_GETNICKNAME);
		DoGetString(context, url, new HttpNotify() {
			@Override
			public void OnSuccess(HttpResponse resp) {
				// A null or undecodable body still reaches OnSuccess, as an empty string.
				String content = "";
				try {
					if (resp.body != null)
						content = new String(resp.body, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.OnSuccess(content);
			}

			@Override
			public void OnError(HttpResponse resp) {
				callback.OnError(resp.error);
			}
		}, 0);
	}
}
