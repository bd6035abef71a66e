/*
 * Stand-in for net.gotev:uploadservice 4.x (observer.request.GlobalRequestObserver), not served by
 * Maven Central. Registers an app-wide receiver of upload events.
 */
package net.gotev.uploadservice.observer.request;

import android.app.Application;

/**
 * Hands the events of every upload of the app to one delegate, for the life of the process.
 */
public class GlobalRequestObserver {

    private static RequestObserverDelegate sDelegate;

    /**
     * @param application the app whose uploads are observed
     * @param delegate    gets the events of all uploads from now on
     */
    public GlobalRequestObserver(Application application, RequestObserverDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * @return the delegate last registered, or null if none was
     */
    public static RequestObserverDelegate getDelegate() {
        return sDelegate;
    }
}
