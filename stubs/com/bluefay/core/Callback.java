// Stand-in for the bluefay framework's result callback (com.bluefay.core.Callback): the one type for a
// result code, a message and a payload, passed between the project's classes.
package com.bluefay.core;

public interface Callback {

    void run(int retcode, String retmsg, Object data);
}
