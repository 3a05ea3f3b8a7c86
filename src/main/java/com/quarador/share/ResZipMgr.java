/*
 * Keeps a local folder of resources unpacked from zip archives, either one asset zip with its own
 * URL or a list of zips under a shared base URL. A null zips list selects single mode throughout.
 * InitCheckRes unpacks the bundled zips into localPath when forced, when the home file is missing,
 * or when the bundled version2.json is newer. CheckUpdateRes downloads into localPath/download on
 * a background thread, unpacks the fetched archives and can report to a Handler.
 */
package com.quarador.share;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ResZipMgr {
	
	private String assetsZip = null;
	private String localPath = null;
	private String urlZip	 = null;
	private	String homeFile = null;
	
	private String zips[] = null;
	private String urlBase   = null;
	
	/**
	 * Any trailing slash is stripped from localPath, because every path below is joined as
	 * localPath + "/" + name.
	 */
	public ResZipMgr(String assetsZip,String localPath,String urlZip,String homeFile) {
		this.assetsZip = assetsZip;
		if (localPath.endsWith("/"))
			this.localPath = localPath.substring(0,localPath.length() - 1);
		else
			this.localPath = localPath;
		this.urlZip = urlZip;
		this.homeFile = homeFile;
	}
	
	/**
	 * urlBase is given a trailing slash, so base "res" and zip "a.zip" give the URL "res/a.zip".
	 */
	public ResZipMgr(String zips[],String localPath,String urlBase,String homeFile) {
		this.zips = zips;
		if (localPath.endsWith("/"))
			this.localPath = localPath.substring(0,localPath.length() - 1);
		else
			this.localPath = localPath;
		if (urlBase.endsWith("/"))
			this.urlBase = urlBase;
		else 
			this.urlBase = urlBase + "/";
		this.homeFile = homeFile;
	}
		
	/**
	 * Returns null when the directory cannot be created.
	 */
	static public String BuildLocalPath(String folderName) {
		String strPath = KFile.getFilePath(folderName);
		if (!KFile.MKDir(strPath)) {
			strPath = null;
		}
		return strPath;
	}
	
	public String GetLocalResPath(String filename) {
		return String.format("%s/%s", localPath,filename);
	}
	public String GetHomeFile() {
		// With no home file this yields localPath + "/", the folder itself.
		return GetLocalResPath(homeFile == null ? "" : homeFile);
	}
	public String GetLocalWebResPath(String filename) {
		return String.format("file://%s/%s",localPath,filename);
	}
	
	/**
	 * Returns -1 when nothing needed unpacking. In list mode it returns the sum of per-zip
	 * results, so three zips with one missing asset give -1.
	 */
	public int InitCheckRes(boolean blForceUnzipAssetsRes) {
		int ret = -1;
		if (blForceUnzipAssetsRes || homeFile == null || !KFile.isFileExist(GetHomeFile()) || checkLocalVersion() != -1) {
			if (zips == null) {
				ret = UnzipAssetZip(assetsZip);
			} else {
				ret = 0;
				for (int i = 0 ; i < zips.length; ++i) {
					ret += UnzipAssetZip(zips[i]);
				}
			}
		}
		return ret;
	}
	
	// Returns -1 when the local resources are at least as new as the bundled ones, otherwise 0.
	public int checkLocalVersion() {
		String verFile = GetLocalResPath("version2.json");
		String localVersionStr = KFile.readFileData(verFile);
		// With no local version2.json, or when either file fails to parse, it falls through to 0,
		// so the assets get unpacked.
		if(localVersionStr != null) {
			InputStreamReader isReader = new InputStreamReader(KFile.openAssetFile("version2.json"));
			BufferedReader buffReader = new BufferedReader(isReader);
			try {
				String line;
				StringBuilder apkVersionStr = new StringBuilder();
				while ((line = buffReader.readLine()) != null) {
					apkVersionStr.append(line);
				}
				// optInt gives 0 for a missing key. Bundled 6 against local 5 returns 0, and 5
				// against 5 returns -1.
				int apkVersion = new JSONObject(apkVersionStr.toString()).optInt("version");
				int localVersion = new JSONObject(localVersionStr).optInt("version");
				if (apkVersion <= localVersion) {
					return -1;
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (isReader != null) {
						isReader.close();
					}
					if (buffReader != null) {
						buffReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return 0;
	}
	/**
	 * The parameter shadows the field. Returns -1 when the asset cannot be opened, and otherwise
	 * stores the APK time against this zip name.
	 */
	public int UnzipAssetZip(String assetsZip) {
		InputStream inputStream = KFile.openAssetFile(assetsZip);
		if (inputStream == null) return -1;
		
		XZip.UnZipFolderExAndGetTime(inputStream, localPath);

		long lastApkTime = KUtil.GetApkTime();
		KHttp.SetZipTime(assetsZip, lastApkTime);
		return 0;
	}
	
	public void CheckUpdateRes() {
		CheckUpdateRes(null,0,null);	
	}
	/**
	 * The work runs on a new thread, so nothing is known when this returns. handle may be null.
	 */
	public void CheckUpdateRes(final Handler handle,final int updateResWhat,final String valName) {	
		new Thread() {
			@Override
			public void run() {
				CheckUpdateRes_I(handle,updateResWhat,valName);
			}
		}.start();
	}
	
	/**
	 * All downloads run before any unzip. The returned value comes from the last step run, for
	 * example the last unzip, or -100 when no download succeeded.
	 */
	int CheckUpdateRes_I(Handler handle,int updateResWhat,String valName) {
		Log.v("CheckUpdateRes","start");
		boolean [] blUpdate = new boolean[zips == null ? 0 : zips.length];	
		int ret = 0;
		if (zips == null) {
			ret = CheckDownloadRes_zip(assetsZip,urlZip);
			// A positive download result is treated as a fresh archive that needs unpacking.
			if (ret > 0) {
				ret = CheckUnzipRes_zip(assetsZip);
			}	
		} else {
			for(int i = 0; i < zips.length; ++i ) {
				ret = CheckDownloadRes_zip(zips[i],urlBase + zips[i]);
				if (ret  > 0) {
					blUpdate[i] = true;
				} else {
					blUpdate[i] = false;
				}
			}
		}
		// In single mode blUpdate has length 0, so this loop is skipped.
		for(int i = 0; i < blUpdate.length; ++i ) {
			if (blUpdate[i] ) {
				ret = CheckUnzipRes_zip(zips[i]);
				
				Log.v("CheckUpdateRes",zips[i] + " = " + String.valueOf(ret));
			}
		}
		if (handle != null) {
			Message msg = new Message();	
	        msg.what = updateResWhat;
	        // ret is autoboxed to an Integer in msg.obj.
	        msg.obj = ret;
	        handle.sendMessage(msg);
		}
		return ret;
	}
	
	public int UnzipRes(String saveFile) {
		int ret = 0;
		if (!XZip.UnZipFolder(saveFile,localPath)) {
			KFile.DeleteFile(saveFile);
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Saves to localPath/download/<zip>. Any negative result becomes -100, which keeps it apart
	 * from the unzip failure value -1.
	 */
	int CheckDownloadRes_zip(String zip,String url) {
		String strPath = this.localPath;
		
		int ret = KHttp.DownloadFileEx(strPath + "/download/" + zip, 
				url, zip, null);
		if (ret < 0) {
			ret = -100;
		}
		return ret;
	}
	
	/**
	 * Reads the archive from the same path CheckDownloadRes_zip wrote to. On failure the archive
	 * is deleted and -1 is returned.
	 */
	int CheckUnzipRes_zip(String zip) {
		String strPath = this.localPath;
		String saveFile = strPath + "/download/" + zip;
		int ret = 0;
		if (!XZip.UnZipFolder(saveFile,strPath)) {
			KFile.DeleteFile(saveFile);
			ret = -1;
		}
		return ret;
	}

}
