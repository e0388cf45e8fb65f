/*
 * Exposes a static initialize() method, and calling it does nothing.
 */
package com.mivorio.dev270583.app691654;

/**
 * The startup step MivorioApplication runs between its singletons.
 */
public final class AppStartup {
    public static void initialize() {
    }
}
