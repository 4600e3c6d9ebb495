/*
 * Shared holder for the app configuration; appConf is null until some code assigns it.
 */
package com.app.devlib.util;

import com.app.devlib.models.AppConfBean;

public class AppData {
    public static AppConfBean appConf;
}
