package com.midavel.android.services;

import android.content.Intent;
import android.os.Bundle;

public interface ServiceCommandCallbackListener {
    void onDownloadFileCallback( int requestCode, Intent resultIntent, int resultId, Bundle resultData);
}
