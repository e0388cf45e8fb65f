/*
 * Holder idiom: INSTANCE is built when Holder is first initialized, and the JVM runs that
 * initialization only once.
 */
package com.mivorio.dev270583.app691654;

/**
 * Created once, when MivorioApplication first touches its holder after AppStartup.
 */
public final class StartupSingleton {
    public static final class Holder {
        public static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
