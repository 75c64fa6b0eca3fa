/*
 * Stands in for the device in screen tests: bindAudioService creates an AudioService and registers
 * its binder, so a later bindService from the app connects to that instance. runStartedServices
 * drains the services started so far: commands go to the given AudioService, each IntentService
 * gets a fresh instance whose onHandleIntent is called directly, and any other service is skipped.
 */
package com.mivorio.dev614087.app990880;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * What the device does for the screens in a test: it runs the AudioService they bind to, and the
 * services they start.
 */
final class Host {

    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The binder from onBind(null) is handed to the shadow, which returns it to any
        // bindService call for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        return service;
    }

    /** Runs each service started so far: the audio service's commands and the IntentServices. */
    static void runStartedServices(AudioService audioService) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The queue is read again on each pass, so services started while handling earlier ones
        // are run too, until none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Commands go to the existing instance, so state held by the bound service carries
                // over.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(Class.forName(name))) {
                Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                IntentService worker = Robolectric.buildService(type, intent).create().get();
                // getDeclaredMethod finds only methods declared on that class itself, so each
                // IntentService run here must declare onHandleIntent; setAccessible is needed
                // because it is protected.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
            // Delivers any broadcasts the service sent before the next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
