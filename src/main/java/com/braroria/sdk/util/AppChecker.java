/*
 * Queries the ActivityManager and PackageManager about running processes, tasks, services and
 * installed packages. Each method fetches a fresh list from the system service, scans it in order
 * and stops at the first match; no state is kept between calls. getForegroundApp and
 * getActivityForApp chain together: the second matches the process returned by the first against
 * task base activities by package name. The two isForeground variants answer the same question for
 * the calling app, one by process importance and one by the top activity of the most recent task.
 */
package com.braroria.sdk.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.braroria.sdk.log.SmartLog;

import java.util.Iterator;
import java.util.List;

public class AppChecker {
    private static final String TAG 
        = AppChecker.class.getSimpleName();
    
    /**
     * Returns the first process in list order whose importance is FOREGROUND or VISIBLE, or null
     * when none qualifies. That process may belong to any app; the calling app's own importance is
     * only logged along the way.
     */
    public static RunningAppProcessInfo getForegroundApp(Context ctx){
        RunningAppProcessInfo result=null;
        ActivityManager manager =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        List<RunningAppProcessInfo> l 
            = manager.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> i = l.iterator();
        while(i.hasNext()){
            RunningAppProcessInfo info=i.next();
		    if (info.processName.equals(ctx.getPackageName())) {
		         SmartLog.i(TAG, "App status : " + info.importance);
		    }
            if((info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                || (info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)){
                result=info;
                break;
            }
        }
        return result;
    }
    public static boolean isRunning(Context ctx, String packageName){
        boolean result = false;
        ActivityManager manager =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        List<RunningAppProcessInfo> l 
            = manager.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> i = l.iterator();
        while(i.hasNext()){
            RunningAppProcessInfo info=i.next();
            if(info.processName.equals(packageName)){
                result=true;
                break;
            }
        }
        return result;
    }

    /**
     * Finds the first running task whose base activity's package equals target's process name and
     * returns that task's top activity; null when target is null or nothing matches. This relies
     * on the process name equalling the package name, which holds for an app's default process.
     */
    public static ComponentName getActivityForApp(Context ctx,RunningAppProcessInfo target){
        ComponentName result = null;
        if (target != null){
            ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            
            @SuppressWarnings("deprecation")
            List<RunningTaskInfo> l = manager.getRunningTasks(9999);
            Iterator<RunningTaskInfo> i = l.iterator();
            while (i.hasNext()){
                RunningTaskInfo info=i.next();
                if (info.baseActivity.getPackageName().equals(target.processName)){
                    result = info.topActivity;
                    break;
                }
            }
        } else{
            return null;
        }
        return result;
    }

    public static boolean isRunningService(String processname, Context ctx){
        boolean result = false;
    
        // Null or empty name returns false before any system call.
        if (processname==null || processname.length() == 0) return result;
    
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    
        @SuppressWarnings("deprecation")
        List<RunningServiceInfo> l = manager.getRunningServices(9999);
        Iterator<RunningServiceInfo> i = l.iterator();
        while (i.hasNext()){
            RunningServiceInfo service = i.next();
            // Compares with the service's process name, not its package, so a service running in a
            // separate process matches only that process name.
            if (service.process.equals(processname)){
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * True only when the calling app's own process is FOREGROUND or VISIBLE; any exception during
     * the scan is printed and treated as not foreground.
     */
    public static boolean isForeground(Context ctx){
        ActivityManager manager =
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        try{
	        List<RunningAppProcessInfo> l 
	            = manager.getRunningAppProcesses();
	        Iterator<RunningAppProcessInfo> i = l.iterator();
	        while(i.hasNext()){
	            RunningAppProcessInfo info=i.next();
			    if (info.processName.equals(ctx.getPackageName())) {
			         SmartLog.i(TAG, ctx.getPackageName() + " App status : " + info.importance);
			    }
	            if((info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && info.processName.equals(ctx.getPackageName())){
	                return true;
	            } else if ((info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) && info.processName.equals(ctx.getPackageName())) {
	            	return true;
	            }
	        }
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Checks only the most recent task: true when its top activity belongs to the calling app. An
     * empty task list makes get(0) throw, and the catch turns that into false.
     */
    public static boolean isForeground2(Context ctx){
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        try{
	        RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
	        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
	        
	        if(foregroundTaskPackageName.equals(ctx.getPackageName())){
			    SmartLog.i(TAG, ctx.getPackageName() + " App is foreground");
	            return true;
	        } else {
	        	return false;
	        }
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        return false;
    }
    
	/**
	 * NameNotFoundException means not installed.
	 */
	public static boolean appInstalledOrNot(Context ctx,String packageName) {
	    PackageManager packageManager = ctx.getPackageManager();
	    boolean app_installed = false;
	    try {
	        // Only the lookup's success matters; the returned info is discarded, and
	        // NameNotFoundException signals that the package is absent.
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
}
