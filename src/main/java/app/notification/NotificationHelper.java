/*
 * Builds and posts notifications, and creates or deletes notification channels, through the system
 * NotificationManager using static methods that take a Context. Channel IDs and names come from
 * string resources looked up by name through ResourceUtil. createDefaultChannel or
 * createAlarmChannel should run before anything is posted to those channels, because Android 8 and
 * later drops a notification whose channel does not exist. showDefaultNotification resolves the
 * default channel ID and hands off to showActivityNotification, which wraps the app's launch
 * intent in a PendingIntent, while showNotification takes a PendingIntent from the caller. When
 * the NotificationManager service is null, every method returns without doing anything.
 */
package app.notification;

import util.ResourceUtil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * 通知チャンネルの作成・削除と通知の表示を行う
 */
public abstract class NotificationHelper {

    /**
     * 通知をキャンセルする
     */
    public static void cancelNotification(Context context, int notificationNo) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID must be the notificationNo that was passed to notify, or nothing is cancelled.
        if (manager == null) return;

        manager.cancel(notificationNo);
    }

    //通知から起動するアプリのIntentを取得する
    static Intent getLaunchIntent(Context context) {
        // PackageManager returns null here when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * 通知チャンネルを削除する
     *
     * @param context Context
     * @param channelId チャンネルID
     */
    public static void deleteNotificationChannel(Context context, String channelId){

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // This removes the channel for the whole app, so later posts need another channel or a
        // recreated one.
        manager.deleteNotificationChannel(channelId);
    }

    /**
     * 通知（デフォルトのチャンネルID）
     *
     * @param context Context
     * @param notificationNo 通知番号
     * @param requestCode リクエストコード
     * @param ticker    ステータスバーに表示する短いテキスト
     * @param title     タイトル
     * @param text      本文を表示する。
     * @param accentColor 　アクセントカラー
     * @param smallIcon 　小アイコン
     * @param launcherIcon  　ランチャーアイコン（未使用）
     */
    public static void showDefaultNotification(Context context, int notificationNo, int requestCode, String ticker,
                                               String title, String text, int accentColor, int smallIcon, int launcherIcon) {

        // This is the same resource that createDefaultChannel registers, so that channel should be
        // created before this is called.
        String channelId = context.getString(ResourceUtil.getStringId(context,"default_notification_channel_id") );

        //通知
        showActivityNotification(context, channelId, notificationNo, requestCode, ticker
                , title, text, accentColor, smallIcon, launcherIcon);
    }


    /**
     * 通知<br>
     * 本文が長い場合は展開通知にする
     *
     * @param context Context
     * @param channelId チャンネルID
     * @param notificationNo 通知No
     * @param contentIntent 通知タップ時に起動するIntent
     * @param title     タイトル
     * @param text      本文を表示する。
     * @param smallIcon 　小アイコン
     * @param launcherIcon ランチャーアイコン（未使用）
     */

    public static void showNotification(Context context, String channelId
            , int notificationNo, PendingIntent contentIntent
            , String title, String text, int smallIcon, int launcherIcon) {

        // The manager is only null-checked after the notification is built, so a null manager
        // still builds the notification and then drops it.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //通知ビルダーを生成し、各種設定を行う。
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(smallIcon)                                              //小アイコン
                        .setWhen(System.currentTimeMillis())                              //CurrentTimeの設定。
                        .setContentTitle(    title)                            //通知のタイトル
                        .setContentText(    text)                             //通知の本文
                        .setStyle(new NotificationCompat.BigTextStyle()   //本文のスタイル
                                .bigText(text));
                        // This second chain continues on the builder assigned just above.
                        // setAutoCancel(true) removes the notification when the user taps it.
                        builder.setContentIntent(contentIntent)                       //通知タップ時に起動するIntent
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);                              //ロック画面に表示

        //大アイコンを設定
        Bitmap largeIconBitmap = ResourceUtil.getLargeIconBitmap(context);
        // getLargeIconBitmap can return null, and then the large icon is skipped instead of
        // passing null to the builder.
        if ( largeIconBitmap != null)  builder.setLargeIcon(largeIconBitmap);

        // setContentText gives the collapsed one-line body, and BigTextStyle with the same text
        // lets a long body expand.
        Notification notification = builder.build();    //ビルダーからインスタンスを生成


        //通知を実行する
        if(notificationManager == null) return;

        // Posting with a notificationNo that is already showing replaces that notification instead
        // of adding a second one.
        notificationManager.notify(notificationNo, notification);

    }

    /**
     * 通知<br>
     * アプリのランチャーActivityを起動する
     *
     * @param context Context
     * @param channelId チャンネルID
     * @param notificationNo 通知No
     * @param requestCode リクエストコード
     * @param ticker    ステータスバーに表示する短いテキスト
     * @param title     タイトル
     * @param text      本文を表示する。
     * @param accentColor 　アクセントカラー
     * @param smallIcon 　小アイコン 
     * @param launcherIcon  ランチャーアイコン（未使用）
     */

    public static void showActivityNotification(Context context, String channelId, int notificationNo, int requestCode, String ticker, String title, String text, int accentColor, int smallIcon, int launcherIcon) {

        //アプリのランチャーActivityを起動するPendingIntent
        android.app.PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                NotificationHelper.getLaunchIntent(context),
                android.app.PendingIntent.FLAG_IMMUTABLE
        );

        // The PendingIntent above carries FLAG_IMMUTABLE because Android 12 and later require a
        // mutability flag. requestCode tells apart PendingIntents whose intents are otherwise
        // equal. With the same code and intent, the system hands back the existing PendingIntent.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //通知ビルダーを生成し、各種設定を行う。
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(smallIcon)                                              //小アイコン
                        .setColor( accentColor)
                        .setTicker(ticker)                       //ステータスバーに表示される短いテキスト
                        .setWhen(System.currentTimeMillis())                             //CurrentTimeの設定。
                        .setContentTitle(title)                                   //通知のタイトル
                        .setContentText(text)                                      //通知の本文
                        .setStyle(new NotificationCompat.BigTextStyle()     //本文のスタイル
                                .bigText(text))
                        .setDefaults(    Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)                                         //通知時に起動させるIntentを設定
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);                                                    //ロック画面に表示

        //大アイコンを設定
        Bitmap largeIconBitmap = ResourceUtil.getLargeIconBitmap(context);
        // When no bitmap is available, the notification has no large icon.
        if ( largeIconBitmap != null)  builder.setLargeIcon(largeIconBitmap);

        // setDefaults(DEFAULT_ALL) asks for default sound, vibration and lights, but on Android 8
        // and later the channel's settings govern these.
        Notification notification = builder.build();    //ビルダーからインスタンスを生成

        //通知を実行する
        if(notificationManager == null) return;

        // As in showNotification, reusing notificationNo replaces the notification that is already
        // showing.
        notificationManager.notify(notificationNo, notification);

    }

    /**
     * チャンネル作成（アラーム設定用）
     *
     * @param context Context
     */
    public static void createAlarmChannel(Context context) {
        // Both strings must exist as resources. The ID identifies the channel on every later call,
        // and the name is what the user sees in the system settings.
        String channelId   = context.getString(ResourceUtil.getStringId(context, "alarm_notification_channel_id"));
        String channelName = context.getString(ResourceUtil.getStringId(context, "alarm_notification_channel_name"));

        // 重要度：IMPORTANCE_HIGH
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        //ロック画面でも通知を表示させる
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // バイブレーションのオン
        channel.enableVibration(true);

        //チャンネルの説明
        channel.setDescription("アラーム用設定");

        // When a channel with this ID already exists, createNotificationChannel does not raise its
        // importance or reset the user's choices, so this can run on every start.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) return;

        //通知チャンネルを作成
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * チャンネル作成（デフォルト）
     *
     * @param context Context
     */
    public static void createDefaultChannel(Context context){
        // The default channel goes through createChannel at IMPORTANCE_DEFAULT, without the alarm
        // channel's high importance or its vibration.
        String channelId   = context.getString(ResourceUtil.getStringId(context, "default_notification_channel_id"));
        String channelName = context.getString(ResourceUtil.getStringId(context, "default_notification_channel_name"));

        createChannel(context, channelId, channelName); //デフォルトチャンネルの作成
    }

    /**
     * チャンネル作成
     *
     * @param context Context
     * @param channelId チャンネルID
     * @param channelName チャンネル名
     */
    public static void createChannel(Context context, String channelId, String channelName) {

        // 重要度：IMPORTANCE_DEFAULT
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);


        //ロック画面でも通知を表示させる
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // As with the alarm channel, repeat calls with an existing ID leave the user's settings
        // for that channel in place.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) return;

        //通知チャンネルを作成
        notificationManager.createNotificationChannel(channel);
    }
}
