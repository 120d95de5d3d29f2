/*
 * Mutable holder for one snapshot of device, location, event, profile and custom-variable data,
 * filled by ContextSdk.getCurrentContext through its setters. Most getters return the stored field
 * as is. The location getters normalise: the provider falls back to an empty string, the type
 * string maps to an ApiEnums.Geo.LocationType, and the confidence string is parsed into a float.
 */
package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.core.model.ApiEnums;

public class ContextData {
	public void setInterestData(JSONArray interestData) {
		this.interestData = interestData;
	}
	public JSONArray getUserInterestData(){return this.interestData;}
	public void setEventData(String eventData) {
		this.eventData = eventData;
	}
	public String getEventData(){return this.eventData;}
	/**
	 * Entries are copied into a new HashMap, so later additions or removals in the caller's map do
	 * not show here. A null map throws NullPointerException at entrySet.
	 */
	public void setVariablesData(Map<String, ?> variablesData) {
		this.variablesData = new HashMap<String,Object>();

		for(Entry<String, ?> entry:variablesData.entrySet()){
			this.variablesData.put(entry.getKey(), entry.getValue());
		}

	}
	public HashMap<String,Object> getVariablesData(){return this.variablesData;}
	public void setDeviceMetricsData(JSONObject deviceMetricsData) {
		this.deviceMetricsData = deviceMetricsData;
	}
	public JSONObject getDeviceMetricsData(){return this.deviceMetricsData;}
	public void setGeoMetricsData(JSONObject geoMetricsData) {
		this.geoMetricsData = geoMetricsData;
	}
	public JSONObject getGeoMetricsData(){return this.geoMetricsData;}

	/**
	 * getCurrentContext fills this from TelephonyManager.isNetworkRoaming, so true means the
	 * device is roaming.
	 */
	private boolean networkStatus=false;
	public void setNetworkStatus(boolean networkStatus) {
		this.networkStatus = networkStatus;
	}	
	public boolean getNetworkStatus(){return this.networkStatus;}

	private String networkType="";
	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}	
	public String getNetworkType(){return this.networkType;}

	public void setProfileData(JSONObject profileData) {
		this.profileData = profileData;
	}
	public JSONObject getProfileData(){return this.profileData;}
	public void setCompetingApps(String competingApps) {
		this.competingApps = competingApps;
	}
	public String getCompetingApps(){return this.competingApps;}

	public void setHomeLocation(Location homeLocation) {
		this.homeLocation = homeLocation;
	}
	public Location getHomeLocation(){return this.homeLocation;}
	public void setOfficeLocation(Location officeLocation) {
		this.officeLocation = officeLocation;
	}
	public Location getOfficeLocation(){return this.officeLocation;}
	public void setLocationProvider(String locationProvider) {
		this.locationProvider = locationProvider;
	}
	/**
	 * Returns "" for both a null and an empty provider, so callers never receive null.
	 */
	public String getLocationProvider(){
		String provider="";
		if(this.locationProvider!=null && this.locationProvider.length()>0){
			provider = this.locationProvider;
		}		
		return provider;
	}
	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}
	public long getLocationTime(){return this.locationTime;}
	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}
	/**
	 * A null type is replaced by "" in the field itself before matching. Matching ignores case:
	 * for example "Office" gives OFFICE and "transit" gives TRANSPORT. Empty or unrecognised
	 * strings fall through to the OTHER default.
	 */
	public ApiEnums.Geo.LocationType getLocationType(){
		if(this.locationType==null){
			this.locationType="";
		}
		ApiEnums.Geo.LocationType locT=ApiEnums.Geo.LocationType.OTHER;
		if (this.locationType.equalsIgnoreCase("home")){
			locT=ApiEnums.Geo.LocationType.HOME;
		} else if (this.locationType.equalsIgnoreCase("office")){
			locT=ApiEnums.Geo.LocationType.OFFICE;
		} else if (this.locationType.equalsIgnoreCase("other")){
			locT=ApiEnums.Geo.LocationType.OTHER;
		} else if (this.locationType.equalsIgnoreCase("transit")){
			locT=ApiEnums.Geo.LocationType.TRANSPORT;
		} 		
		return locT;
	}
	public void setLocationConfidence(String locationConfidence) {
		this.locationConfidence = locationConfidence;
	}
	/**
	 * The confidence is kept as text and parsed on each call. Null, empty or unparsable text (for
	 * example "high") gives 0.0f, while "0.75" gives 0.75f.
	 */
	public float getLocationConfidence(){
		float confidence=0.0f;
		if(this.locationConfidence!=null && this.locationConfidence.length()>0){
			try{
				confidence = Float.parseFloat(this.locationConfidence);			
			}catch(Exception er){}
		}
		return confidence;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public long getDate(){return this.date;}
	
	private String extraText="";
	/**
	 * Starts as an empty array, while the JSON object fields below stay null until set. A caller
	 * can still set it to null.
	 */
	private JSONArray interestData=new JSONArray();
	private String eventData="";
	private HashMap<String,Object> variablesData=null;
	private JSONObject deviceMetricsData=null;
	private JSONObject geoMetricsData=null;
	private JSONObject profileData=null;
	private String competingApps="";
	private String locationProvider="";
	private String extraKey="";
	private String extraLabel="";
	private String locationType="";
	private long locationTime=0;
	private String locationConfidence="";
	/**
	 * Stays 0 until setDate is called.
	 */
	private long date;
	
	private Location homeLocation;
	private Location officeLocation;
	
}
