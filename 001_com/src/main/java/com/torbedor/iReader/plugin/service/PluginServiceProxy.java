/*
 * Rewrites an explicit service intent in place and returns the same object.
 */
package com.torbedor.iReader.plugin.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Service intents of plugins: a plugin's classes run in the host's process and its services are
 * the host's, so a component named under another package is pointed at the host package.
 */
public class PluginServiceProxy {

    public static Intent wrap(Context context, Intent intent) {
        if (intent == null || context == null) {
            // A null intent or context is returned as it came.
            return intent;
        }
        ComponentName component = intent.getComponent();
        // Only the package changes and the class name is kept: a component naming class X under
        // another package becomes class X under the host package. Implicit intents pass through
        // unchanged.
        if (component != null && !context.getPackageName().equals(component.getPackageName())) {
            intent.setComponent(new ComponentName(context.getPackageName(), component.getClassName()));
        }
        return intent;
    }
}
