/*
 * Tests the push path from the messaging service to what the user sees. MyFirebaseMessagingService
 * receives a new token, which the page can later read through the bridge, or a message, for which
 * it caches the icon and starts SharePushService with a title and a message. SharePushService
 * shows an overlay popup through the window manager and posts notification 1000. The tests count
 * popups as views held by the shadow window manager, and they read started services and activities
 * from the application's shadow.
 */
package com.am.php.sharetreats;

import static com.am.php.sharetreats.MainActivityTest.bridge;
import static com.am.php.sharetreats.MainActivityTest.startMain;
import static com.am.php.sharetreats.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers an intent to the messaging service as the system does and waits for its worker. */
    private static void deliver(Intent intent) {
        // The service is created and given the intent as the system would deliver it; every looper
        // except the main one is then idled so any work it handed off has finished before the
        // asserts.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        }
    }

    /**
     * Mirrors where the icon is cached: the external cache when there is one, otherwise the
     * internal cache, under the same file name.
     */
    private static File cachedIcon(Context context) {
        File external = context.getExternalCacheDir();
        return new File(external != null ? external : context.getCacheDir(), "push_icon.jpg");
    }

    private static List<View> popups(Context context) {
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    @Test
    public void newTokenIsGivenToThePage() throws Exception {
        // The token is delivered before the activity exists, and getFCMToken still returns it
        // later.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-123"));
        MainActivity activity = startMain();
        assertEquals("fcm-123", bridge(activity, "getFCMToken"));
        assertEquals(true, bridge(activity, "isApp"));

        WebView web = webView(activity);
        // After a page starts at this URL, getFCMToken returns an empty string.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/?r=www.sharetreats.ph", null);
        assertEquals("", bridge(activity, "getFCMToken"));
    }

    @Test
    public void messageShowsPopupAndNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400x200 PNG is served from a loopback server on port 0, so the system picks a free
        // port.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                    .putExtra("title", "Gift")
                    .putExtra("content", "You got a treat")
                    .putExtra("imgUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png"));
        } finally {
            // Stopped only after deliver returns, because deliver waits for the download to
            // complete.
            server.stop(0);
        }
        assertTrue(cachedIcon(app).exists());
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(SharePushService.class.getName(), push.getComponent().getClassName());
        assertEquals("Gift", push.getStringExtra("title"));
        // The message's content extra reaches SharePushService as the message extra.
        assertEquals("You got a treat", push.getStringExtra("message"));

        Robolectric.buildService(SharePushService.class, push).create().startCommand(0, 1);
        View popup = popups(app).get(0);
        assertEquals("Gift", ((TextView) popup.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("You got a treat", ((TextView) popup.findViewById(R.id.dialog_content)).getText().toString());
        // The time reads as a two-digit hour and minute followed by non-space text.
        assertTrue(((TextView) popup.findViewById(R.id.dialog_time)).getText().toString().matches("\\d\\d:\\d\\d \\S+"));
        assertTrue(((ImageView) popup.findViewById(R.id.push_icon)).getDrawable() != null);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1000);
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You got a treat", notification.extras.getString(Notification.EXTRA_TEXT));
        // Cropped to 200x200 from the 400x200 icon; the system then shrinks it to its icon size.
        Bitmap largeIcon = notification.getLargeIcon().getBitmap();
        assertEquals(largeIcon.getWidth(), largeIcon.getHeight());

        // The left button starts MainActivity and removes the popup.
        popup.findViewById(R.id.btn_left).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(popups(app).isEmpty());
    }

    @Test
    public void withoutExternalCacheTheIconComesFromTheInternalCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The icon is written only to the internal cache, so finding it proves the fallback path.
        try (OutputStream icon = new FileOutputStream(new File(app.getCacheDir(), "push_icon.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        }
        ServiceController<SharePushService> service = Robolectric.buildService(SharePushService.class,
                new Intent().putExtra("title", "Gift").putExtra("message", "one")).create();
        // A device without shared storage has no external cache directory.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        // Swaps the service's base context after create and before startCommand, so the service
        // sees no external cache while it shows the push.
        base.set(service.get(), new ContextWrapper((Context) base.get(service.get())) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        });
        service.startCommand(0, 1);
        assertTrue(((ImageView) popups(app).get(0).findViewById(R.id.push_icon)).getDrawable() != null);
    }

    @Test
    public void newerPushReplacesPopupCloseClosesAndEmptyShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SharePushService> service = Robolectric.buildService(SharePushService.class).create();
        // A second push replaces the first: there is still one popup, and it shows the newer
        // title.
        service.withIntent(new Intent().putExtra("title", "First").putExtra("message", "one")).startCommand(0, 1);
        service.withIntent(new Intent().putExtra("title", "Second").putExtra("message", "two")).startCommand(0, 2);
        assertEquals(1, popups(app).size());
        View popup = popups(app).get(0);
        assertEquals("Second", ((TextView) popup.findViewById(R.id.dialog_title)).getText().toString());

        popup.findViewById(R.id.close_icon).performClick();
        assertTrue(popups(app).isEmpty());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the null check below reflects only the empty push.
        notifications.cancelAll();
        // A push with an empty message shows no popup and posts no notification.
        service.withIntent(new Intent().putExtra("title", "Empty").putExtra("message", "")).startCommand(0, 3);
        assertTrue(popups(app).isEmpty());
        assertNull(shadowOf(notifications).getNotification(1000));
    }
}
