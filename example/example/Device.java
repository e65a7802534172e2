/*
 * Android's part for the example host and the tests, inside Robolectric: what the device does that
 * Robolectric leaves undone. It hands each started-service intent that has an action to one real
 * WebSocketService (created on the first, its binder given to the module's bind, destroyed once it
 * has stopped itself and no client is bound, and a new one built for a later start), kills it and
 * restarts it as the system does a sticky service when asked, starts AudioPickerActivity when the
 * module asks for it and answers its document request with pickFile, gives media info for sounds,
 * runs the main looper, and prints what the device would show: notifications, sounds that start or
 * stop, and other activities started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import io.dcloud.uniplugin.websocket.AudioPickerActivity;
import io.dcloud.uniplugin.websocket.WebSocketService;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Everything the device showed, in order, as printed. */
    public final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    /** The document that the system picker answers with; null answers as cancelled. */
    public File pickFile;

    private final PrintStream out;
    private ServiceController<WebSocketService> serviceController;
    private boolean serviceCreated;
    private int startId;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<ShadowMediaPlayer, ShadowMediaPlayer.State> players = new LinkedHashMap<>();

    public Device(PrintStream out) {
        this.out = out;
        // The device knows every sound it is given: three seconds long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> {
            synchronized (players) {
                players.put(shadow, shadow.getState());
            }
        });
        nextService();
    }

    /** The running service, or null when none runs. */
    public WebSocketService service() {
        return serviceCreated ? serviceController.get() : null;
    }

    /** Runs the main looper for virtualMs of device time and realMs of real time, Android's part around it. */
    public void step(long virtualMs, long realMs) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(virtualMs, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(realMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pump();
    }

    /** Runs about ms of real time, with device time keeping pace. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            step(20, 20);
        }
    }

    private void pump() {
        Intent intent;
        // bindService is recorded as a started service with no action: it is not a command.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() != null) {
                startCommand(intent);
            }
        }
        // A service that stopped itself in its last command goes once no client is bound.
        if (serviceCreated && shadowOf(serviceController.get()).isStoppedBySelf() && !bound()) {
            serviceController.destroy();
            nextService();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && AudioPickerActivity.class.getName().equals(component.getClassName())) {
                pick(intent);
            } else {
                show("activity " + intent.getAction() + " " + intent.getData());
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (notified.add(n)) {
                show("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        synchronized (players) {
            for (Map.Entry<ShadowMediaPlayer, ShadowMediaPlayer.State> e : players.entrySet()) {
                ShadowMediaPlayer.State now = e.getKey().getState();
                boolean was = e.getValue() == ShadowMediaPlayer.State.STARTED;
                if (now == ShadowMediaPlayer.State.STARTED && !was) {
                    show("sound playing " + source(e.getKey().getDataSource()));
                } else if (now != ShadowMediaPlayer.State.STARTED && was) {
                    show("sound stopped");
                }
                e.setValue(now);
            }
        }
    }

    private void startCommand(Intent intent) {
        if (!serviceCreated) {
            serviceController.withIntent(intent).create();
            serviceCreated = true;
        }
        // Each start makes the service started again, also one that stopped itself but is still bound.
        ReflectionHelpers.setField(shadowOf(serviceController.get()), "selfStopped", false);
        serviceController.withIntent(intent).startCommand(0, ++startId);
    }

    /** Whether a client is bound: Robolectric keeps a list of binds and one of unbinds. */
    private boolean bound() {
        Set<ServiceConnection> live = new HashSet<>(shadowOf(app).getBoundServiceConnections());
        live.removeAll(shadowOf(app).getUnboundServiceConnections());
        return !live.isEmpty();
    }

    /**
     * Kills the running service as the system does when it needs the memory. Robolectric has one
     * process, so the kill is the instance's onDestroy.
     */
    public void kill() {
        serviceController.destroy();
        nextService();
    }

    /** Starts the service again as the system restarts a sticky service that it killed: with no intent. */
    public void restartSticky() {
        serviceController.create();
        serviceCreated = true;
        serviceController.get().onStartCommand(null, 0, ++startId);
    }

    /**
     * Builds the service that the next start creates. Robolectric takes the binder of a bind when
     * bindService is called, so the new instance's binder is given at once.
     */
    private void nextService() {
        serviceController = Robolectric.buildService(WebSocketService.class);
        serviceCreated = false;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebSocketService.class), serviceController.get().onBind(null));
    }

    /** Runs AudioPickerActivity and answers its document request as the system picker would. */
    private void pick(Intent intent) {
        ActivityController<AudioPickerActivity> controller =
                Robolectric.buildActivity(AudioPickerActivity.class, intent).setup();
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        if (request != null) {
            if (pickFile != null) {
                activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickFile)));
            } else {
                activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            }
        }
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    private static String source(DataSource dataSource) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(dataSource));
        } catch (ReflectiveOperationException e) {
            return String.valueOf(dataSource);
        }
    }

    private void show(String line) {
        shown.add(line);
        out.println(line);
    }
}
