package com.melvavel.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.HttpNotify;
import com.http.HttpResponse;
import com.http.SNSAsyncHttp;
import com.http.SNSHttp;
import com.http.XLBAsyncHttp;
import com.http.XLBHttp;
import com.http.XLBHttpResponse;
import com.pelvenor.wheelview.MyWheel;
import com.fenvidex.CommonFragment;
import com.fenvidex.DynamicWebView;
import com.fenvidex.Owner;
import com.fenvidex.WebViewNotify;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;

/**
 * New-user setup screen. It collects the parent's nickname, sex and age and the child's nickname,
 * sex and school grade, then saves both profiles and opens MainActivity. onCreateView wires click
 * and focus listeners keyed by TAGKEY. It then fetches a default nickname when a cookie exists, or
 * first loads an auto-login page whose OnLoadFinish retries until the cookie appears. The fields
 * defaultNickName, isCheckedParentNickName and parentNickNameIsOk are shared by the focus
 * listener, the server name check and OnButtonSave. Wheel selections store indexes that are offset
 * only when the profiles are saved.
 */
public class UserGuideFragment  extends CommonFragment implements View.OnClickListener, 
			 MyWheel.OnWheelSelect, HttpNotify, WebViewNotify, Owner
{
	/**
	 * Each wired view stores its own resource id under this key, so onClick and the focus listener
	 * switch on the id read back from the tag.
	 */
	static final int TAGKEY = R.id.regist_back;
	EditText curEditView;
	public DynamicWebView hwb;
	
	MyWheel myWheel = new MyWheel();	
	/**
	 * 59 entries for ages 22 to 80: index i shows age i+22.
	 */
	String[] itemAge = new String[59];
	String[] itemSchool = {"幼儿园小班", "幼儿园中班", "幼儿园大班", 
			   "小学一年级", "小学二年级", "小学三年级", "小学四年级", 
			   "小学五年级", "小学六年级", "初中一年级", "初中二年级", 
			   "初中三年级", "高中一年级", "高中二年级", "高中三年级",};
	
	
	/**
	 * An index into itemAge, not an age: 10 shows and saves as 32.
	 */
	int parentAge = 10;
	/**
	 * An index into itemSchool: 5 is "小学三年级". It is sent as index+3, so 8.
	 */
	int childSchool = 5;
	/**
	 * onClick sets the sex fields to 0 for the male controls and 1 for the female ones.
	 */
	int parentSex = 1;
	int childSex = 0;
	
	SNSHttp snsHttp;
	XLBAsyncHttp xlbAsyncHttp;	
	SNSAsyncHttp snsAsyncHttp;
	/**
	 * Meaningful only while isCheckedParentNickName is true; focusing the parent field clears the
	 * checked flag so a stale result is not reused.
	 */
	private boolean parentNickNameIsOk = false;
	private boolean isCheckedParentNickName = false;
	/**
	 * The nickname fetched from the server. When the user keeps it, the server availability check
	 * is skipped.
	 */
	private String defaultNickName = null;
	
	public UserGuideFragment() {
		// Read by the base onCreateView to inflate the form.
		layoutID = R.layout.login_newuser;
		// ages 22..80
		for(int i=0; i<59; i++) {
			itemAge[i] = String.valueOf(i+22);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ShowElement(R.id.parent_tips, false);
		ShowElement(R.id.child_tips, false);
		ShowElement(R.id.verify_1, false);
		ShowElement(R.id.verify_2, false);
		
		SetViewListener(R.id.sex_male);
		SetViewListener(R.id.sex_female);
		SetViewListener(R.id.txt_sex_male);
		SetViewListener(R.id.txt_sex_female);	
		
		SetViewListener(R.id.child_male);
		SetViewListener(R.id.child_female);
		SetViewListener(R.id.txt_child_male);
		SetViewListener(R.id.txt_child_female);
		
		SetViewListener(R.id.parent_age);
		SetViewListener(R.id.child_age);
		SetViewListener(R.id.button_save);
		
		SetEditFocusListener(R.id.parent_nickname);
		SetEditFocusListener(R.id.child_nickname);
		
		snsAsyncHttp = new SNSAsyncHttp(getActivity());
		snsHttp = new SNSHttp();		
		HideSoftKbd();
		
		HomeWBMgr.InitLocalRes();
		// With a cookie, the default nickname is fetched at once. Otherwise a web view loads the
		// auto-login URL, and OnLoadFinish fetches the name after it loads.
		if(AppInit.DoInitCookie() != null) {
			InitParentName();
		}
		else {
			String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE);
			hwb = DynamicWebView.Create(this, url, this);	
		}
		
		return view;
	}
	
	void SetViewListener(int id)
	{
		// Ids missing from the layout are skipped without error, and the same holds for all the
		// view helpers below.
		View v = viewThis.findViewById(id);
		if(v != null) {
			v.setOnClickListener(this);
			v.setTag(TAGKEY, id);
		}
	}
	
	void SetEditFocusListener(int id)
	{
		View v = viewThis.findViewById(id);
		if(v != null) {
			v.setTag(TAGKEY, id);
			((EditText)v).setSelectAllOnFocus(true);
			v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					int tag = (Integer) v.getTag(TAGKEY);
					if(hasFocus) {
						curEditView = (EditText)v;
						if(tag == R.id.parent_nickname) {
							ShowElement(R.id.parent_tips, false);
							ShowElement(R.id.verify_1, false);
							// Editing the parent name invalidates any earlier server check, so a
							// later save re-checks it.
							isCheckedParentNickName = false;
						}
						else {
							ShowElement(R.id.child_tips, false);
							ShowElement(R.id.verify_2, false);
						}
					}
					else {
						curEditView = null;
						if(tag == R.id.parent_nickname) {
							String prarentNickName = CheckParentNickName();
							// An invalid name or the unchanged default name is not sent to the
							// server; only a changed, well-formed name triggers the availability
							// check.
							if(prarentNickName == null || prarentNickName.equals(defaultNickName)) {
								ShowElement(R.id.parent_tips, false);
								ShowElement(R.id.verify_1, true);
							}
							else {
								CheckParentNickName_SNS(null);
							}
						}
						else {
							CheckChildNickName();
						}
					}					
				}}
			);	
		}		
	}
	
	void InitParentName()
	{                                       
		snsAsyncHttp.GetParentNickName(new XLBHttpResponse() {
			protected void OnSuccess(String nickName) {				
				// A name returned as array text is unwrapped. For example, `["Tom","x"]` becomes
				// `Tom","x"` after substring(2, length-1), and cutting at the first quote (index
				// 3) leaves "Tom".
				if(nickName.startsWith("[")) {
					nickName = nickName.substring(2, nickName.length()-1);
					int offs = nickName.indexOf('"');
					nickName = nickName.substring(0,offs);
				}
				defaultNickName = nickName;
				SetText(R.id.parent_nickname, nickName);
				// The child's default nickname is the parent's name prefixed with "K".
				SetText(R.id.child_nickname, "K" + nickName);
			}
			protected void OnError(int errorCode) {
				System.out.println("resp error: " + errorCode);
			}		
		});
	}

	@Override
	public void onClick(View v) {
		int tag = (Integer) v.getTag(TAGKEY);
		
		// Hides the keyboard for any tapped control other than the two nickname fields.
		if(tag != R.id.parent_nickname && tag != R.id.child_nickname) {
			HideSoftKbd();
		}
		
		switch (tag) {
		case R.id.sex_male:
		case R.id.txt_sex_male:
			SetImage(R.id.sex_male, R.drawable.sel_yes);
			SetImage(R.id.sex_female, R.drawable.sel_no);
			parentSex = 0;
			break;
		case R.id.sex_female:	
		case R.id.txt_sex_female:
			SetImage(R.id.sex_male, R.drawable.sel_no);
			SetImage(R.id.sex_female, R.drawable.sel_yes);	
			parentSex = 1;
			break;
		case R.id.parent_age:
			myWheel.ShowWheelView(0, getActivity(), 2, itemAge, parentAge, this);
			break;
			
		case R.id.child_male:		
		case R.id.txt_child_male:
			SetImage(R.id.child_male, R.drawable.sel_yes);
			SetImage(R.id.child_female, R.drawable.sel_no);
			childSex = 0;
			break;
		case R.id.child_female:
		case R.id.txt_child_female:
			SetImage(R.id.child_male, R.drawable.sel_no);
			SetImage(R.id.child_female, R.drawable.sel_yes);
			childSex = 1;
			break;
		case R.id.child_age:
			myWheel.ShowWheelView(1, getActivity(), 2, itemSchool, childSchool, this);
			break;
		case R.id.button_save:
			OnButtonSave();
			// Returns right away so the save button skips the back-navigation check below.
			return;
		}
		
		if (tag == R.id.regist_back) {
			if (!getFragmentManager().popBackStackImmediate())
				getActivity().finish();
		}
	}
	
	/**
	 * Validates the child name first, then the parent name, and reaches creatUser by one of three
	 * paths: the default name, an earlier successful check, or a fresh check.
	 */
	private void OnButtonSave()
	{
		final String childNickName = CheckChildNickName();
		if (childNickName == null)
			return;		

		final String parentNickName = CheckParentNickName();
		if (parentNickName == null)
			return;
		else if(parentNickName.equals(defaultNickName)) {
			ShowElement(R.id.verify_1, true);
			// The unchanged default name is saved without asking the server.
			creatUser(parentNickName, childNickName);
		}
		else if(isCheckedParentNickName) {                              
			// Already checked and taken: nothing is saved, and the "in use" tip from the check
			// stays visible.
			if(parentNickNameIsOk) {
				creatUser(parentNickName, childNickName);
			}
		}
		else				//check if exists
		{
			// Not yet checked: creation runs only when the check reports the name free (message
			// 1).
			CheckParentNickName_SNS(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if(msg.what == 1) {
						creatUser(parentNickName, childNickName);
					}
					return false;
				}					
			}));
		}
	}
	
	public void creatUser(final String parentNickName, final String childNickName) {
		WaitDialog.ShowWait2();//显示进度对话框
		AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean result = false;
				try {
					// The device is bound first whenever no terminal key is stored.
					if(XueLingBao.getTerminalKey() == null) {
						XLBHttp.BindDevice(getActivity());
					}

					// The parent profile is saved first, and the child is created only if that
					// succeeds; a null from CreateKids also counts as failure. Ages and grades are
					// converted from indexes here: parent index 10 is sent as 32, school index 5
					// as 8. An exception leaves result false.
					result = ! snsHttp.SetParentProfile(parentNickName, parentSex, parentAge+22) ? false 
						: XLBHttp.CreateKids(childSex, childSchool+3, childNickName)==null ? false : true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(!result) {
					WaitDialog.HideWait();
					Toast.makeText(getActivity(), "更新信息失败，请检查网络", Toast.LENGTH_LONG).show();
				}
				else {
					// Local resources are re-initialised before MainActivity starts with the
					// formLogin flag. This activity then finishes so back does not return to
					// setup.
					HomeWBMgr.InitLocalRes();
					WaitDialog.HideWait();
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("formLogin", true);
					startActivity(intent);
					getActivity().finish();
				}
				super.onPostExecute(result);
			}
		};
		task.execute(parentNickName);
	}
	
	private void CheckParentNickName_SNS(final Handler handler)
	{
		// The name is read on the UI thread before the task starts; the background step only calls
		// the server.
		final String parentNickName = GetText(R.id.parent_nickname);
		AsyncTask<Object, String, Integer> task = new AsyncTask<Object, String, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {		
				return snsHttp.CheckParentNickName(parentNickName);	
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The result is recorded even when the name is taken, so OnButtonSave can rely on
				// parentNickNameIsOk without asking again.
				isCheckedParentNickName = true;
				// 1 means the name is available; any other value is reported as already in use.
				if(result == 1) {
					ShowVerify(R.id.verify_1, true);
					ShowElement(R.id.parent_tips, false);
					parentNickNameIsOk = true;
					// Only OnButtonSave passes a handler; the focus-loss path passes null and just
					// updates the icons.
					if(handler != null)
						handler.sendEmptyMessage(1);
				}
				else {
					ShowVerify(R.id.verify_1, false);
					ShowTips(R.id.parent_tips, "昵称已被使用");
					parentNickNameIsOk = false;
				}
			}
		};
		task.execute(parentNickName);
	}
	
	/**
	 * Returns null, after showing a tip, for an empty name or one containing _, ?, ! or *.
	 * Otherwise it returns the trimmed name.
	 */
	String CheckParentNickName()
	{
		String parentNickName = GetText(R.id.parent_nickname);
		if(parentNickName == null) {
			ShowVerify(R.id.verify_1, false);
			ShowTips(R.id.parent_tips, "请输入昵称");
			
			return null;
		}
		else if(parentNickName.indexOf('_') >= 0 || parentNickName.indexOf('?') >= 0
				|| parentNickName.indexOf('!') >= 0 || parentNickName.indexOf('*') >= 0) {
			ShowVerify(R.id.verify_1, false);
			ShowTips(R.id.parent_tips, "请勿包含非法字符");
			
			return null;
		}
		return parentNickName;
	}
	
	String CheckChildNickName()
	{
		String childNickName = GetText(R.id.child_nickname);
		if(childNickName == null) {
			ShowVerify(R.id.verify_2, false);
			ShowTips(R.id.child_tips, "请输入昵称");
			return null;
		}
		else if(childNickName.indexOf('_') >= 0 || childNickName.indexOf('?') >= 0 
				|| childNickName.indexOf('!') >= 0 || childNickName.indexOf('*') >= 0) {
			ShowVerify(R.id.verify_2, false);
			ShowTips(R.id.child_tips, "请勿包含非法字符");
			return null;
		}
		else {
			// Unlike the parent check, a valid child name immediately gets the OK icon, since it
			// has no server check.
			ShowVerify(R.id.verify_2, true);
		}
		return childNickName;
	}
	
	void ShowTips(int id, String message)
	{
		SetText(id, message);
		ShowElement(id, true);
	}
	
	void ShowVerify(int id, boolean blOK)
	{
		SetImage(id, blOK ? R.drawable.sel_ok : R.drawable.sel_fail);
		ShowElement(id, true);
	}
	
	void ShowElement(int id, boolean blShow)
	{
		View v = viewThis.findViewById(id);
		if(v != null) {
			v.setVisibility(blShow ? View.VISIBLE : View.GONE);
		}
	}
	
	void SetText(int id, String text)
	{
		View v = viewThis.findViewById(id);
		if(v != null && v instanceof TextView) {
			((TextView)v).setText(text);
		}
	}
	
	void SetImage(int id, int imageid)
	{
		View v = viewThis.findViewById(id);
		if(v != null && v instanceof ImageView) {
			((ImageView)v).setImageResource(imageid);
		}
	}
	
	String GetText(int id)
	{
		View v = viewThis.findViewById(id);
		if(v != null && v instanceof EditText) {
			String text = ((EditText)v).getText().toString().trim();
			// Whitespace-only input is trimmed to empty and reported as null, which the nickname
			// checks treat as "please enter a nickname".
			return text.isEmpty() ? null : text;
		}
		return null;
	}
	
	void HideSoftKbd()
	{
		// peekDecorView can return null before the window's decor exists; in that case there is
		// nothing to hide the keyboard from.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	void HideSoftKbd(View contentTextEdit) {
		if (contentTextEdit != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentTextEdit.getWindowToken(), 0);
		}
	}

	@Override
	public void OnSelect(int id, int selectIndex, String selectValue) {
		// Wheel 0 is the parent age and wheel 1 the child grade. Only the index is stored; the
		// offsets are applied in creatUser.
		if(id == 0) {
			parentAge = selectIndex;
			SetText(R.id.parent_age, selectValue);
		}
		if(id == 1) {
			childSchool = selectIndex;
			SetText(R.id.child_age, selectValue);
		}
	}
	
	@Override
	public void OnSuccess(HttpResponse resp) {
	}

	@Override
	public void OnError(HttpResponse resp) {

	}

	@Override
	public void OnLoadFinish(final WebView view, final String Url, int error) {
		// On a successful load, the cookie is checked again before the nickname is fetched.
		if(error == 0) {
			if(AppInit.DoInitCookie() != null) {
				InitParentName();
			}				
		}
		else {
			// On a load error, the page stops and the same URL reloads after 5000 ms. Each further
			// failure schedules another retry.
			hwb.stopLoading();
			Handler handler =  new Handler(getActivity().getMainLooper());
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					view.loadUrl(Url);
				}
			}, 5000);
		}
	}

	@Override
	public Activity GetActivity() {
		return getActivity();
	}
	
}
