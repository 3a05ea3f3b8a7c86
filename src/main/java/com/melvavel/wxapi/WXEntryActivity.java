/*
 * Inherits all behaviour from the SDK's WXCallbackActivity and adds no members.
 */
package com.melvavel.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
