/*
 * Customizes the WebView's browser-side callbacks: alert and confirm are handed to MessageBoxUI,
 * and prompt calls whose message starts with "ext_" are dispatched by reflection to the same-named
 * method of a WebViewAPI object, but only for pages isAppPage accepts. Prompts for asynchronous
 * calls are parked in the static jsresult and answered later through setFinishResult, which the
 * message-box buttons reach via NotifyMessageBoxResult. Load progress drives the ProgressBar of a
 * WebViewX, and Clear releases the view, the API object and the pending result.
 */
package com.fenvidex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.component.utils.StringUtil;
import com.quarador.share.KUtil;
import com.quarador.share.MessageBoxUI;
import com.quarador.share.ReflectionUtils;
import com.quaderel.parent.HomeWBMgr;
import com.melvavel.common.XueLingBao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebChromeClientEx extends WebChromeClient {
    WebView webView;
    /**
     * Prefix a prompt message must carry to count as a native call; the rest of the message is the
     * method name.
     */
    static final String SIGNATURE = "ext_";
    /**
     * Static, so one pending prompt is shared by all instances, and a newer asynchronous call
     * replaces the older one.
     */
    public static JsPromptResult jsresult;
    AlertDialog dlg;

    public void Clear() {
        // Also clears the static jsresult, which affects every instance.
        if(this.api != null) this.api.Clear();
        this.webView = null;
        this.api = null;
        this.dlg = null;
        this.jsresult = null;
    }

    //接口的实现方法集合
    WebViewAPI api;

    public WebChromeClientEx(Context context, WebView webView) {
        this.webView = webView;
        this.api = new WebViewAPI(context);
    }

    // 处理JS里面的弹出框
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new MessageBoxUI(null).MessageBox("提示", message, "关闭", "");
        // Confirmed at once, so page script continues without waiting for the box to close.
        result.confirm();  //这一句话将弹出框关闭
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        {
            // result goes to MessageBoxUI, which must confirm or cancel it, since returning true
            // tells the WebView not to show its own dialog.
            new MessageBoxUI(result).MessageBox("提示", message, "确定", "取消");
        }
        return true; //返回false，则js端获取到的返回值为false 返回true，需要下面这句话通知JS由弹框结果： result.confirm();
    }

    // JS通过 prompt("ext_方法名", 参数) 调用本地WebViewAPI中的同名方法，参数之间以!分隔
    @Override
    public boolean onJsPrompt(WebView view, String url,  String message, String defaultValue, JsPromptResult result) {
        Log.e("onJsPrompt", "message:" + message + "\n defaultValue:" + defaultValue);
        boolean answer = false;
        try {
            // If any condition fails, answer stays false and the WebView falls back to its default
            // prompt.
            if (StringUtil.isEmpty(message) == false && message.startsWith(SIGNATURE) && isAppPage(view, url)) {
                // For message "ext_SelectDate " this yields "SelectDate".
                String methodName = message.substring(SIGNATURE.length()).trim();
                String[] strarray = null;
                // "[]" means no arguments and leaves strarray null; otherwise the split uses limit
                // -1 so trailing empty fields are kept, e.g. "a!b!" gives ["a","b",""]. A null
                // defaultValue throws here and ends in the catch-all below.
                if(defaultValue.equals("[]")==false){
                    strarray = defaultValue.split("!", -1);
                    if (strarray != null) {
                        for (int i = 0; i < strarray.length; i++) {
                            strarray[i] = KUtil.unJsEscape(strarray[i]);
                        }
                    }
                }
                // Matched without regard to case and handled here instead of by reflection; it
                // reads four parts from strarray, and its answer reaches the page through the
                // saved callback when a button is pressed.
                if(methodName.equalsIgnoreCase("PopupMessageBox")){
                    setPrompCallbak(result);
                    PopupMessageBox(strarray[0],strarray[1],strarray[2],strarray[3]);
                    answer = true;
                }
                else{
                    Method method = ReflectionUtils.findOnlyMethod(this.api.getClass(), methodName);
                    // strarray becomes the whole argument array, so the target must take one
                    // String per '!'-separated part; a null strarray invokes it with no arguments.
                    Object ret = method.invoke(this.api, strarray);
                    // Matched with exact case; these finish later, so the prompt is stored for
                    // setFinishResult instead of being answered now.
                    if (methodName.equals("SelectDate2") || methodName.equals("SelectDate")) {
                        //日期选择为异步结果，保存回调稍后返回
                        setPrompCallbak(result);
                        answer = true;
                    } else {
                        // A null return answers "0"; other values are sent as their toString text.
                        result.confirm(ret == null ? "0" : ret.toString());
                        answer = true;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // Every failure, such as an unknown method, a wrong argument count, an exception
            // inside the method or a missing array part, answers "0" so the page's prompt call
            // still gets a value.
            result.confirm("0");
            answer = true;
        } catch (InvocationTargetException e) {
            result.confirm("0");
            answer = true;
        } catch (IllegalAccessException e) {
            result.confirm("0");
            answer = true;
        } catch (Exception e) {
            result.confirm("0");
            answer = true;
        }

        return answer;
    }

    //只有本应用的页面（assets、本地资源目录、应用服务器和页面列表中的站点）可以调用本地方法
    static boolean isAppPage(WebView view, String url) {
        // Accepts file urls under the bundled assets or the app's private files directory; the
        // trailing "/" keeps a sibling directory whose name merely begins with the files path from
        // matching.
        if (url.startsWith("file:///android_asset/") || url.startsWith("file://" + view.getContext().getFilesDir().getAbsolutePath() + "/"))
            return true;
        // Otherwise only the host is compared, first with the host of XueLingBao.BASE_URL, then
        // with each url HomeWBMgr.GetUrl returns for i = 0, 1, … until null; a url without a host,
        // such as a data: url, is rejected.
        String host = Uri.parse(url).getHost();
        if (host != null && host.equals(Uri.parse(XueLingBao.BASE_URL).getHost()))
            return true;
        for (int i = 0; host != null && HomeWBMgr.GetUrl(i) != null; i++) {
            if (host.equals(Uri.parse(HomeWBMgr.GetUrl(i)).getHost()))
                return true;
        }
        return false;
    }

    public void setPrompCallbak(JsPromptResult result) {
        jsresult = result;
    }

    //js框不必打开了，直接回调API函数的在这里，这些接口可以在JAVA中子类化，随时处理
    @JavascriptInterface
    public int PopupMessageBox(String title, String text, String yes, String no){
        return MessageBox(title,text,yes,no);
    }

    void NotifyMessageBoxResult() {
        // Sends "1" for the left button and "0" for the right button or a cancel.
        setFinishResult("" + this.answer);
    }

    /**
     * Static so a stored prompt can be answered without a reference to this instance; with no
     * pending prompt it does nothing.
     */
    public static void setFinishResult(String retMessage) {
        if (jsresult != null) jsresult.confirm(retMessage);
    }
    int answer = -1;
    /**
     * Builds the dialog on KUtil.gContext; an empty button text leaves that button off.
     */
    public  int MessageBox(String Title, String MessageText, String LeftBtnText, String RightBtnText) {
        AlertDialog.Builder ab = new AlertDialog.Builder(KUtil.gContext);
        ab.setTitle(Title);   //提示框标题
        ab.setMessage(MessageText);   //提示框的内容
        if (!LeftBtnText.equalsIgnoreCase("")) {
            ab.setPositiveButton(LeftBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    answer = 1;
                    dialog.dismiss();
                    NotifyMessageBoxResult();
                }
            });
        }
        if (!RightBtnText.equalsIgnoreCase("")) {
            ab.setNegativeButton(RightBtnText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    answer = 0;
                    dialog.dismiss();
                    NotifyMessageBoxResult();
                }
            });
        }
        // Closing with back or a touch outside also reports 0, so the pending prompt gets an
        // answer however the box is dismissed.
        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                answer = 0;
                dialog.dismiss();
                NotifyMessageBoxResult();
            }
        });
        dlg = ab.create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        return answer;
    }

    /**
     * 忽略控制台消息
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    }

    //更新进度条
    //进度条的显示取决于onProgressChanged的回调
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only WebViewX carries a progress bar; other views just get the default handling.
        if (view instanceof WebViewX) {
            ProgressBar bar = ((WebViewX) view).progressbar;
            if (bar == null) return;
            // At 100 the bar is hidden; a lower value shows it again if hidden and sets it, so the
            // next page load brings it back.
            if (newProgress == 100) {
                bar.setVisibility(View.GONE);
            } else {
                if (bar.getVisibility() == View.GONE) {
                    bar.setVisibility(View.VISIBLE);
                }
                bar.setProgress(newProgress);
            }
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        int mode = 0;
        if (mode == 2) {
            String url = view.getUrl().trim();
            if (XueLingBao.isAppUrl(url)) {
            }
        }
    }
}
