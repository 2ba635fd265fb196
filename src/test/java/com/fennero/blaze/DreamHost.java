/*
 * Lets a test run MyDream as the system would, with no real dream manager behind it. The
 * constructor registers a proxy IDreamManager under DreamService.DREAM_SERVICE before anything is
 * built. start() then creates the service, binds it with the DreamService interface action and
 * attaches it, and idles the main looper so the dream asks the manager for its window. It then
 * launches DreamActivity from the intent that the proxy captured. stop() takes that window through
 * pause, stop and destroy. The calls must come in that order, because window and
 * dreamActivityIntent are only set along the start() path.
 */
package com.fennero.blaze;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/**
 * Plays the system's part for the screen saver under Robolectric, which has no DreamService
 * shadow: a dream manager that records the DreamActivity intent, the bind and attach calls, and the
 * DreamActivity that hosts the dream's window.
 */
class DreamHost {
    /**
     * Set only when the dream calls startDreamActivity on the proxy. It stays null until the
     * attach has been processed on the main looper.
     */
    private Intent dreamActivityIntent;
    ServiceController<MyDream> service;
    ActivityController<DreamActivity> window;

    DreamHost() {
        IDreamManager manager = (IDreamManager) Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
                    // Only this call is recorded; every other manager call gets a default answer.
                    if (method.getName().equals("startDreamActivity")) {
                        dreamActivityIntent = (Intent) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    // A default for each return type, because a proxy returning null for a
                    // primitive return type throws NullPointerException. The defaults are false
                    // for boolean, 0 for int, and the interface name for String; anything else,
                    // including void, gets null.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == String.class ? "IDreamManager" : null;
                });
        // Registered before start() builds the service, so any lookup of DREAM_SERVICE made during
        // create or attach reaches this proxy.
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, manager);
    }

    /** Binds and attaches MyDream as the system does, then opens its window: the dream starts. */
    MyDream start() throws Exception {
        Intent bind = new Intent(DreamService.SERVICE_INTERFACE);
        service = Robolectric.buildService(MyDream.class, bind).create();
        // onBind hands back the dream's IDreamService binder. Calling attach with a fresh token,
        // both flags false and an empty callback plays the system's part.
        IDreamService.Stub.asInterface(service.get().onBind(bind)).attach(new Binder(), false, false,
                new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        // Idling here lets the dream call startDreamActivity, so dreamActivityIntent is set before
        // the next line uses it.
        ShadowLooper.idleMainLooper();
        // setup() runs create, start and resume. A null intent here would mean the dream never
        // asked for its window.
        window = Robolectric.buildActivity(DreamActivity.class, dreamActivityIntent).setup();
        // Lets the dream handle its window being ready before the caller inspects it.
        ShadowLooper.idleMainLooper();
        return service.get();
    }

    /** Closing the dream's window ends the dream. */
    void stop() {
        // Goes through the full teardown order, so the dream sees its window destroyed just as it
        // would on a device.
        window.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }
}
