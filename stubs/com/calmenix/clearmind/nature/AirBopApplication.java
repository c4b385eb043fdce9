package com.calmenix.clearmind.nature;

import android.app.Application;

/**
 * Stand-in for the outside push-messaging SDK's Application base class. The app calls none of the
 * SDK's API, so it is a plain Application here.
 */
public class AirBopApplication extends Application {
}
