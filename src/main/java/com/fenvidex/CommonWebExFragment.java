/*
 * Hosts a WebViewX taken from the common_webex_fragment layout, loading urlStr on first creation
 * and restoring page and history from saved state after that. It registers itself as the view's
 * ExtApi and navigate listener, sends the back and forward hooks to the web view's own history,
 * and releases the view through DoClear when the fragment is destroyed.
 */
package com.fenvidex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.melvavel.R;

@SuppressLint("NewApi")
public class CommonWebExFragment extends  CommonFragment implements WebViewClientEx.OnNavigateUrlListener, ExtApi {
    public String urlStr = "http://www.baidu.com/";
    public WebViewX mWebview = null;   //在onViewCreated中获取，在onDestroy的DoClear中释放

    //从父类继承过来的基本流程：
    //onViewCreated 获取一些基本引用
    //onCreateView()  inflater读取布局
    // 调用顺序 onAttach() onCreate() onCreateView() onViewCreated() onActivityCreated() onStart() onResume()

    public CommonWebExFragment() {
        super();
        // Set before any lifecycle callback, so the base onCreateView inflates this layout instead
        // of the default one.
        this.layoutID = R.layout.common_webex_fragment;
    }

    public CommonWebExFragment(String url) {
        super();
        this.layoutID = R.layout.common_webex_fragment;
        // Loaded only on first creation; a null or empty url leaves the view blank, as gotoUrl
        // ignores it.
        this.urlStr = url;
    }

    @Override
    public void DoClear() {
        if(this.mWebview != null)
        {
            mWebview.ClearWebView();
        }
        this.mWebview = null;
        super.DoClear();
    }

    @Override
    public void onDestroy() {
        // The web view is cleared before super.onDestroy, so mWebview is null by the time the base
        // class finishes teardown.
        DoClear();
        super.onDestroy();
    }

    @Override
    public String OnExtCall(String cmd, String Para1, String Para2)
    {
        // The base version answers every call with null.
        return null;
    }

    /** 读取Layout，并处理页面元素 */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mWebview = (WebViewX) view.findViewById(R.id.webView);
        if (this.mWebview != null) {
            this.mWebview.SetExtApi(this);
            // A null bundle means a fresh start, so urlStr is loaded; otherwise the page and
            // back/forward history written in onSaveInstanceState are restored instead of
            // reloading.
            if(savedInstanceState == null)
            {
                gotoUrl(this.urlStr);
            }
            else
            {
                this.mWebview.restoreState(savedInstanceState);
            }
            this.mWebview.setOnNavigateUrlListener(this);
        }
    }

    /** 执行Activity状态保存操作，从而使恢复Activity时能够重建WebFragment的WebView的页面和历史 */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(this.mWebview != null){
            this.mWebview.saveState(outState);     //webview的这个方法可以保存页面状态，包括历史记录，使得再返回时，依然可以回到Web页面刚切换掉的页面位置
        }
    }

    /** 执行URL跳转，子类可以根据需要重载该方法 */
    public void gotoUrl(String url) {
        // A missing web view or a null or empty url is ignored without error.
        if ((this.mWebview != null) && (url != null) && !url.isEmpty())
            this.mWebview.gotoUrl(url);
    }

    /** 调用Fragment中内嵌的html页面中的函数 */
    public void CallHtmlJS(String funcname, String p1, String p2) {
        // Requires mWebview, which is set only in onViewCreated and reset to null by DoClear.
        this.mWebview.CallHtmlJS(funcname, p1, p2);
    }

    public void CallHtmlJS(String funcname) {
        this.mWebview.CallHtmlJS(funcname);
    }


    @Override
    public boolean OnNavigateUrl(String url) {
        return true;
    }

    // 处理返回键，如果没有可返回的浏览记录时，返回false，表示尚未消费响应事件
    @Override
    public void OnExtCommand(String methodName, String paraStr){}
    @Override
    public boolean onBackPressedFragment(boolean blTestOnly)
    {
        // With blTestOnly true this only reports whether there is a previous page; true tells the
        // activity the key is consumed and it should skip its own back handling.
        if(this.mWebview.canGoBack())
        {
            if(!blTestOnly)
                this.mWebview.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onForwardPressedFragment(boolean blTestOnly)
    {
        // Mirrors the back hook, using the forward history.
        if(this.mWebview.canGoForward())
        {
            if(!blTestOnly)
                this.mWebview.goForward();
            return true;
        }
        return false;
    }
}
