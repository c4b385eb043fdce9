/*
 * Sets up the process-wide application object. It installs multidex before any other code runs,
 * then on creation caches the application context and resources in static fields and forces the
 * service singletons and ad helper into existence. configureAnalytics shuts analytics down when
 * preApply is true and otherwise initializes it with the cached context, so that path needs
 * onCreate to have run first.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private static Context context;

    private RefWatcher refWatcher;

    private static Resources resources;

    public static Context getAppContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes in secondary dex files loadable during
        // startup.
        android.support.multidex.MultiDex.install(this);
    }

    static void configureAnalytics(boolean preApply) {
        if (preApply) {
            AnalyticsController.shutdown();
        } else {
            AnalyticsController.initialize(context);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Leak watching is turned off by using the disabled watcher.
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        context = getApplicationContext();

        // Touch the singletons so they are created at startup
        ServiceLocator serviceLocator = ServiceLocator.Holder.INSTANCE;

        AdHelper.initialize();

        ComponentRegistry componentRegistry = ComponentRegistry.Holder.INSTANCE;
    }

}
