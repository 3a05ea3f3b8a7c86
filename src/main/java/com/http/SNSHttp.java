/*
 * Makes synchronous parent-account calls through the inherited DoPost and DoGet, building request
 * URLs from HomeWBMgr templates.
 */
package com.http;

import android.util.Log;

import com.quaderel.parent.HomeWBMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SNSHttp extends SyncHttp {
    public int CheckParentNickName(String newNickname) {
        // Result codes: the server's reply parsed as an int, 1 when DoPost returns null, and -1
        // when anything throws, including a non-numeric reply.
        int result = -1;
        try {
            String reqUrl = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_PARENT_CHECKNICKNAME);
            String form = "newusername=" + URLEncoder.encode(newNickname, "utf-8");
            String ret = DoPost(reqUrl, form);
            Log.e("ret", ret + "");
            if (ret != null)
                result = Integer.parseInt(ret);
            else
                result = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean SetParentProfile(String newNickName, int gender, int age) {
        String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_UPDATE_PARENTPROFILE);
        try {
            url = url.replace("myname", URLEncoder.encode(newNickName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Placeholders in the URL template are replaced in turn. Gender is shifted by one, so 0 is
        // sent as 1. A failed name encoding leaves the myname placeholder in place.
        url = url.replace("mygender", String.valueOf(gender + 1));
        url = url.replace("myage", String.valueOf(age));
        return DoGet(url) != null;

    }
}
