/*
 * Stateless bean whose getHolderType returns a constant that subclasses can override.
 */
package com.torbedor.ReadComponent.TtsModule.Tts.bean;

public class HolderBean {

    public HolderBean() {
    }

    public String getHolderType() {
        return "";
    }

}
