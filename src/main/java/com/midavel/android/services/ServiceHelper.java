/*
 * Client side of the command service. Each run method gives a new command a request id, starts the
 * service with an execute intent that carries the command, the id and a ResultReceiver, and
 * returns the id; cancelCommand sends a cancel intent for an id. Every listener gets every
 * command's results with the id and intent, and check tells which command they came from.
 */
package com.midavel.android.services;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts commands in the CommandExecutorService and hands their results to the listeners, on the
 * thread that created this helper.
 */
public class ServiceHelper {
    private final Application application;
    private final List<ServiceCommandCallbackListener> listeners = new ArrayList<ServiceCommandCallbackListener>();
    /**
     * Ids start at 1 and grow per helper; the service finds a command to cancel by this id.
     */
    private int lastRequestId = 0;

    public ServiceHelper(Application application) {
        this.application = application;
    }

    public void addListener(ServiceCommandCallbackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int downloadFileAction(String url, String fileName) {
        return runCommand(new DownloadFileActionCommand(url, fileName));
    }

    public int resolveDownloadAction(String url, String fileName) {
        return runCommand(new ResolveDownloadActionCommand(url, fileName));
    }

    public void cancelCommand(int requestId) {
        Intent intent = new Intent(application, CommandExecutorService.class);
        intent.setAction(CommandExecutorService.ACTION_CANCEL_COMMAND);
        intent.putExtra(CommandExecutorService.EXTRA_REQUEST_ID, requestId);
        application.startService(intent);
    }

    /**
     * Whether the request intent carries a command of the given class.
     */
    public boolean check(Intent requestIntent, Class<? extends BaseCommand> commandClass) {
        Parcelable command = requestIntent.getParcelableExtra(CommandExecutorService.EXTRA_COMMAND);
        // Compares exact classes, so a subclass of commandClass does not match; false when the
        // intent carries no command.
        return command != null && command.getClass() == commandClass;
    }

    private int runCommand(BaseCommand command) {
        final int requestId = ++lastRequestId;
        final Intent intent = new Intent(application, CommandExecutorService.class);
        intent.setAction(CommandExecutorService.ACTION_EXECUTE_COMMAND);
        intent.putExtra(CommandExecutorService.EXTRA_COMMAND, command);
        intent.putExtra(CommandExecutorService.EXTRA_REQUEST_ID, requestId);
        // The Handler binds to the looper of the thread calling runCommand, so results arrive on
        // that thread, which must have a looper.
        intent.putExtra(CommandExecutorService.EXTRA_STATUS_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Iterates over a copy, so a listener added during a callback does not break the
                // loop.
                for (ServiceCommandCallbackListener listener : new ArrayList<ServiceCommandCallbackListener>(listeners)) {
                    listener.onDownloadFileCallback(requestId, intent, resultCode, resultData);
                }
            }
        });
        application.startService(intent);
        return requestId;
    }
}
