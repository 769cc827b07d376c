/*
 * Shows each pushed message as a floating window over other apps and the lock screen, and also
 * posts a system notification. Every start with a non-empty message removes any popup still
 * attached, inflates a new one and adds it to the WindowManager, then posts the notification. The
 * icon cached by the messaging service is decoded while the layout is built, then the file is
 * deleted. The decoded bitmap stays in a field so the notification can reuse it, which is why
 * initLayout must run before addNotification. The popup's buttons detach the view and clear
 * windowManager and rootView, which tells the next start that nothing is attached.
 */
package com.am.php.sharetreats;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SharePushService extends Service {

    protected static final String TAG = "MainService";
    /**
     * A fixed ID, so each new notification replaces the previous one instead of stacking.
     */
    private final int SHARETREATS_NOTIFICATION_ID = 1000;
    private Context m_context;
    private AlertDialog pushDialog;
    private WindowManager windowManager;
    private String m_sContent;
    private String m_sTitle;
    private WindowManager.LayoutParams params;
    protected View rootView;


    /**
     * Shared between initLayout and addNotification. It is recycled at the start of the next
     * initLayout, once the previous popup has been replaced.
     */
    private Bitmap m_IconBitmap = null;

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PushService", "Start Push Service~~~~");
        m_context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, which this check skips.
        if (intent != null) {
            m_sTitle   = intent.getStringExtra("title");
            m_sContent = intent.getStringExtra("message");

            if(m_sContent != null && m_sContent.length() > 0) {
                // Allows only one popup at a time: a popup still shown from an earlier push is
                // removed before the new one is built.
                if (windowManager != null && rootView != null) {
                    windowManager.removeView(rootView);
                    windowManager = null;
                    rootView = null;
                }

                initLayout();
                if (windowManager != null && rootView != null)
                    windowManager.addView(rootView, params);
                // Runs after initLayout so that m_IconBitmap holds this push's icon, if one was
                // downloaded.
                addNotification();
            }
        }

        return START_STICKY;
    }

    private void initLayout() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay();


        // The popup wraps its content in a system window type drawn above other apps. The flags
        // turn the screen on and show it over the keyguard, and FLAG_NOT_TOUCH_MODAL lets touches
        // outside the popup reach the windows behind it.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.push_dialog, null);


        ImageView pushIcon = rootView.findViewById(R.id.push_icon);
        TextView pushTitle = rootView.findViewById(R.id.dialog_title);
        TextView pushContent = rootView.findViewById(R.id.dialog_content);
        TextView pushTime = rootView.findViewById(R.id.dialog_time);
        pushTitle.setText(m_sTitle);
        pushContent.setText(m_sContent);
        pushTime.setText(convertAmTime(System.currentTimeMillis()));

        // TextView runs marquee scrolling only for selected views, so long titles and messages can
        // scroll.
        pushTitle.setSelected(true);
        pushContent.setSelected(true);

        if (m_IconBitmap != null) {
            m_IconBitmap.recycle();
            m_IconBitmap = null;
        }

        String filename = getCacheDir() + "/push_icon.jpg";
        File file = new File(filename);
        // The file is deleted after decoding, so the icon belongs to this push alone. A later push
        // without an image finds no file and keeps the layout's default icon.
        if (file.exists()) {
            m_IconBitmap = BitmapFactory.decodeFile(getCacheDir() + "/push_icon.jpg");
            pushIcon.setImageBitmap(m_IconBitmap);
            file.delete();
        }

        Button btnLeft = rootView.findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, MainActivity.class);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK;
                // SINGLE_TOP reuses MainActivity if it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                removePopup();
            }
        });
        Button btnRight = rootView.findViewById(R.id.close_icon);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePopup();
            }
        });
    }

    /**
     * Clearing both fields tells onStartCommand that no popup is attached; only call this while
     * the view is added.
     */
    private void removePopup() {
        windowManager.removeView(rootView);

        windowManager = null;
        rootView = null;
    }

    private void addNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(m_sTitle)
                .setContentText(m_sContent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        if (m_IconBitmap != null)
            notificationBuilder.setLargeIcon(scaleCenterCrop(m_IconBitmap, 200, 200));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(SHARETREATS_NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Uses the same external-then-internal order as MyFirebaseMessagingService, so both classes
     * resolve the same push_icon.jpg.
     */
    @Override
    public File getCacheDir() {
        final File cacheDir = m_context.getExternalCacheDir();
        if (cacheDir != null)
            return cacheDir;
        return super.getCacheDir();
    }

    private String convertAmTime(long timeMillis) {
        // A 12-hour clock with an AM/PM marker, formatted in the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        Date date = new Date(timeMillis);
        String time = dateFormat.format(date);
        return time;
    }

    /**
     * Note that the arguments are height and then width. Example: a 400×200 source with a 200×200
     * target gives xScale 0.5 and yScale 1.0, so scale is 1.0. The scaled size is 400×200 and left
     * = (200 − 400) / 2 = −100, so the middle 200 pixels fill the target.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // Parts of targetRect outside the destination bitmap are clipped, which produces the crop.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }
}
