/*
 * Records app-usage events by building report URLs from values kept in SharedPreferences and
 * sending them over HTTP. OnAppLaunching must run first, because it stores the session id, client
 * id and base URL that UserAction and ResourceAction read back. OnAppTerminate replaces the
 * session id with a marker so the next launch makes a new one. Both action methods send through
 * DoNetWork, which only logs the reply.
 */
package com.zs.appstatistics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zs.appstatistics.net.HttpCallback;
import com.zs.appstatistics.net.HttpEngine;
import com.zs.appstatistics.sqllite.CommonDataSave;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DeviceInfo;
import com.zs.appstatistics.utils.DateFormatUtils;

/**
 * @name:打点统计
 */
public class StatisticsObj {
	
	/**
	 * Context used for every preference read and write, held for this object's lifetime.
	 */
	public Context iContext;
	public StatisticsObj(Context context) {
		iContext=context;
	}
	
	/**
	 * @name:数据初始化，生成sid和clientid
	 * @note: 进行sid等数据的保存
	 * @param baseurl
	 */
	public void OnAppLaunching(String baseurl){
		// A missing key reads back as an empty string from the preference store, so the null check
		// below is a second guard.
		String sid=CommonDataSave.getKeyValueObj(iContext, "sid");
		if(sid ==null)
			sid="";
		// A missing sid or the "isFirst" marker left by OnAppTerminate is replaced by the current
		// time in yyyyMMddHHmmss form, a 14-digit string. An existing sid is kept and saved again
		// unchanged.
		if(TextUtils.isEmpty(sid) || sid.equals("isFirst")){
			sid=DateFormatUtils.formatDate(AppUtils.currentTime(), "yyyyMMddHHmmss");
		}
		CommonDataSave.saveKeyObj(iContext, "sid", sid);
		
		//保存clientid
		String guid=CommonDataSave.getKeyValueObj(iContext, "clientid");
		// The client id is made once. When the device id is null or the text "null", nothing is
		// stored, and both action methods then return false.
		if(TextUtils.isEmpty(guid)){
			guid=DeviceInfo.getInstance(iContext).getDeviceId(iContext);
			if(guid!=null && !guid.equals("null")){
				CommonDataSave.saveKeyObj(iContext, "clientid", "guest"+guid);
			}		
		}	
		
		// Overwritten on every launch, so the latest base URL is the one the action methods use.
		CommonDataSave.saveKeyObj(iContext, "BaseUrl", baseurl);
	}
	
	/**
	 * @name:退出时将sid置为isFirst，下次启动时重新生成sid
	 */
	public void OnAppTerminate(){
		CommonDataSave.saveKeyObj(iContext, "sid", "isFirst");
	}
	/**
	 * @name:用户访问接口，上报用户操作
	 * @param uid 可空
	 * @param actiontitle  必填
	 * @return 有sid和clientid时上报并返回true
	 */
	public boolean UserAction(String uid,String actiontitle){
		boolean bGetSucess=false;
		String sid=CommonDataSave.getKeyValueObj(iContext, "sid");
		String sclientid=CommonDataSave.getKeyValueObj(iContext, "clientid");
		String baseurl=CommonDataSave.getKeyValueObj(iContext, "BaseUrl");

		// The report is sent only when both ids exist. True means the request was started, not
		// that the server accepted it.
		if(!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(sclientid)){
			
			// The action URL is the stored base URL with the title appended; no separator is
			// added.
			String newUrl=baseurl+actiontitle;
			String contect="http://stats.kidsbooks.example:443/zsfenxi/data?action=save";
			// A null uid falls back to the session id.
			contect+="&uid="+(uid==null ? sid : uid);
			contect+="&clientid="+sclientid;
			contect+="&sid="+sid;
			contect+="&actiontitle="+AppUtils.encode(actiontitle);
			contect+="&actionurl="+AppUtils.encode(newUrl);
			contect+="&resourceid=UserAction";
			DoNetWork(contect);
			bGetSucess=true;
		}
		return bGetSucess;
	}
	
	/**
	 * @name:资源访问接口
	 * @param uid 可空
	 * @param actiontitle  必填
	 * @param actionurl    可空
	 * @param resourceid   必填
	 * @return 有sid和clientid时上报并返回true
	 */
	public boolean ResourceAction( String uid,String actiontitle,String actionurl,String resourceid){
		boolean bGettSucess=false;
		String sid=CommonDataSave.getKeyValueObj(iContext, "sid");
		String sclientid=CommonDataSave.getKeyValueObj(iContext, "clientid");
		String baseurl=CommonDataSave.getKeyValueObj(iContext, "BaseUrl");
		if(!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(sclientid)){
			// Only a null actionurl is replaced; an empty string is sent as given.
			if(actionurl==null){
				actionurl=baseurl+actiontitle;
			}
			String contect="http://stats.kidsbooks.example:443/zsfenxi/data?action=save";
			contect+="&uid="+(uid==null ? sid : uid);
			contect+="&clientid="+sclientid;
			contect+="&sid="+sid;
			contect+="&actiontitle="+AppUtils.encode(actiontitle);
			contect+="&actionurl="+AppUtils.encode(actionurl);
			contect+="&resourceid="+resourceid;
			DoNetWork(contect);
			bGettSucess=true;
		}
		return bGettSucess;
	}
	
	/**
	 * Each call makes a new HttpEngine that runs the request on its own thread and returns at
	 * once. The callback only logs the body on the main thread.
	 */
	public void DoNetWork(String ulr){
		if(ulr !=null){
			HttpEngine engine=new HttpEngine( new HttpCallback() {
				
				//记录返回结果
				@Override
				public void httpFinished(String result) {
					Log.v("DoNetWork__httpFinished", result);
				}
			});
			engine.getHtmlBytes(ulr, null, false, "utf-8");
		}
	}

}
