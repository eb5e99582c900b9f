package com.melvaro.burung.jalak.kebo.gacor;

import android.app.Application;

/**
 * Base application class of the app.
 */
public class AirBopApplication extends Application {
}
