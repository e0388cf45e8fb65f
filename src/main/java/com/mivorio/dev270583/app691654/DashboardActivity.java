package com.mivorio.dev270583.app691654;

/**
 * Base of the app's top-level screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
