/*
 * Drives the status-bar notification for downloads from broadcast intents. Each onReceive runs
 * initialize to store the context, the shared ImageLoader and a reused Notification, then
 * dispatches on the action. Progress updates rebuild the notification's RemoteViews from the
 * intent extras. A finished download either cancels the notification or turns it into a
 * tap-to-install entry, depending on status and the auto-install setting. The remaining actions
 * cancel notifications by id. Display state lives in fields that readExtras fills, so it must run
 * before either show method.
 */
package net.talrolor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.daltarix.utils.ImageLoader;

/**
 * 接收下载广播更新通知
 */
public class NotificationReceiver extends BroadcastReceiver{

    private Context context;
    private int notificationId;
    /**
     * Used as the progress percentage shown in the view.
     */
    private int result;
    /**
     * Read only by the download-finished branch.
     */
    private int status;
    private String filePath;
    private String fileName;
    private String iconUrl;
    private Notification notification;
    private NotificationManager notificationManager;
    private ImageLoader imageLoader;
    private final String logTag = "mira";

    public NotificationReceiver(){

    }

    /**
     * The manager is fetched only once per receiver instance, and the existing Notification object
     * is reused if there is one.
     */
    private void initialize(Context context){
        this.context = context;
        imageLoader = ImageLoader.getInstance(context);
        if(notificationManager == null){
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notification = prepareNotification(context);
    }
    /**
     * 准备一个可重复使用的Notification.
     */
    private Notification prepareNotification(Context context){
        if (notification == null){
            notification = new Notification();
        }
        notification.icon = R.drawable.ic_icon;
        notification.when = 0;

        return notification;
    }
    /**
     * 在状态栏显示通知
     */
    private void showNotification(Context context, Notification notification){
    	if(notification == null){
    		Log.verbose("test", "id:"+notificationId+"notification:"+notification);
    	}
        // 点击通知后自动清除该通知
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // 点击通知时转移内容为空, 则点击不会执行任何操作
        Intent emptyIntent = new Intent();
        // Wraps an empty intent, so tapping a progress notification opens nothing.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, emptyIntent, 0);
        notification.contentIntent = contentIntent;
        // Rebuilt on every update from the fields set by readExtras.
        notification.contentView = buildRemoteViews(context, iconUrl, fileName, result);

        // 显示通知
        if(notificationManager == null){
        	Log.verbose("test", "id:"+notificationId+"notificationManager:"+notificationManager);
        }
        notificationManager.notify(notificationId, notification);
    }
    /**
     * Only prepares the notification, with a progress of 0; the caller posts it.
     */
    private void showInstallNotification(Context context, Notification notification, File storeFile){
        // 点击通知时打开安装界面
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(storeFile),
                "application/vnd.android.package-archive");
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, installIntent, 0);
        notification.contentIntent = contentIntent;
        notification.contentView = buildRemoteViews(context, iconUrl, fileName, 0);
    }
    /**
     * 创建RemoteViews对象
     *
     * @param context
     * @param url       图标url
     * @param name      文件名称
     * @param progress  当前进度
     */
    private RemoteViews buildRemoteViews(Context context, String url,
                                         String name, int progress){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.downloading_notification);

        // Fetched synchronously through the memory cache or the network; a null result falls back
        // to the app icon resource.
        Bitmap bitmap = imageLoader.getBitmapFromUrl(url);
        if (bitmap != null){
            remoteViews.setImageViewBitmap(R.id.img_icon, bitmap);
        }else {
        	remoteViews.setImageViewBitmap(R.id.img_icon, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon));
        }

        remoteViews.setTextViewText(R.id.tv_name, name);
        remoteViews.setTextViewText(R.id.tv_finished, context.getResources().getString(R.string.download_success_to_install));
        remoteViews.setTextViewText(R.id.tv_progress, progress + "%");
        // A determinate bar with a maximum of 100.
        remoteViews.setProgressBar(R.id.pb_progress, 100, progress, false);
        return remoteViews;
    }
    /**
     * 下载完成时, 隐藏进度条和百分比进度等
     */
    private void showFinishedView(RemoteViews remoteViews){
        // Changes the RemoteViews already attached to the notification; the caller must post it
        // again for the change to show.
        remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
        remoteViews.setViewVisibility(R.id.tv_progress, View.GONE);
        remoteViews.setViewVisibility(R.id.tv_finished, View.VISIBLE);
    }
    /**
     * 读取传递过来的参数
     */
    private void readExtras(Intent intent){
        Bundle bundle = intent.getExtras();
        // The id arrives as a string; parseInt throws if it is not numeric.
        String tempId = bundle.getString("id");
        notificationId = Integer.parseInt(tempId);
        fileName = bundle.getString("name");
        iconUrl = bundle.getString("icon_url");
        result = bundle.getInt("result");
        status = bundle.getInt("status");
        filePath = bundle.getString("path");
    }
    /**
     * 更新下载进度
     */
    private void handleProgressUpdate(Context context, Intent intent){
        readExtras(intent);
        showNotification(context, notification);
    }
    /**
     * Builds the install views, hides the progress widgets, then posts under the same id so it
     * replaces the progress notification.
     */
    private void showFinishedNotification(Context context){
        File storeFile= new File(filePath);
        showInstallNotification(context, notification, storeFile);
        showFinishedView(notification.contentView);
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        initialize(context);
        String action = intent.getAction();
        if (action.equals("net.dengxian.action.UPDATE_DOWNLOAD_PROGRESS")){ // 更新下载进度
            readExtras(intent);
            handleProgressUpdate(context, intent);
        }else if (action.equals("net.dengxian.action.DOWNLOAD_FINISHED")){
            // 下载完成时, 显示下载完成的UI
            readExtras(intent);
            // Statuses 0, 2, 3 and 4 remove the notification; 5 removes it only when auto-install
            // is on and otherwise shows the install entry; other values leave it as it is.
            switch (status){
                case 0:
                case 2:
                case 3:
                case 4:
                    notificationManager.cancel(notificationId);
                    break;
                case 5:
                	if(CrashApplication.getInstance().config.isAutoInstallEnabled()){
                		notificationManager.cancel(notificationId);
                	}else{
                		showFinishedNotification(context);
                	}
                    break;
                default:
                    break;
            }
        }else if(action.equals("net.dengxian.action.DOWNLOAD_CANCLE")){

			Log.info(logTag, "Notification---ACTION_DOWNLOAD_CANCLE---");
			// 清除所有的通知栏
			notificationManager.cancelAll();

		} else if (action.equals("net.dengxian.action.ACTION_NOT_INSTALL")){

			String itemId = intent.getStringExtra("item_id");
			Log.info(logTag, "Notification---ACTION_NOT_INSTALL---");

			// 清除上一次资源通知栏的进度条信息--------------------------------------------
			if (itemId != null && !itemId.equals("")) {
				// Integer.valueOf throws if the id is not numeric.
				notificationManager.cancel(Integer.valueOf(itemId));
			}

		} else if (action.equals("net.dengxian.action.APP_INSTALLED")) {
    		Log.verbose("test", "收到安装成功后的广播，取消安装成功后item的id");
            String installed_id = intent.getStringExtra("installed_id");
            Log.verbose("test", "installed_id："+installed_id);
            // 清除上一次资源通知栏的进度条信息--------------------------------------------
            notificationManager.cancel(Integer.valueOf(installed_id));
        }
    }

    /**
     * Shows a toast with the icon above fixed text; it uses the context stored by initialize, so
     * it works only after onReceive has run.
     */
    void showToast(Drawable icon) {
        Toast toast = new Toast(context);   //内容部分为一个垂直方向的LinearLayout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);   //第一个元素 Image
        image.setImageDrawable(icon);
        TextView title = new TextView(context); //第二个元素 文本
        title.setText("Toast显示文字和图片");
        layout.addView(image);
        layout.addView(title);
        toast.setView(layout);
        toast.show();
    }
}
