/*
 * Drives the app's services inside a Robolectric test with no device. Each instance resets the
 * static singletons and registers one receiver for every broadcast action the two scanned classes
 * declare, so it behaves as a fresh process. start, startCache and stop all end in run. run keeps
 * delivering started intents to the services map, creating each service on first use, and idles
 * the loopers until no work is left. bind and startCache therefore need the cache service to have
 * been started first, and tests read results back through received.
 */
package com.melroVex.CM.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: under Robolectric it plays Android's part and no more. It starts AudioCacheService,
 * binds it and opens a cache file; hands each intent the app starts to the service it names, one
 * running instance a service; runs the main looper, the services' worker threads and AsyncTasks
 * until nothing is left; and prints each local broadcast with its extras.
 *
 * mvn -q test-compile exec:java -Durls=URL[,URL...] [-Dcache=NAME] [-Dplaylist=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Running services keyed by class name; insertion order fixes the order in which run idles
     * their worker loopers, and an entry lives until stop removes it.
     */
    final Map<String, Service> services = new LinkedHashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One counter for all services, so each onStartCommand gets an id one higher than the last,
     * starting at 1.
     */
    private int startId;
    private boolean print;

    public AppStart() {
        // A new process: the app's singletons from an earlier run are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Runs AsyncTasks on the calling thread as they execute, so their results exist when run
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        IntentFilter filter = new IntentFilter();
        // Broadcasts that carry the default category match only a filter listing it; intents with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> c : new Class<?>[]{AudioCacheService.class, PlaylistManager.class})
            for (Field field : c.getDeclaredFields()) {
                // Only static fields are read, and instance fields give null, which fails the
                // instanceof test. Any String constant containing ".broadcast." is taken as an
                // action, so a new broadcast constant is heard without changing this code.
                Object value = Modifier.isStatic(field.getModifiers()) ? ReflectionHelpers.getStaticField(field) : null;
                if (value instanceof String && ((String) value).contains(".broadcast."))
                    filter.addAction((String) value);
            }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print)
                    System.out.println(describe(intent));
            }
        }, filter);
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null)
            for (String key : extras.keySet())
                text.append("\n    ").append(key).append(" = ").append(extras.get(key));
        return text.toString();
    }

    /** The broadcasts received so far with this action. */
    final List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    /** Starts the cache service, opens the cache file and runs until nothing is left. */
    final AudioCacheService startCache(String cacheFile) {
        // start runs the loop first, so the service instance is in services before openCache is
        // called on it. The later run carries out whatever openCache started, such as the load of
        // a missing file ending in an error broadcast.
        start(new Intent(AudioCacheService.ACTION_START_SERVICE, null, app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) services.get(AudioCacheService.class.getName());
        service.openCache(cacheFile, false);
        run();
        return service;
    }

    /** Binds the cache service as a client does. */
    @SuppressWarnings("unchecked")
    final AudioCacheApi bind() {
        // Null if the cache service was never started or has been stopped, and then the next line
        // throws.
        Service service = services.get(AudioCacheService.class.getName());
        return ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    final void start(Intent intent) {
        app.startService(intent);
        run();
    }

    /** Hands each started intent to its service until the loopers and the services have nothing left. */
    final void run() {
        // One pass idles the main looper, delivers every queued start, then idles each
        // IntentService's worker looper. Work on any of them may post or start more, so passes
        // repeat until the main looper is idle and no start is queued.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; )
                deliver(intent);
            for (Service service : services.values())
                if (service instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        } while (!main.isIdle() || shadowApp.peekNextStartedService() != null);
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        // On the first start of a class it is loaded, built with this intent and created once,
        // then kept so that later starts reach the same instance.
        if (service == null) {
            Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create().get();
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Android stops the service: it is destroyed and what its end starts is run. */
    final void stop(Class<? extends Service> type) {
        // Stopping a service that is not running only runs the loop. onDestroy is followed by run,
        // so whatever it starts finishes before the caller checks files.
        Service service = services.remove(type.getName());
        if (service != null)
            service.onDestroy();
        run();
    }

    @Test
    public void start() throws IOException {
        print = true;
        AudioCacheService service = startCache(System.getProperty("cache", "audio_cache"));
        AudioCacheApi api = bind();
        List<String> urls = new ArrayList<>();
        // An empty or unset urls property splits to one empty string, which the trim check drops,
        // so no downloads are asked for.
        for (String url : System.getProperty("urls", "").split(","))
            if (!url.trim().isEmpty())
                urls.add(url.trim());
        for (String url : urls)
            System.out.println("download " + url + ": " + api.download(url, false, false, null));
        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            // a playlist file on this machine is first put into the app's files, as onto a device
            File file = new File(playlist);
            // If the path is no file here, nothing is copied, and the load is still started for
            // the bare name in the app's files.
            if (file.isFile())
                Files.copy(file.toPath(), app.getFileStreamPath(file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            app.startService(PlaylistManager.createLoadIntent(app, file.getName()));
        }
        run();
        for (String url : urls)
            System.out.println(url + " -> " + service.getFilePath(url));
        stop(AudioCacheService.class);
    }

    public static void main(String[] args) {
        // Makes Robolectric instrument Android classes at run time instead of using
        // pre-instrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
