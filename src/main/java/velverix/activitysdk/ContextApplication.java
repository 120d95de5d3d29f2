/*
 * Records crashes and screen changes for the SDK. initSdk stores the application context in the
 * static appContext, which ContextSdk.tagEvent reads when no session tracker exists. It then wraps
 * the existing default uncaught-exception handler so each crash is tagged with its stack trace
 * before the earlier handler runs. On API 14 and above it also reports each activity's class name
 * to the session tracker when the activity resumes or pauses.
 */
package velverix.activitysdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ContextApplication extends Application {
	public static Context appContext=null;
	@Override
	public void onCreate() {
		super.onCreate();
		initSdk(getApplicationContext(),this);
	}

	/**
	 * The stack trace is printed into a string. If that fails, it stays empty and the "_app_crash"
	 * event is sent without a "stack" key.
	 */
	public static void handleUncaughtException(Thread thread, Throwable throwable) {

		String stackTrace="";
		try{			
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));		
		stackTrace = writer.toString();
		}catch(Exception e){}

		HashMap<String, String> segmentation=new HashMap<String, String>();
		if(stackTrace!=null && stackTrace.length()>0){
			segmentation.put("stack", stackTrace);
		}
		System.out.println("Telemetrix crash event caching");
		ContextSdk.tagEvent("_app_crash", segmentation);
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void initSdk(Context context, Application app){
		// Set before the handler is installed, so a crash after this point can reach
		// ContextSdk.tagEvent's fallback path with a usable context.
		appContext=app.getApplicationContext();
		// The earlier handler is captured before being replaced, so the app's existing crash
		// behaviour still runs after the crash event is tagged.
		final UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
	        @Override
	        public void uncaughtException(Thread thread, Throwable throwable) {
	        	System.out.println("Telemetrix crash event caught");
	        	ContextApplication.handleUncaughtException(thread, throwable);
	        	System.out.println("Telemetrix crash event sent");
	            previousHandler.uncaughtException(thread, throwable);
	        }

	    });
        // registerActivityLifecycleCallbacks exists from API 14. Below that,
        // ContextSdk.openSession and closeSession make the same trackScreen calls by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        	app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            	   
				@Override
				public void onActivityStopped(Activity activity) {
				}
				@Override
				public void onActivityStarted(Activity activity) {
				}
				@Override
				public void onActivitySaveInstanceState(Activity activity,Bundle outState) {
				}
				@Override
				public void onActivityResumed(Activity activity) {
					try{
						// Resume and pause both report the same class name. Exceptions are
						// swallowed so a tracker failure cannot break the activity lifecycle.
						Api.getInstance().getSessionTracker().trackScreen(activity.getClass().getName());
					} catch (Exception er) {}			
					
				}
				@Override
				public void onActivityPaused(Activity activity) {
					try{
						Api.getInstance().getSessionTracker().trackScreen(activity.getClass().getName());			
					} catch (Exception er) {}	
				}
				@Override
				public void onActivityDestroyed(Activity activity) {
				}
				@Override
				public void onActivityCreated(Activity activity,Bundle savedInstanceState) {
				}
			});
        }       
	}
}
