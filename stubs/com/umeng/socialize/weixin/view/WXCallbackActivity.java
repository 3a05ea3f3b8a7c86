// Stand-in for the Umeng share SDK: the activity WeChat answers to (nothing answers here).
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
