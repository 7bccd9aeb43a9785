package app.webbridge;

/**
 * WebBridge功能开关类
 */
public class BridgeFlags {

	/**
	 * WebBridge功能总开关，默认为false
	 */
	public static boolean enabled;
	
}
