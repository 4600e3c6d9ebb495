/*
 * Downloads an APK from a URL with an OkGo POST request and offers it for installation, showing
 * progress in a notification. A custom RemoteViews notification under ID 4136 is posted at 0% and
 * re-posted on each progress callback; on success it is cancelled, the file's signatures are
 * checked against the installed app and, if they match, the system installer is opened through a
 * FileProvider URI. Download errors and installer launch failures post a failure notice under ID
 * 4137 instead.
 */
package com.app.ral.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.app.ral.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 自动更新app
 */

public class UpdateVersion {

 /**
  * Accepts the file only if its signing certificates, compared as sets so order and duplicates are
  * ignored, equal the installed app's; an unparseable archive (null info), an empty signature list
  * or a missing own package all give false. One identical certificate on each side gives true; two
  * certificates against one gives false.
  */
 private static boolean hasAppSignature(Context context, File apk) {
  try {
   PackageManager pm = context.getPackageManager();
   PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
   PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
   if (archive == null || archive.signatures == null || archive.signatures.length == 0
       || installed.signatures == null || installed.signatures.length == 0) {
    return false;
   }
   return new HashSet<Signature>(Arrays.asList(archive.signatures))
       .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
  } catch (PackageManager.NameNotFoundException e) {
   return false;
  }
 }

 public static void updateVersion(final Activity activity, String resourcesurl) {
   String sofpath = activity.getExternalFilesDir(null).getAbsolutePath();
   final RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.updateversion);
   final NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      final Notification notification;
   // Android 8.0 and later drop notifications that have no channel, so a low-importance channel is
   // created first; creating it again with the same ID keeps the existing channel.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    String CHANNEL_ID = "channel_rl_update";
    String CHANNEL_NAME = "睿享家";
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    mNotificationManager.createNotificationChannel(channel);
    notification = new Notification.Builder(activity).setChannelId(CHANNEL_ID)
        .setContentTitle("正在下载...")
        .setContentText("0%")
        .setSmallIcon(R.mipmap.appicon).build();
   }else{
    notification = new NotificationCompat.Builder(activity).setContentTitle("正在下载...")
        .setContentText("0%")
        .setSmallIcon(R.mipmap.appicon)
        .setOngoing(true).build();
   }
   // The custom layout is what the user sees, so its name, label and bar are initialised here to
   // match the 0% start.
   notification.contentView = views; //自定义显示View
   notification.contentView.setTextViewText(R.id.apkname, activity.getString(R.string.app_name));
   notification.contentView.setTextViewText(R.id.progress_tv, "0%");
   notification.contentView.setProgressBar(R.id.progressBar, 100, 0, false);
   Intent intent = new Intent();
   notification.contentIntent = PendingIntent.getActivity(activity, 0, intent, 0);
   // Progress updates and both cancel calls use this same ID, so re-posting updates the one
   // notification in place.
   mNotificationManager.notify(4136, notification);
   try {
       OkGo.post(resourcesurl)     // 请求方式和请求url
        .execute(new FileCallback(sofpath,null) {
         @Override
         public void onSuccess(File file, Call call, Response response) {
          try {
           mNotificationManager.cancel(4136);
           // On a signature mismatch the file is deleted and the method returns without posting
           // any failure notice.
           if (!hasAppSignature(activity, file)) {
            file.delete();
            return;
           }
           Intent intent = new Intent(Intent.ACTION_VIEW);//调用安装
           // setFlags replaces all flags; the read grant lets the installer open the content URI,
           // whose authority must match the FileProvider declared for the app.
           intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
           intent.setDataAndType(FileProvider.getUriForFile(activity, "com.app.ral_global_pad.fileProvider", file), "application/vnd.android.package-archive");
           activity.startActivity(intent);
          }
          catch (Exception e){
           e.printStackTrace();
           // A failure while launching the installer ends in the same failure notice as a download
           // error.
           onError(call, response, e);
          }
         }

         @Override
         public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
         // The code treats progress as a fraction, so 0.456 becomes 45 on a bar whose maximum is
         // 100.
         int rate=(int)(progress*100);
          notification.contentView.setTextViewText(R.id.progress_tv,rate+"%");
          notification.contentView.setProgressBar(R.id.progressBar,100,rate,false);
          notification.contentView= views;
          mNotificationManager.notify(4136,notification);
         }

         @Override
         public void onError(Call call, Response response,Exception e){
          mNotificationManager.cancel(4136);
          final Notification notification_err;
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
           String CHANNEL_ID_ERR = "channel_rl_update";
           String CHANNEL_NAME_ERR = "睿享家";
           NotificationChannel channel_err = new NotificationChannel(CHANNEL_ID_ERR,CHANNEL_NAME_ERR,NotificationManager.IMPORTANCE_LOW);
           mNotificationManager.createNotificationChannel(channel_err);
           notification_err = new Notification.Builder(activity).setChannelId(CHANNEL_ID_ERR)
               .setContentTitle("下载失败")
               .setContentText("0%")
               .setSmallIcon(R.mipmap.appicon).build();
          } else {
           notification_err = new NotificationCompat.Builder(activity).setContentTitle("下载失败")
               .setContentText("0%")
               .setSmallIcon(R.mipmap.appicon)
               .setOngoing(true).build();
          }
          // Plain assignment overwrites the builder's flags, so on older versions the ongoing flag
          // from setOngoing is dropped and only FLAG_AUTO_CANCEL remains.
          notification_err.defaults = Notification.DEFAULT_SOUND;
          notification_err.flags = Notification.FLAG_AUTO_CANCEL;
          mNotificationManager.notify(4137,notification_err);
         }
        });
   }catch(Exception e){
    // Only exceptions thrown while building or starting the request reach here; download failures
    // arrive through onError.
    Log.e("update version failure,",e.getMessage());
   }


 }

}
