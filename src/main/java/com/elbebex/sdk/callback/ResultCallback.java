package com.elbebex.sdk.callback;

/**
 * The SDK's result: a code, a message and a value.
 */
public interface ResultCallback {

	void run(int retCode, String retMsg, Object data);
}
