/*
 * Callbacks for a data request: start, received data, finish, request error and network-connection
 * failure.
 */
package com.midavel.android.adapters;

public interface LoadDataListener {

    public void onStartDataRequest();
    public void onDataReceived(Object obj);
    public void onFinishDataRequest();
    public void onErrorRequest(Exception exception);
    public void onNetworkConnectionError();
}
