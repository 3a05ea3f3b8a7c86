/*
 * Supplies the Activity that DynamicWebView passes to its WebView.
 */
package com.fenvidex;

import android.app.Activity;

//WebView的所属者，提供所在的Activity
public interface Owner {
	public Activity GetActivity();
}
