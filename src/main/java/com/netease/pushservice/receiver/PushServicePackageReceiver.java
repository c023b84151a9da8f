/*
 * Reacts to app install and uninstall broadcasts using the package-to-domain map in
 * register_domain.dat. On removal, if this app has a running task and the registration state
 * allows it, it waits a random delay and then starts the push service with a version or uninstall
 * extra. On install, it removes the package's registered domain from the uninstall.dat set, so a
 * reinstalled app is no longer treated as uninstalled.
 */
package com.netease.pushservice.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.netease.pushservice.core.PushLMessageService_V1;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.List;
import java.util.Set;

/**
 * NetEase Push Service Package Receiver
 */
public class PushServicePackageReceiver extends BroadcastReceiver{
    private static final String LOGTAG = LogUtil.makeLogTag(PushServicePackageReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(LOGTAG, "onReceive()...");

        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
            LogUtil.d(LOGTAG, "receive remove application broadcast");
            
            // strip the "package:" prefix of the data uri
            String dataString = intent.getDataString();
            String packageName = dataString.substring(8);

            // The set of all registered domains decides below whether the service is restarted;
            // null or a size of exactly one skips the restart.
            Set<String> list = Utils.getAllRegisterDomains();
            String registerdomain = FileUtil.getProperty("register_domain.dat", packageName);
            
            // Nothing is done unless checkIfRunning finds a task of this app, so a removal seen
            // while the app is closed is only logged.
            if(!checkIfRunning(context)){
                // App is closed
                LogUtil.d(LOGTAG, "there is no running application.");
            
            }else if(registerdomain != null && list != null && list.size() != 1){
            
            registerdomain = FileUtil.getProperty("register_domain.dat", packageName);
            int version = Utils.getServiceVersion(context);
            Intent i = PushLMessageService_V1.getIntent().setPackage(context.getPackageName());
            // Versions above 1 get the version extra and the domain is not sent; version 1 or
            // lower sends the removed package's domain under pomelo_uninstall instead.
            if (version > 1) {
                i.putExtra("pomelo_has_service", version);
            }else{
                i.putExtra("pomelo_uninstall", registerdomain);
            }
            // The sleep blocks this receiver for the delay chosen by Utils.randomWaitTime with
            // 3000 as its argument, before startService is called.
            SystemClock.sleep(Utils.randomWaitTime(3000));
           
            context.startService(i);
            
            }
   
        }else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            LogUtil.d(LOGTAG, "receive add application broadcast");
            String dataString = intent.getDataString();
            // The same 8-character scheme prefix is dropped as in the removal branch, which leaves
            // the bare package name.
            String pkName = dataString.substring(8);
            String domain = FileUtil.getProperty("register_domain.dat", pkName);
            // Only packages that have a recorded domain can appear in uninstall.dat, so any other
            // install is ignored.
            if (domain != null) {
                Set<String> list = FileUtil.getValues("uninstall.dat");
                boolean delete = false;
                if (list != null) {
                    for (String key : list) {
                        if (domain.equals(key)) {
                            delete = true;
                            break;
                        }
                    }
                    if (delete) {
                        list.remove(domain);
                        // delete file
                        if (list.size() == 0) {
                            FileUtil.deleteFile("uninstall.dat");
                        } else {
                            FileUtil.writeValues("uninstall.dat", list);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when any of up to 100 running tasks has both its top and its base activity in
     * this app's package; a task that has only one of them in the package does not count.
     */
    private boolean checkIfRunning(Context context) {
        LogUtil.d(LOGTAG, "checkIfRunning()...");

        boolean bRunning = false;
        String packageName = "";
        
        try {
            // If the lookup fails, packageName keeps its initial value and the loop compares
            // against that.
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(LOGTAG, "could not find package name --> NameNotFound exception", e);
        }
        
        ActivityManager service = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = service.getRunningTasks(100);
        
        for(ActivityManager.RunningTaskInfo info:tasks){
        
            if(info.topActivity.getPackageName().equals(packageName) && info.baseActivity.getPackageName().equals(packageName)){
            
                bRunning = true;
            }
        }
        
        return bRunning;
    }
    
}
