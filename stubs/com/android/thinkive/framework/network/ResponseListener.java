/* Stand-in for the thinkive mobile framework (com.android.thinkive.framework, not served by any registry): the answer listener of a network request. */
package com.android.thinkive.framework.network;

public interface ResponseListener<T> {

    void onResponse(T response);

    void onErrorResponse(Exception error);
}
