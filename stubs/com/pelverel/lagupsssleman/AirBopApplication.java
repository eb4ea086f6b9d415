package com.pelverel.lagupsssleman;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base class, which is an outside service
 * and is not rebuilt here. It is a plain Application and adds nothing.
 */
public class AirBopApplication extends Application {
}
