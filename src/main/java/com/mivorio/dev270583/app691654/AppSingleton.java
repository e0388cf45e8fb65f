/*
 * The instance is not built until Holder is first used, because Java initializes a nested class
 * lazily.
 */
package com.mivorio.dev270583.app691654;

/**
 * Created once, when MivorioApplication first touches its holder.
 */
public final class AppSingleton {
    public static final class Holder {
        public static final AppSingleton INSTANCE = new AppSingleton();
    }
}
