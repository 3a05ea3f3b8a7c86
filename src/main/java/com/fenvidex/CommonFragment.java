/*
 * Provides a base support-library Fragment that inflates the layout held in layoutID, keeps the
 * host activity in mActivity, and can put itself into a container or remove itself through
 * FragmentTransactions. Static counters are shared by all instances and track how many objects
 * exist and how many sit between onCreate and onDestroy, and each construction takes the next
 * sequence number as its tag. onCreateView and onViewCreated fill mActivity, so getAllChildViews,
 * CreateButton, RemoveFragment and GetBackStackEntryCount must run after the view is created and
 * before DoClear resets it. Subclasses override the back and forward hooks to take those key
 * presses.
 */
package com.fenvidex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvavel.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CommonFragment extends Fragment {
    static String TAG = "CommonFragment";
    public View viewThis = null;
    public FragmentActivity mActivity;

    //测试开销
    public static long mDebugObjCount = 0; //临时调试各对象开销，实例个数
    public static long mDebugTraceCount = 0;  //临时调试View对象开销，Create -- destroy期间个数
    /**
     * Only ever incremented, so each new instance gets a distinct sequence number; unlike
     * mDebugObjCount it is not lowered in finalize.
     */
    public static long mFragRefCount = 0;

    /**
     * Read in onCreateView, so a subclass must assign it in its constructor, before the view is
     * inflated.
     */
    public int layoutID = R.layout.common_fragment;
    public boolean blCanRemove = true;
    public String tagFrag;
    public long tagID;

    /**
     * For example, the third instance built in a process gets tagFrag "frag_3" and tagID 3; that
     * tag later names its back-stack entry in SwitchToThisFragment.
     */
    public CommonFragment() {
        mDebugObjCount++;
        mFragRefCount++;
        tagFrag = "frag_" + mFragRefCount;
        tagID = mFragRefCount;
    }

    /**
     * Runs only when the garbage collector reclaims the object, so mDebugObjCount falls at an
     * unpredictable time after onDestroy.
     */
    @Override
    protected void finalize() {
        Log.e(TAG, "finalize  - " + tagFrag);
        mDebugObjCount--;
    }

    /**
     * After this, every method that reads mActivity throws a NullPointerException until
     * onCreateView runs again.
     */
    public void DoClear() {
        viewThis = null;
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mDebugTraceCount++;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy - " + tagFrag);
        mDebugTraceCount--;
        super.onDestroy();
    }

    /** 读取Layout，并返回给onViewCreated()处理 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        this.viewThis = inflater.inflate(layoutID, container, false);   //读取布局
        mActivity = getActivity();  //在这个时候getActivity返回外层的Activity
        return viewThis;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Set again here so mActivity is filled even when a subclass overrides onCreateView
        // without calling this version.
        mActivity = getActivity();
        super.onViewCreated(view, savedInstanceState);
    }

    //在Activity监听到返回键后，调用当前的Fragment处理返回键动作
    public boolean onBackPressedFragment(boolean blTestOnly) {
        return false;       //如果返回false，则由Act执行自己的OnBack()处理
    }
    /**
     * Same contract as the back hook: blTestOnly only asks whether the fragment could act, and the
     * base class never does, so the activity handles the key.
     */
    public boolean onForwardPressedFragment(boolean blTestOnly) {
        return false;
    }

    /**
     * Starts from the window's decor view, so the list covers the whole activity window, not just
     * this fragment's layout.
     */
    public List<View> getAllChildViews() {
        View view = mActivity.getWindow().getDecorView();
        return getAllChildViews(view);
    }

    /**
     * Depth-first, pre-order: each child is added before its own descendants, e.g. a group holding
     * A (with child A1) and B gives [A, A1, B]. The starting view is never included, and a
     * non-ViewGroup yields an empty list.
     */
    private List<View> getAllChildViews(View view) {
        List<View> allchildren = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewchild = vp.getChildAt(i);
                allchildren.add(viewchild);
                allchildren.addAll(getAllChildViews(viewchild));
            }
            return allchildren;
        }
        return allchildren;
    }

    //在当前的Activity之上，增加一个Button，点击后隐藏该Button
    void CreateButton(LinearLayout layout) {
        //创建子容器LinearLayout
        LinearLayout linearlayout = new LinearLayout(mActivity.getApplicationContext());
        // The 200 width is in raw pixels, not density-independent units.
        LinearLayout.LayoutParams newvp = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
        newvp.setMargins(0, 10, 0, 10);
        linearlayout.setLayoutParams(newvp);
        //创建子成员Button
        Button b = new Button(mActivity.getApplicationContext());
        WindowManager.LayoutParams newvp2 = new WindowManager.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
        b.setLayoutParams(newvp2);
        b.setText("button");
        b.setTextColor(Color.RED);
        //将Button成员添加到LinearLayout
        linearlayout.addView(b);

        //获取根ViewGroup，并添加LinearLayout
        getRootView(mActivity);
        // The new LinearLayout goes into the android.R.id.content frame, so it is drawn over the
        // activity's content view.
        ViewGroup root = GetRootVG();
        root.addView(linearlayout);
        //设置Button的删除功能
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                ViewGroup root = GetRootVG();
                root.removeView(v);
            }
        });
    }

    /**
     * Goes through getActivity() rather than mActivity, so it works only while the fragment is
     * attached.
     */
    ViewGroup GetRootVG() {
        Activity act = getActivity();
        View decorview = act.getWindow().getDecorView();
        return (ViewGroup) decorview.findViewById(android.R.id.content);
    }

    /**
     * Returns the first child of the content frame, which is the root view set with
     * setContentView.
     */
    View getRootView(Activity context) {
        //其实context就是对应的Activity,findViewById()隶属于activity
        return ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
    }

    void gc() {
        System.gc();
    }

    public void SwitchToThisFragment(FragmentActivity activity,int id,boolean blReplace)
    //通常FragActivity是当前的Activity ,Act中要有一个嵌入Fragment的Frame
    {
        FragmentTransaction trans = null;
        // Because the parameter is already typed FragmentActivity, this test only fails when
        // activity is null, and then nothing is committed.
        if (activity instanceof FragmentActivity) {
            trans = activity.getSupportFragmentManager().beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);  //注意，setTransition()用于处理replace，所以需要在这里调用
            // With blReplace true no back-stack entry is added, so back does not return to the
            // fragment that was replaced; with false the entry is named tagFrag.
            trans.replace(id, this);  //替换Frame容器中的子容器，即当前显示的那个子容器
            if (!blReplace)
                trans.addToBackStack(this.tagFrag); //这个是将子容器处理到栈的，有了这句话在back时要持续的回去。
        }
        // commit() is skipped when the transaction recorded no operation; a committed transaction
        // runs asynchronously.
        if(trans != null && trans.isEmpty() == false) {
            trans.commit();
        }
    }

    /**
     * Uses mActivity, so with mActivity null the instanceof check fails and nothing is removed.
     */
    public void RemoveFragment()
    {
        FragmentTransaction trans = null;
        if(mActivity instanceof FragmentActivity)
        {
            trans = mActivity.getSupportFragmentManager().beginTransaction();
            trans.remove(this);
        }
        if(trans != null && trans.isEmpty() == false) {
            trans.commit();
        }
    }

    public int GetBackStackEntryCount()
    {
        // Counts every entry on this manager, including those added by SwitchToThisFragment with
        // blReplace false.
        int countBack = mActivity.getSupportFragmentManager().getBackStackEntryCount();
        return countBack;
    }
}
