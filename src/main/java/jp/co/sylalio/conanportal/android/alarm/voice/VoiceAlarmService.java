/*
 * Foreground service that plays the stored voice alarm and shows its notification. onCreate starts
 * a HandlerThread and loads voice alarm 1 from ConanStore, and each lifecycle callback then posts
 * a state code in arg1 to ServiceHandler, which runs the transitions on that thread. State 1 goes
 * foreground with the alarm notification, and state 2 cleans up and stops the service. State 3
 * detaches the foreground notification, posts a stopped notification and clears
 * VoiceAlarmReceiver's start flag. Playback runs through AlarmVoiceManager, whose onFinished
 * callback sends state 3, while binding sends state 2.
 */
package jp.co.sylalio.conanportal.android.alarm.voice;

import app.util.CrashLogger;

import util.ResourceUtil;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;

import app.alarm2.AlarmVoiceManager;

import app.db.ConanStore;

import app.log.Logger2;

import app.notification.NotificationHelper;

import app.pref.AppUtils;

import jp.co.sylalio.conanportal.android.app.gui.VoiceAlarmNotificationActivity;
import jp.co.sylalio.conanportal.android.app.model.VoiceAlarmItem;

public final class VoiceAlarmService
    extends Service
    implements AlarmVoiceManager.VoiceListener
{
    public static final class Companion
    {

        private Companion()
        {
        }
    }

    /**
     * Runs on the looper created in onCreate. It records arg1 as currentState before acting, so
     * onTaskRemoved can tell whether completion was already handled.
     */
    private final class ServiceHandler extends Handler
    {

        @Override
        public void handleMessage(Message message)
        {
            currentState = message.arg1;
            int state = message.arg1;
            // stateIdle is never assigned, so it holds 0, which is the arg1 sent from onCreate.
            if (state == stateIdle)
            {
            	// nothing to do while idle
            }
            else if (state == stateForeground)
            {
                // Id 1101 is shared by the foreground notification, the stopped notification and
                // both PendingIntent request codes.
                startForeground(1101, buildForegroundNotification());
            }
            else if (state == stateStop)
            {
                cleanup();//プレイヤー停止
                NotificationHelper.cancelNotification(getApplicationContext(), 1101);//Notificationキャンセル
                // REMOVE takes the notification down together with foreground status, unlike the
                // DETACH used on completion.
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
            else if (state == stateComplete)
            {
                // DETACH ends foreground status but leaves the alarm notification posted, and
                // showStoppedNotification then passes the same id 1101. The service itself keeps
                // running here.
                stopForeground(Service.STOP_FOREGROUND_DETACH);
                showStoppedNotification();
                VoiceAlarmReceiver.clearIsAlarmStart();//複数回発動防止フラグを初期化
            }
        }

        public ServiceHandler(Looper looper)
        {
            super(looper);
        }
    }

    public final class LocalBinder extends Binder
    {
    }


    public static final Companion Companion = new Companion();
    /**
     * Returned from onBind but declares no methods, so binding's only effect is the stop message
     * queued in onBind.
     */
    private final LocalBinder binder = new LocalBinder();
    private VoiceAlarmItem alarmItem;
    private int currentState;
    private ServiceHandler handler;
    private final int stateComplete = 3;
    private int stateIdle;
    private final int stateForeground = 1;
    private final int stateStop = 2;
    private Looper looper;
    private AlarmVoiceManager voiceManager;
    
    /**
     * Ensures the alarm channel exists, deletes a channel named by a string resource, and opens
     * VoiceAlarmNotificationActivity on tap. The text is voice_text, with a fixed fallback when
     * that is null or empty, and the title is character_name, which may be null.
     */
    private Notification buildForegroundNotification()
    {
        CharSequence title = null;
        String channelId = getString(ResourceUtil.getStringId(this, "alarm_notification_channel_id"));
        NotificationHelper.createAlarmChannel(this);
        NotificationHelper.deleteNotificationChannel(getApplicationContext(), getString(0x7f120174));
        Intent intent = VoiceAlarmNotificationActivity.createIntent(getApplicationContext());
        PendingIntent pendingIntent;
        String text;
        NotificationCompat.Builder builder;
        Bitmap largeIcon;
        // FLAG_IMMUTABLE is added from API 31, where a PendingIntent must declare its mutability.
        // FLAG_CANCEL_CURRENT discards an earlier PendingIntent that has request code 1101.
        if (android.os.Build.VERSION.SDK_INT >= 31)
        {
            pendingIntent = PendingIntent.getActivity(this, 1101, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else
        {
            pendingIntent = PendingIntent.getActivity(this, 1101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        if (alarmItem != null)
        {
            text = alarmItem.voice_text;
        } else
        {
            text = null;
        }
        if (android.text.TextUtils.isEmpty(text))
        {
            text = "\u30A2\u30E9\u30FC\u30E0\u3092\u505C\u6B62\u3059\u308B";
        }
        builder = (new NotificationCompat.Builder(this, channelId)).setSmallIcon(0x7f080279).setWhen(System.currentTimeMillis());
        if (alarmItem != null)
        {
            title = alarmItem.character_name;
        }
        builder = builder.setContentTitle(title).setContentText(text);
        builder = builder.setStyle((new NotificationCompat.BigTextStyle()).bigText(text)).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("alarm");
        builder.setVibrate(new long[] { 
            100L, 0L, 100L, 0L, 100L, 0L
        }).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        largeIcon = ResourceUtil.getLargeIconBitmap(this);
        if (largeIcon != null)
        {
            builder.setLargeIcon(largeIcon);
        }
        return builder.build();
    }

    /**
     * Posts the completion notification and marks its intent with isServiceFinish=true for the
     * activity. The text falls back to a fixed string when voice_text is null or empty.
     */
    private final void showStoppedNotification()
    {
        String channelId = getString(ResourceUtil.getStringId(this, "alarm_notification_channel_id"));
        String voiceText = "\u30A2\u30E9\u30FC\u30E0\u3092\u505C\u6B62\u3057\u307E\u3057\u305F";
        if (alarmItem != null)
        {
            voiceText = alarmItem.voice_text;
        }
        String text = voiceText;
        if (TextUtils.isEmpty(voiceText))
        {
            text = "\u30A2\u30E9\u30FC\u30E0\u3092\u505C\u6B62\u3057\u307E\u3057\u305F";
        }
        NotificationHelper.createAlarmChannel(getApplicationContext());
        Intent intent = VoiceAlarmNotificationActivity.createIntent(getApplicationContext());
        intent.putExtra("isServiceFinish", true);
        
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= 31)
        {
            pendingIntent = PendingIntent.getActivity(this, 1101, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else
        {
            pendingIntent = PendingIntent.getActivity(this, 1101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        
        NotificationHelper.showNotification(this, channelId, 1101, pendingIntent, alarmItem != null ? alarmItem.character_name : null, text, 0x7f080279, 0x7f0f0000);
    }

    /**
     * Creates the voice manager only when the item names a file and that file exists at the path
     * from AppUtils.getVoicePath. Otherwise voiceManager is left unchanged, which is null on a
     * first start, and play is then skipped.
     */
    private final void setAlarmVoice()
    {
        if (alarmItem != null && !TextUtils.isEmpty(alarmItem.filename))
        {
            String voicePath = AppUtils.getVoicePath(this, alarmItem.filename);
            Logger2.log((new StringBuilder()).append("VoiceAlarmService setAlarmVoice: fileName=").append(voicePath).toString());
            if ((new File(voicePath)).exists())
            {
                voiceManager = new AlarmVoiceManager(this, voicePath);
                voiceManager.configure(true, 30000, 2000);
                voiceManager.setListener(this);
            } else
            {
                Logger2.log("\u30D5\u30A1\u30A4\u30EB\u304C\u898B\u3064\u304B\u308A\u307E\u305B\u3093\uFF01\uFF01");
                return;
            }
        }
    }

    /**
     * Only logs the failure, and records it if it is non-empty. It neither stops playback nor
     * changes state.
     */
    @Override
    public void onFailure(String what)
    {
        Logger2.log((new StringBuilder()).append("Service:onErrored. ").append(what).toString());
        if (TextUtils.isEmpty(what))
        {
            return;
        } else
        {
            CrashLogger.INSTANCE.recordException(new Exception(what));
            return;
        }
    }

    /**
     * Called by the voice manager when playback ends, and directly by onStartCommand after a
     * failure. It stops and drops the manager, then queues state 3 so that completion runs on the
     * handler thread.
     */
    @Override
    public void onFinished()
    {
        Logger2.log("onComplete");
        if (voiceManager != null)
        {
            voiceManager.stop();
        }
        voiceManager = null;
        if (handler != null)
        {
            Message message = handler.obtainMessage();
            if (message != null)
            {
                message.arg1 = stateComplete;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Each null check skips a manager that was already dropped, so a repeat call does nothing to
     * the player.
     */
    public final void cleanup()
    {
        if (voiceManager != null)
        {
            voiceManager.pause();
        }
        if (voiceManager != null)
        {
            voiceManager.stop();
        }
        voiceManager = null;
        int channelIdResId = ResourceUtil.getStringId(this, "alarm_notification_channel_id");
        NotificationManagerCompat.from(getApplicationContext()).cancel(channelIdResId);
    }

    /**
     * Binding acts as a stop request: it queues state 2, which cleans up and stops the service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Logger2.log("VoiceAlarmService onBind");
        if (handler != null)
        {
            Message message = handler.obtainMessage();
            if (message != null)
            {
                message.arg1 = stateStop;
                handler.sendMessage(message);
            }
        }
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger2.log("VoiceAlarmService onCreate.");
        // Handler messages run on this foreground-priority thread instead of the main thread, and
        // its looper is quit in onDestroy.
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new ServiceHandler(looper);
        ConanStore store = new ConanStore(this);
        store.openReadable();
        // Always reads voice alarm id 1. A missing row is replaced by an empty VoiceAlarmItem, so
        // alarmItem is non-null after onCreate.
        alarmItem = store.getVoiceAlarm(1);
        if (alarmItem == null)
        {
            alarmItem = new VoiceAlarmItem();
        }
        store.close();
        if (handler != null)
        {
            Message message = handler.obtainMessage();
            if (message != null)
            {
                message.arg1 = stateIdle;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger2.log("onDestroy.");
        // May run after state 2 already cleaned up, and the null checks make that repeat harmless
        // for the player.
        cleanup();
        if (looper != null)
        {
            // Quitting ends the HandlerThread, and any state messages still queued are discarded.
            looper.quit();
        }
    }

    /**
     * The foreground message is only queued here, so startForeground runs on the handler thread
     * and may happen after play() has started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger2.log("VoiceAlarmService onStartCommand.");
        
        if (handler != null)
        {
            Message message = handler.obtainMessage();
            if (message != null)
            {
                message.arg1 = stateForeground;
                handler.sendMessage(message);
            }
        }
        
        try
        {
            setAlarmVoice();
            if (voiceManager != null)
            {
                voiceManager.play();
            }
        }
        catch (Exception exception)
        {
            // Setup or playback failures are logged, recorded and end the alarm as completed. Both
            // paths return START_NOT_STICKY, so the system does not recreate the service after a kill.
            Logger2.log((new StringBuilder()).append("VoiceAlarmService onStartCommand failed. ").append(exception).toString());
            CrashLogger.INSTANCE.recordException(exception);
            onFinished();
            return VoiceAlarmService.START_NOT_STICKY;
        }
        return VoiceAlarmService.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
        Logger2.log("onTaskRemoved.");
        cleanup();
        // Skips a second completion once state 3 has been handled, so the stopped notification is
        // not posted again and the receiver flag is not cleared twice.
        if (currentState == stateComplete)
            return;
        if (handler != null)
        {
            Message message = handler.obtainMessage();
            if (message != null)
            {
                message.arg1 = stateComplete;
                handler.sendMessage(message);
            }
        }
    }
}
