/*
 * Single-button screen. The button starts MainActivity with formLogin set to true, so MainActivity
 * shows home at once instead of going through AppInit.
 */
package com.melvavel.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quarador.share.KUtil;
import com.melvavel.R;
import com.melvavel.main.MainActivity;

//资料保存后的提示页，点击按钮进入主界面
public class PromptActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prompt);
		findViewById(R.id.button_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PromptActivity.this, MainActivity.class);
				intent.putExtra("formLogin", true);	//Cookie已由UserInfoFragment加载
				startActivity(intent);
				// Finishes, so back from the main screen does not return here.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores itself in the shared KUtil field each time it comes to the front.
		KUtil.gActivity = this;
	}
}
