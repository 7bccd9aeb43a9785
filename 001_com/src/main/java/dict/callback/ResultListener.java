/*
 * Callback contract that hands back an untyped result object together with an int status code.
 */
package dict.callback;

public abstract interface ResultListener
{
	public abstract void onResult(Object result, int status);
}
