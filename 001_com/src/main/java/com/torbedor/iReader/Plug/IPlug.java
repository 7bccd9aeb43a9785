/*
 * Lets a loaded plug-in be given the PlatForm it runs on, through its one setter.
 */
package com.torbedor.iReader.Plug;

import com.torbedor.iReader.plugin.PlatForm;

/**
 * A plug-in class that the app loads by name: it is handed the platform that it runs on.
 */
public interface IPlug {
    void setPlatform(PlatForm platform);
}
