/*
 * Stand-in for the vivo mobile ad SDK's log switch (com.vivo.mobilead), an outside SDK that no
 * registry serves. There is no SDK log to switch.
 */
package com.vivo.mobilead.util;

public class VOpenLog {
    public static void setEnableLog(boolean enable) {
    }
}
