package com.melvavel.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melvavel.AppTestCase;
import com.melvavel.map.MapImplAcitvity;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

import org.junit.Test;

/** Usage events reach the analytics SDK: the screens' resume and pause (the pages' events: WebViewAPITest). */
public class UsageEventsTest extends AppTestCase {

	@Test
	public void screensReportTheirResumeAndPause() throws Exception {
		MobclickAgent.events.clear();
		launch();
		next();	//no account: the login screen
		controllers.get(1).pause();
		assertEquals(Arrays.asList("onResume AccountActivity", "onPause AccountActivity"), MobclickAgent.events);

		MobclickAgent.events.clear();
		storeLogin("13800000001", "pw1234");
		start(new Intent(app, MapImplAcitvity.class).putExtra("kidskey", "0"));
		controllers.get(2).pause();
		assertEquals(Arrays.asList("onResume MapImplAcitvity", "onPause MapImplAcitvity"), MobclickAgent.events);
	}
}
