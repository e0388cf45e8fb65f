// Stand-in for the AirBop push-messaging SDK's application base class, which no registry serves:
// a plain Application, so that MivorioApplication runs. It registers for no push messages.
package com.mivorio.dev270583.app691654;

import android.app.Application;

public class AirBopApplication extends Application {
}
