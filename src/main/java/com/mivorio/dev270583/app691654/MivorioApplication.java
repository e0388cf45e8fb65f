/*
 * Application entry point. attachBaseContext installs MultiDex. onCreate then keeps the resources
 * and application context in statics, sets the leak watcher to its disabled instance and touches
 * the startup singletons so they are built at launch.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private RefWatcher sharedInstance;
    private static Resources resources;
    private static Context context;

    /**
     * The application's context, for code that has none of its own.
     */
    static Context getContext() {
        // Null until onCreate has run.
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files can be loaded by then.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = RefWatcher.DISABLED;

        resources = getResources();
        context = getApplicationContext();

        // Touch the singletons so they are created at startup.
        AppSingleton first = AppSingleton.Holder.INSTANCE;
        AppSingleton second = AppSingleton.Holder.INSTANCE;
        AppSingleton third = AppSingleton.Holder.INSTANCE;
        AppSingleton fourth = AppSingleton.Holder.INSTANCE;
        AppStartup.initialize();
        StartupSingleton startupFirst = StartupSingleton.Holder.INSTANCE;
        StartupSingleton startupSecond = StartupSingleton.Holder.INSTANCE;
    }

}
