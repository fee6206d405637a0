/*
 * Unbound service that keys each command by the request id in its intent. An execute intent stores
 * the command and runs it on one of three pool threads; a cancel intent flags the stored command.
 * When the last running command ends, or a cancel finds nothing running, the service stops itself
 * with the newest start id. The runningCommands map serves as the lock for itself and lastStartId,
 * shared by the main thread and the workers.
 */
package com.midavel.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the commands ServiceHelper starts, each on a worker thread, and cancels them on request.
 */
public class CommandExecutorService extends Service {
    public static final String ACTION_EXECUTE_COMMAND = "com.midavel.android.services.ACTION_EXECUTE_COMMAND";
    public static final String ACTION_CANCEL_COMMAND = "com.midavel.android.services.ACTION_CANCEL_COMMAND";
    public static final String EXTRA_COMMAND = "com.midavel.android.services.EXTRA_COMMAND";
    public static final String EXTRA_REQUEST_ID = "com.midavel.android.services.EXTRA_REQUEST_ID";
    public static final String EXTRA_STATUS_RECEIVER = "com.midavel.android.services.EXTRA_STATUS_RECEIVER";

    /**
     * At most three commands run at once; the rest wait in the pool's queue, where a cancel still
     * stops them before they start.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final SparseArray<BaseCommand> runningCommands = new SparseArray<BaseCommand>();
    /**
     * stopSelf(int) stops only when given the newest start id, so a command that ends after a
     * later intent has arrived does not stop the service under it.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // -1 when the intent carries no id.
        final int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
        synchronized (runningCommands) {
            lastStartId = startId;
            if (ACTION_CANCEL_COMMAND.equals(intent.getAction())) {
                BaseCommand command = runningCommands.get(requestId);
                if (command != null) {
                    // Only sets the flag; BaseCommand.execute checks it before it runs doExecute.
                    command.cancel();
                } else if (runningCommands.size() == 0) {
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            final BaseCommand command = intent.getParcelableExtra(EXTRA_COMMAND);
            final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
            runningCommands.put(requestId, command);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.execute(intent, CommandExecutorService.this, receiver);
                    } finally {
                        synchronized (runningCommands) {
                            // Removed even when the command throws, so a failing command cannot
                            // keep the service alive.
                            runningCommands.remove(requestId);
                            if (runningCommands.size() == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
