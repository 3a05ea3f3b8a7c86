/*
 * Base helper for custom dialogs: ShowDialog creates and shows an AlertDialog, swaps its window
 * content for the given layout, then calls the OnInitView hook so subclasses can fill in their
 * views. The item helpers look views up in that window by id and quietly skip any that are
 * missing. They require ShowDialog to have run first, because window is null until then. Dismiss
 * and the dismiss listener both clear alertDialog, so a second Dismiss does nothing.
 */
package com.quaderel.parent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melvavel.R;

public class AlertView
{
    protected Context context;
    protected AlertDialog  alertDialog;
    protected Window window;

    /**
     * 构造函数
     * @param context
     */
    public AlertView(Context context) {
        super();
        this.context = context;
    }
    
    /**
     * 设置界面布局view
     * @param layoutId
     */
    Window InitLayoutView(int layoutId)
    {
        // The content view is set only after show(), so the given layout replaces the dialog's
        // default content. A touch outside the dialog also dismisses it.
        alertDialog= new AlertDialog.Builder(context).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        window = alertDialog.getWindow();
        window.setContentView(layoutId);
        
        // Every dismissal, including an outside touch, reaches the OnDismiss hook.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                OnDismiss();
            }
        });

        
        return window;
    }
    
    /**
     * 获取AlertDialog
     * @return
     */
    public AlertDialog GetAlertDialog()
    {
        return alertDialog;
    }

    /**
     * 获取Item
     * @param id
     * @return
     */
   View FindView(int id)
    {
        return window.findViewById(id) ;
    }
    
    /**
     * 设置item文字信息
     * @param id
     * @param text
     */
    void SetItemText(int id, String text)
    {
        TextView textView = (TextView)window.findViewById(id);
        if(textView!=null)
            textView.setText(text);
    }
    
    /**
     * 设置item文字信息颜色
     * @param id
     * @param color
     */
    void SetItemColor(int id,int color)
    {
        TextView textView = (TextView)window.findViewById(id);
        if(textView!=null)
        {
            textView.setTextColor(color);
        }
    }
    
    /**
     * 设置item背景图片
     * @param id
     * @param drawableResId
     */
    void SetItemBackground(int id,int drawableResId)
    {
        View view = window.findViewById(id);
        if(view!=null)
            view.setBackgroundResource(drawableResId);

    }

    /**
     * 获取item的宽度
     * @param id
     * @return
     */
    int GetItemWidth(int id)
    {
        // Returns 0 when the view is missing. Otherwise it returns the layout parameter, which can
        // be the negative MATCH_PARENT or WRAP_CONTENT constant rather than a measured pixel
        // width.
        View view = window.findViewById(id);
        if(view==null)
            return 0;
        android.view.ViewGroup.LayoutParams layoutParams =view.getLayoutParams();
        return layoutParams.width;
    }

    /**
     * 设置item的宽度
     * @param id
     * @param width
     */
    void SetItemWidth(int id,int width)
    {
        View view = window.findViewById(id);
        if (view != null)
        {
            android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * 设置item是否可见
     * @param id
     * @param blShow
     */
    void ShowItem(int id, boolean blShow)
    {
        View view=FindView(id);
        if(view!=null)
        {
            if(blShow)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定Button监听
     * @param id
     * @param onClickListener
     */
    void SetOnClickListener(int id,View.OnClickListener onClickListener )
    {
        View view =FindView(id);
        if (view != null)
        {
            // The view's own id is stored as a tag under key R.id.button_ok, so a single listener
            // shared by several views can tell which one was clicked.
            view.setTag(R.id.button_ok,id);
            view.setOnClickListener(onClickListener);
        }
    }
    
    /**
     * 显示对话框
     */
    public Window ShowDialog( int layoutId)
    {
        // The layout must be in place before OnInitView runs, because subclasses look up their
        // views in it.
        InitLayoutView(layoutId);
        OnInitView(window);
        return window;
    }
    /**
     * 初始化item信息 继承需要重写
     */
    protected void OnInitView(Window window)
    {

    }

    /**
     * dialog释放  需要重写
     */
    protected void OnDismiss()
    {
        // The base version drops the reference so Dismiss becomes a no-op; an override that skips
        // super keeps it.
        alertDialog=null;
    }
    
    /**
     * 释放dailog
     */
    public void Dismiss()
    {
        // The guard makes repeated calls, or calls after an outside-touch dismissal, do nothing.
        if(alertDialog!=null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }
    
}
