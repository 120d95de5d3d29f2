/*
 * Static entry points that hosts call to identify the user and device, store typed custom
 * variables, tag events and read a combined ContextData snapshot. Custom variables live in the
 * "AnalyticsCustomData" SharedPreferences file. storeCustomVariable writes it, and
 * getCustomVariable, removeCustomVariable and getCurrentContext read it. Each write or removal
 * also calls PushManager.refreshCustomVariables and updates the voting state on Api. Alias, child
 * id, referrer, install referrer, installer and small icon are custom variables under fixed keys.
 * Nearly every method swallows exceptions and returns a default (empty string, null or false)
 * instead of throwing, so failures surface only as missing data.
 */
package velverix.activitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.AnalyticsTracker;
import velverix.analytics.handler.DeviceMetricsReader;
import velverix.analytics.handler.SessionTracker;
import velverix.context.db.ContextDatabase;
import velverix.context.db.DbRecord;
import velverix.context.utility.NetUtils;
import velverix.context.utility.Prefs;
import velverix.core.model.ApiEnums;
import velverix.ruleengine.pushmanager.PushManager;

public class ContextSdk {
	/**
	 * The instance getters below use only this context. Failures inside them are caught, so they
	 * return their empty defaults instead of throwing.
	 */
	public ContextSdk(Context context){
		this.context=context;
	}
	Context context=null;
	
	/**
	 * Returns true only when Api.isServiceRunning reports the service named after the Api class.
	 * Any exception gives false.
	 */
	public static boolean isVelverixSensing(Context context){	
		
		boolean ret=false;
		try {
			if(Api.isServiceRunning(Api.class.getName(), context)){
				ret=true;
			}
		}catch(Exception e){}
		return ret;
	}
	/**
	 * The alert flag is cleared before the null check, so it is reset even when no activity can be
	 * started. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the view intent.
	 */
	public static void openPlayServiceUpdate(Context context){
		PushManager.showPlayServiceAlert = false;
		try{
		if(context!=null){
		  Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.gms"));        
	      it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      context.startActivity(it);	
		}
		}catch(Exception er){}	
	}
	public static String getSdkVersion() {
		return "SDK_v2.1.4";
	}
	
	/**
	 * Integer form of the same digits as getSdkVersion, so the two should be changed together.
	 */
	public static int getSdkIntVersion() {
		return 214;
	}
	/**
	 * Acts only for a non-empty id that differs, ignoring case, from the stored "sdkDeviceId".
	 * With "ABC" stored, "abc" does nothing, while "XYZ" updates Api.deviceIdVal, persists it,
	 * resets the install referrer and runs InitializeTask.
	 */
	public static void setDeviceId(Context context, String deviceIdVal) {
		if(deviceIdVal!=null){
			if (deviceIdVal.length()>0) {
				
				boolean toreset = true;
				String lastDeviceId = Prefs.getString("sdkDeviceId", context);
				if(lastDeviceId!=null && lastDeviceId.length()>0){
					if(deviceIdVal.equalsIgnoreCase(lastDeviceId)){
						toreset = false;
					}
				}
				if(toreset){
				Api.deviceIdVal = deviceIdVal; 
				Prefs.putString("sdkDeviceId", deviceIdVal, context);
				Api.setDefaultInstallRef(context);
				new InitializeTask(false,context).execute();				
				}			
			}
		}
	}
	
	public String getDeviceId(){
		String val="";
		try{
			val=Api.getDeviceId(context);			
		}catch(Exception e){}
		return val;
	}
	
	public String getAndroidId(){
		String val="";
		try{
			val=Api.getAndroidId(context);			
		}catch(Exception e){}
		return val;
	}

	/**
	 * Reads manifest meta-data. A missing meta-data bundle raises NullPointerException, which is
	 * caught and yields "". A bundle without the key returns null from Bundle.getString.
	 */
	public String getAppKey(){
		String val="";
		try{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			val	= ai.metaData.getString("com.velverix.analytics.appkey");		
		}catch(PackageManager.NameNotFoundException e){
		}catch(NullPointerException e2){}
		return val;
	}
	public String getApiKey(){
		String val="";
		try{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			val	= ai.metaData.getString("com.velverix.analytics.apikey");		
		}catch(PackageManager.NameNotFoundException e){
		}catch(NullPointerException e2){}
		return val;
	}
	public String getAppId(){
		String val="";
		try{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			val	= ai.metaData.getString("com.velverix.analytics.appid");		
		}catch(PackageManager.NameNotFoundException e){
		}catch(NullPointerException e2){}
		return val;
	}
	/**
	 * Each source is read separately, and failures inside a source's own try leave that field at
	 * its default. For location rows, each record overwrites the last, so the final row in query
	 * order wins. A row missing "conf" keeps the type it already set. Events, geo metrics, profile
	 * and interests use only the first row. A profile row that fails to parse reaches the outer
	 * catch, which skips competing apps and interests.
	 */
	public ContextData getCurrentContext(){
		
		ContextData cdata=new ContextData();
		try{
			ContextDatabase db=ContextDatabase.getInstance(context);
			List<DbRecord> list = db.query(ContextDatabase.DbTable.ELocationCachedTbl, 0, "");
			for(DbRecord r:list){
				try{
					JSONObject location = new JSONObject(r.getData());	
					cdata.setLocationTime(r.getTimestamp());
					cdata.setLocationType(location.getString("type"));
					cdata.setLocationConfidence(location.getString("conf"));
					cdata.setLocationProvider(location.getString("provider"));
				}catch(Exception er){}
			}  
			
			List<DbRecord> listEv = db.query(ContextDatabase.DbTable.EEventsFrequentTbl, 0, "");
			if(listEv!=null && listEv.size()>0)
			{
				try{
				for(DbRecord r:listEv){						
					cdata.setEventData(r.getData());
					break;
				}
				}catch(Exception ee){}
			}
			
			// The same preferences file that storeCustomVariable writes, so every stored custom
			// variable appears in the snapshot.
			SharedPreferences mPrefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
			Map<String,?> keys = mPrefs.getAll();
			cdata.setVariablesData(keys);
			
			JSONObject deviceReport=DeviceMetricsReader.getDeviceMetrics(context);
			cdata.setDeviceMetricsData(deviceReport);
			
			List<DbRecord> listGeoMet = db.query(ContextDatabase.DbTable.EGeoFrequentTbl, 0, "");
			if(listGeoMet!=null && listGeoMet.size()>0)
			{
				try{
					DbRecord r=listGeoMet.get(0);
					cdata.setGeoMetricsData(new JSONObject(r.getData()));	
				}catch(Exception er){}
			}
			
			try{
				TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				boolean isRoaming = telephonyManager.isNetworkRoaming(); 
				cdata.setNetworkStatus(isRoaming);
			}catch(Exception e){}
			try{			
				cdata.setNetworkType(NetUtils.getNetworkState(context).getTypeName());
			}catch(Exception e){}
			
			List<DbRecord> listUserProfileMet = db.query(ContextDatabase.DbTable.EUserProfileTbl, 0, "");
			if(listUserProfileMet!=null && listUserProfileMet.size()>0)
			{
				DbRecord r=listUserProfileMet.get(0);
				cdata.setProfileData(new JSONObject(r.getData()));	
			}
			
			String competingApps = Prefs.getString("competingAppLastRecv", context);
			cdata.setCompetingApps(competingApps);
			
			List<DbRecord> listIn = db.query(ContextDatabase.DbTable.EInterestFrequentTbl, 0, "");
			if(listIn!=null)
			{
				try{
					for(DbRecord r:listIn)
					{
						JSONArray jsReceived = new JSONArray(r.getData());
						cdata.setInterestData(jsReceived);
						break;
					}
				}catch(Exception e){}
			}
		}catch(Exception er){}
		
		return cdata;
	}
	/**
	 * Works only below API 14. From API 14, ContextApplication's lifecycle callbacks do the same
	 * tracking, so calling this as well does not count a screen twice.
	 */
	public static void openSession(Activity activity){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			try{
				Api.getInstance().getSessionTracker().trackScreen(activity.getClass().getName());
			} catch (Exception er) {}				
		}
	}
	public static void closeSession(Activity activity){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			try{
				Api.getInstance().getSessionTracker().trackScreen(activity.getClass().getName());			
			} catch (Exception er) {}				
		}
	}	
	public static void setAlias(String aliasId, Context context) {
		try{
	    	setCustomVariable("_alias", aliasId, context);
		}catch(Exception er){}
	}
	public static String getAlias(Context context) {
		String aliasId="";
		try{
		aliasId = (String) getCustomVariable("_alias", context);
		if (aliasId == null){
			aliasId = "";
		}		
		}catch(Exception e){}
		return aliasId;
	}	
	/**
	 * Fields are stored under short keys that getUser reads back. An upload starts only when
	 * nothing was saved before, the saved JSON is empty, or NetUtils.diffJson reports a change. If
	 * the saved string does not parse, the exception is caught, transact stays false and nothing
	 * is sent.
	 */
	public static void setUser(User user, Context context) {
		try{
			JSONObject userJson = new JSONObject();		
			userJson.put("n", user.getName());
			userJson.put("e", user.getEmail());
			userJson.put("p", user.getPhone());
			userJson.put("g", user.getGender());
			userJson.put("d", user.getDob());
			userJson.put("em", user.isEmployed());
			userJson.put("emt", user.getEmploymentType());
			userJson.put("edt", user.getEducationType());
			userJson.put("m", user.isMarried());
			userJson.put("a", user.getAge());
			JSONObject uploadJson = new JSONObject();
			boolean transact=false;
			String lastSent= Prefs.getString("lastUserInfoDataSent", context);
			// Only upload when nothing was sent before or the user data differs from the last upload
			if(lastSent!=null && lastSent.length()>0){
				try{
					JSONObject jsLast = new JSONObject(lastSent);
					if(jsLast!=null && jsLast.length()>0){
					JSONObject changed = NetUtils.diffJson(jsLast, userJson);
					if(changed!=null && changed.length()>0){
						transact = true;
						uploadJson=userJson;
					}
					}else{
						transact = true;
						uploadJson=userJson;
					}
				}catch(Exception e){}
			} else{
				transact = true;
				uploadJson=userJson;
			}
			if(transact){
				new UserInfoUpdateTask(context).execute(uploadJson,userJson);
			}
		}catch(Exception er){}
	}
	/**
	 * Rebuilds the user only from the locally cached "lastUserInfoDataSent". Keys that are absent
	 * give "", 0 or false through the opt getters.
	 */
	public static User getUser(Context context) {
		User user=new User();
		try{
			String lastSent= Prefs.getString("lastUserInfoDataSent", context);
			if(lastSent!=null && lastSent.length()>0){
				JSONObject jsLast = new JSONObject(lastSent);
				user.setName(jsLast.optString("n", ""));
				user.setEmail(jsLast.optString("e", ""));
				user.setPhone(jsLast.optString("p", ""));
				user.setGender(jsLast.optString("g", ""));
				user.setDob(jsLast.optLong("d"));
				user.setEmployed(jsLast.optBoolean("em"));
				user.setEmploymentType(jsLast.optString("emt", ""));
				user.setEducationType(jsLast.optString("edt", ""));
				user.setMarried(jsLast.optBoolean("m"));
				user.setAge(jsLast.optInt("a"));
				
			}
		}catch(Exception er){}
		return user;
	}
	
	public static void setChildId(String childId, Context context) {
		try{
			setCustomVariable("_childId", childId, context);
		}catch(Exception er){}
	}
	public static String getChildId(Context context) {
		String childId="";
		try{
		childId = (String) getCustomVariable("_childId", context);
		if (childId == null){
			childId = "";
		}		
		}catch(Exception e){}
		return childId;
	}	
	
	public static void setReferrer(String referrerId, Context context) {
		try{
			setCustomVariable("_ref", referrerId, context);
		}catch(Exception er){}
	}
	/**
	 * Unlike getAlias and getChildId, this does not turn null into "", so an unset referrer
	 * returns null.
	 */
	public static String getReferrer(Context context) {
		String refId="";
		try{
		refId = (String) getCustomVariable("_ref", context);	
		}catch(Exception e){}
		return refId;
	}
	public static void setInstallReferrer(String anInstallReferrer, Context context ) {
		try{
			setCustomVariable("_installAtt", anInstallReferrer, context);
		}catch(Exception er){}
	}
	public static String getInstallReferrer(Context context ) {
		String referrer="";
		try{
			referrer = (String) getCustomVariable("_installAtt", context);	
			}catch(Exception e){}
			return referrer;
	}
	public static void setInstaller(String installer,Context context ) {
		try{
		setCustomVariable("_installer", installer, context);
		}catch(Exception er){}
	}
	public static String getInstaller(Context context ){
		String installer="";
		try{
			installer = (String) getCustomVariable("_installer", context);	
			}catch(Exception e){}
			return installer;
	}	
	
	/**
	 * The typed overloads limit callers to the five types that storeCustomVariable can write.
	 */
	public static void setCustomVariable(String key, Integer val, Context context)
	{
		try{
		    	storeCustomVariable(key,val, context);
		}catch(Exception er){}
	}
	
	public static void setCustomVariable(String key, Float val, Context context)
	{
		try{
		    	storeCustomVariable(key,val, context);
		}catch(Exception er){}
	}	

	public static void setCustomVariable(String key, Long val, Context context)
	{
		try{
		    	storeCustomVariable(key,val, context);
		}catch(Exception er){}
	}	

	public static void setCustomVariable(String key, String val, Context context)
	{
		try{
		    storeCustomVariable(key,val, context);
		}catch(Exception er){}
	}	
	public static void setCustomVariable(String key, Boolean val, Context context)
	{
		try{
		    storeCustomVariable(key,val, context);
		}catch(Exception er){}
	}	
	/**
	 * A new key is simply added. An existing key with the same value class is overwritten. An
	 * existing key of another class is removed and rewritten in the same editor: an Integer 5
	 * under "_ref" followed by the String "x" queues a remove and a putString, then commits. A
	 * null val throws inside both try blocks, so nothing is written. The voting-state update after
	 * them still runs.
	 */
	private static void storeCustomVariable(String key, Object val, Context context)
	{
		SharedPreferences mPrefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		boolean allowAdd=false;
		boolean allowRemove=false;		
		if (!mPrefs.contains(key)){
 			allowAdd=true;
		}
		try {
			if(!allowAdd){
			Map<String,?> keys = mPrefs.getAll();
			for(Entry<String, ?> entry:keys.entrySet()){
				if(entry.getKey().equals(key)){
				if (val.getClass().getName().equals(entry.getValue().getClass().getName())) {
					allowAdd = true;
				}
				else
				{
					// Stored value has a different type, drop it before writing the new one
					editor.remove(key);
					allowAdd = true;
					allowRemove=true;
				}
			}}}else{
				allowAdd = true;
			}
		}catch(Exception er){
		}
		try {
			if (allowAdd || allowRemove){
				Class cls = val.getClass();
				if (cls.getName().equals(String.class.getName())){
					editor.putString(key, (String) val);
				}
				else if (cls.getName().equals(Integer.class.getName())){
					editor.putInt(key, (Integer) val);
				}
				else if (cls.getName().equals(Float.class.getName())){
					editor.putFloat(key, (Float) val);
				}
				else if (cls.getName().equals(Long.class.getName())){
					editor.putLong(key, (Long) val);
				}
				else if (cls.getName().equals(Boolean.class.getName())){
					editor.putBoolean(key, (Boolean) val);
				}
				// commit writes synchronously, so the refresh that follows sees the new value.
				editor.commit();
				PushManager.refreshCustomVariables(context);
			}
		} catch (Exception er) {}
		
		// Runs whether or not the write happened.
		try{
			String votingType = ApiEnums.Voting.VotingType.VARIABLES.toString();
			Api.getInstance().updateVotingState("votingmgr_already_voted", "votingmgr_voting_type", votingType);  
		}catch(NullPointerException err){		
		}catch (Exception er) {}
	}

	
	/**
	 * Returns String, Integer, Float, Long or Double values unchanged. Any other stored class,
	 * including the Boolean that setCustomVariable can write, falls to the else branch and returns
	 * null. A missing key or any exception also returns null.
	 */
	public static Object getCustomVariable(String key, Context context) {
		try{
		SharedPreferences sharedPref = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);

		if (sharedPref.contains(key)) {
			Map<String,?> keys = sharedPref.getAll();
			for(Entry<String, ?> entry:keys.entrySet()){
				if(entry.getKey().equals(key)){
				Object hold=entry.getValue();		
				if (hold.getClass().getName().equals(String.class.getName())){
					return hold;
				}
				else if (hold.getClass().getName().equals(Integer.class.getName())){
					return hold;
				}
				else if (hold.getClass().getName().equals(Float.class.getName())){
					return hold;
				}
				else if (hold.getClass().getName().equals(Long.class.getName())){
					return hold;
				}
				else if (hold.getClass().getName().equals(Double.class.getName())){
					return hold;
				}
				else
				{
					return null;
				}
			}
			}
		}
		}catch(Exception e){}
		return null;
	}
	

	/**
	 * apply writes asynchronously, unlike the commit in storeCustomVariable. The voting-state
	 * update runs even when the key was absent.
	 */
	public static void removeCustomVariable(String key, Context context) {
		try{
		SharedPreferences mPrefs = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
		
		if (mPrefs.contains(key)){
			SharedPreferences.Editor editor = mPrefs.edit();	 
			editor.remove(key);
			editor.apply();
			PushManager.refreshCustomVariables(context);
		}}catch(Exception er){}
		try{
			String votingType = ApiEnums.Voting.VotingType.VARIABLES.toString();
			Api.getInstance().updateVotingState("votingmgr_already_voted", "votingmgr_voting_type", votingType);  
		}catch(NullPointerException err){		
		}catch (Exception er) {}
	}

	/**
	 * Sends through the session tracker when one exists. Otherwise it falls back to
	 * ContextApplication.appContext, so initSdk must have run first. With a known device id, the
	 * device data and event are sent on the calling thread; without one, the same two calls run in
	 * an AsyncTask off the caller's thread.
	 */
	public static void tagEvent(final String eventName, final Map<String ,String> map){		
		try{
			SessionTracker sessionTracker=Api.getInstance().getSessionTracker();
			if(sessionTracker!=null){
				sessionTracker.trackEvent(eventName, map);
			}else{
				final Context appContext=ContextApplication.appContext;
				final String deviceId = Api.getDeviceId(appContext);
				if(deviceId!=null && deviceId.length()>0){
					SessionTracker.sendDeviceData(appContext);		
					AnalyticsTracker.getInstance(appContext).recordEvent(eventName, map, 1, 1.0);
				}else{
					new AsyncTask<Object, Void, Void>() {
				           protected Void doInBackground(Object[] params) {
				        	   final Context appContext=(Context) params[0];
				        	   final String eventName=(String) params[1];
				        	   final Map<String ,String> map=(Map<String ,String>) params[2];				        	   				        	   
								SessionTracker.sendDeviceData(appContext);		
								AnalyticsTracker.getInstance(appContext).recordEvent(eventName, map, 1, 1.0);
				        	   return null;
				           }
						  }.execute(appContext,eventName,map);
				}
			}
		}catch(Exception e){}
	}
	
	public static void setSmallIcon(String resourceName, Context context) {
		try{
	    	setCustomVariable("notificationSmallIcon", resourceName, context);
		}catch(Exception er){}
	}
	
	public static HashMap<String,Object> gatherDeepLinkData(Intent intent){
		HashMap<String,Object> deepLinkData=null;
		try{
		if(intent!=null){
			Uri u=intent.getData();
			if(u!=null){
			String v=u.toString();
			if(v!=null && v.length()>0 && intent!=null && intent.getData()!=null && intent.getData().getPath()!=null){
				Set<String> qp=intent.getData().getQueryParameterNames();
				if(qp!=null && qp.size()>0){
					deepLinkData=new HashMap<String,Object>();
					for(String param:qp){
						deepLinkData.put(param, intent.getData().getQueryParameter(param));
					}
				}
			}
			}
		}
		}catch(Exception er){}
		return deepLinkData;
	}
	/**
	 * Negative input is stored as 0. True means the value reached Prefs.putInt.
	 */
	public static boolean setSessionTimeout(int millies, Context context) {
		boolean status=false;
		try{
			if(millies<0){
				millies=0;
			}
			Prefs.putInt("lastSessionTimeout", millies, context);
			status=true;
		}catch(Exception er){}
		return status;
	}
	/**
	 * Starts at 30 and keeps it when reading throws or the stored value is negative. A negative
	 * value passed to setSessionTimeout is stored as 0, so it reads back as 0, not 30.
	 */
	public static int getSessionTimeout(Context context) {
		int millies=30;
		try{
			millies=Prefs.getInt("lastSessionTimeout", context);
			if(millies<0){
				millies=30;
			}
			
		}catch(Exception er){}
		return millies;
	}
}
