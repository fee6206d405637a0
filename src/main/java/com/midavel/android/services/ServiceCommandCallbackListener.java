/*
 * Callback that receives the result of a file download request, identified by its request id.
 */
package com.midavel.android.services;

import android.content.Intent;
import android.os.Bundle;

public interface ServiceCommandCallbackListener {
    void onDownloadFileCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData);
}
