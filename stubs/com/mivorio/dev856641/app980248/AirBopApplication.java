package com.mivorio.dev856641.app980248;

/**
 * Stand-in for the AirBop push service's application base class. The push service cannot be
 * reached here, so this is a plain Application.
 */
public class AirBopApplication extends android.app.Application {
}
