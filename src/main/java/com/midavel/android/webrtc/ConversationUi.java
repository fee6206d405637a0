/*
 * Builds and drives a full-screen call screen inflated from a layout and attached to the app's
 * top-most view group. setState is the entry point for each call phase: it hides the dynamic
 * controls and stops any sound, sets the message, then runs the handler mapped to the requested
 * UiState, which wires buttons, shows the other party and plays a ring. Button taps are forwarded
 * to the commands object, and startTimer runs a once-per-second task that counts the call
 * duration, asks for stats and auto-hides the panels. Minimizing swaps the screen for a draggable
 * icon layer that shows the duration, and tapping the icon brings the screen back; close tears
 * down rendering, the timer and the audio mode.
 */
package com.midavel.android.webrtc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.functional.Fn;
import com.midavel.android.graphics.BackgroundDrawable;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.utils.MathUtils;
import com.midavel.android.view.ViewUtils;

import flexjson.JSONSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Handles all interaction with a video call UI.
 */
class ConversationUi {
    /* Utils */
    private final WebrtcUtils.Logger logger = new WebrtcUtils.Logger(getClass().getSimpleName());

    /**
     * Transforms image to a background.
     */
    private static final ImageUpdater.DrawableFactory CROPPED_DRAWABLE_FACTORY = new ImageUpdater.DrawableFactory() {
        // Wraps the decoded bitmap in a BackgroundDrawable that fills the view with FIT_WITH_CROP;
        // showUserInfo passes this factory when it loads the avatar.
        @Override
        public Drawable createDrawable(Context context, Bitmap bitmap) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            return new BackgroundDrawable(
                    context.getResources(),
                    bitmapDrawable,
                    BackgroundDrawable.FillMode.FIT_WITH_CROP
            );
        }
    };

    /* Environment */
    final private Activity activity;
    /**
     * Receives the user's actions from this screen (answer, decline, callback, microphone toggle)
     * and is asked for stats on every timer tick.
     */
    final private MobileWebrtcCordovaPlugin.Commands commands;

    /* UI components */
    private ViewGroup ui = null;
    /**
     * Each view field here is looked up from the inflated layout in the constructor and never
     * reassigned; later code only changes their visibility, text, backgrounds and listeners.
     */
    private TextView collocutorNameView = null;
    private TextView messageView = null;
    private ImageView avatarView = null;
    private StreamView streamView = null;
    private ProgressBar localStreamProgressBar = null;
    private ProgressBar remoteStreamProgressBar = null;
    private ImageView qualityMeter = null;
    private ViewGroup callControlPanel = null;
    private ViewGroup informationPanel = null;
    private Button answerButton = null;
    private Button declineButton = null;
    private ToggleButton speakerModeButton = null;
    private Button minimizeButton = null;
    private ToggleButton microphoneModeButton = null;
    private LinearLayout bottomControlPanel = null;
    private Button endCallButton = null;

    /* Timer */

    private Timer timeCounterTimer = null;
    // Holds the call duration; also used as the lock for its updates.
    private final Fn.Box<Integer> secondsElapsed = new Fn.Box<>();
    /**
     * Shortly after connection established,
     * control panel with connection details and
     * bottom control panel will disappear.
     *
     * Tap on screen makes them re-appear.
     */
    private int autoHideSecondsElapsed = 0;

    /* Context-related UI additional data */
    private final View uiHideClickDetector;
    /**
     * True while the information and bottom panels are at rest on screen; it is read on the timer
     * thread for auto-hide, toggled by taps on uiHideClickDetector and set back to true by
     * setupCommonControls.
     */
    private boolean conversationControlsAreVisible = true;

    /* Sounds */
    public enum Sound {
        INCOMING,
        OUTGOING,
        DECLINE
    }
    /**
     * Each of the three Sound constants has an entry, so loadAndPlaySound always finds a raw
     * resource for the sound it is given.
     */
    private final Map<Sound, Integer> soundResourceIds =
            new HashMap<Sound, Integer>()
            {
                {
                    put(Sound.INCOMING, R.raw.call_incoming);
                    put(Sound.OUTGOING, R.raw.call_outgoing);
                    put(Sound.DECLINE, R.raw.call_decline);
                }
            };
    /**
     * Holds the repeating timer of a looping sound so stopSound can cancel it; only OUTGOING is
     * ever put here.
     */
    private Map<Sound, Timer> soundRepeatTimers = new HashMap<>();
    /**
     * The single player in use; loadAndPlaySound replaces it on each play and stopSound releases
     * it and sets it to null.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * The other party, taken from recipient on an outgoing call or caller on an incoming one; the
     * conversation state's minimize button reads its avatar, so an outgoing or incoming state has
     * to set it first.
     */
    private MobileWebrtcCordovaPlugin.UiConfig.UserInfo collocutor;
    /**
     * Actions that set up this UI for a particular context.
     */
    private final StateHandler onStateOutgoingCall = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateOutgoingCall()");

            // Runs first so the decline and end-call listeners capture these params and both
            // panels return to their rest position before the state-specific changes.
            setupCommonControls(params);

            messageView.setText(R.string.videoCallOutgoingMessage);
            // reset hid the bottom panel; it is shown again so the caller can end the call or mute
            // while it rings.
            bottomControlPanel.setVisibility(View.VISIBLE);

            collocutor = params.recipient;
            showUserInfo(collocutor);

            // The arrow on the minimized icon points right for outgoing calls and left for
            // incoming ones.
            minimizedCallDrawable.setArrowDirection(MinimizedCallDrawable.ArrowDirection.RIGHT);
            // The outgoing tone repeats every 4 seconds until stopSound runs, which happens at
            // latest on the next setState.
            playSound(Sound.OUTGOING);
        }
    };
    private final StateHandler onStateConversation = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            // This state does not call setupCommonControls, so the decline and end-call listeners
            // bound by the preceding outgoing or incoming state stay in place.
            logger.log("onStateConversation()");

            bottomControlPanel.setVisibility(View.VISIBLE);
            qualityMeter.setVisibility(View.VISIBLE);
            // The meter starts at level 0 until updateNetworkQualityMeter reports a measured
            // speed.
            qualityMeter.setImageDrawable(
                    activity.getResources().getDrawable(R.drawable.webrtc_quality_level_0)
            );

            minimizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the avatar is in the cache, then set this avatar for minimized thumbnail.
                    final Bitmap avatar = CacheManager
                            .getDiskHttpStorage()
                            .get(collocutor.avatar, Bitmap.class);
                    // When the avatar is not yet in the disk cache, the minimized icon keeps the
                    // avatar it already has, at first the default bitmap decoded in the
                    // constructor.
                    if (avatar != null)
                        minimizedCallDrawable.setAvatar(avatar);

                    // Rendering is stopped while minimized; the icon layer's click listener calls
                    // restartRendering when the screen comes back.
                    streamView.stopRendering();
                    hide();
                    ViewUtils.show(minimizedIconLayer, Utils.getAppTopMostViewGroup());
                }
            });

            // For video calls both progress bars stay visible until hideLocalStreamProgress and
            // hideRemoteStreamProgress are called, and the avatar gives way to the stream.
            if (params.video) {
                localStreamProgressBar.setVisibility(View.VISIBLE);
                remoteStreamProgressBar.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
            }
            // Audio-only calls keep the avatar and leave the stream view hidden.
            streamView.setVisibility(params.video ? View.VISIBLE : View.GONE);
        }
    };
    private final StateHandler onStateFailCall = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateFailCall()");

            // reset hid the control panel; it returns here with the decline button given a close
            // icon and the answer button repurposed.
            avatarView.setVisibility(View.VISIBLE);
            callControlPanel.setVisibility(View.VISIBLE);

            declineButton.setBackgroundResource(R.drawable.call_close);
            // In the failed state the answer button requests a callback instead of answering.
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commands.onCallback();
                }
            });
        }
    };
    private final StateHandler onStateIncomingCall = new StateHandler() {
        @Override
        public void apply(final MobileWebrtcCordovaPlugin.UiConfig params) {
            logger.log("onStateIncomingCall()");

            // Same common setup as the outgoing state, so the decline and end-call buttons send
            // this call's data.
            setupCommonControls(params);

            messageView.setText(R.string.videoCallIncomingMessage);

            // The answer/decline panel appears only for incoming calls; the outgoing state uses
            // the bottom panel instead.
            callControlPanel.setVisibility(View.VISIBLE);
            declineButton.setBackgroundResource(R.drawable.call_decline);

            collocutor = params.caller;
            showUserInfo(collocutor);

            minimizedCallDrawable.setArrowDirection(MinimizedCallDrawable.ArrowDirection.LEFT);

            answerButton.setVisibility(View.VISIBLE);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    // Sends the data captured from the params of this setState call, not the data
                    // of any later state.
                    commands.onAnswer(params.data);
                }
            });

            // Unlike the outgoing tone, the incoming sound is played once and not repeated.
            playSound(Sound.INCOMING);
        }
    };

    /**
     * Here we may setup different states based on
     * data on .UiConfig.state field.
     */
    private final Map<MobileWebrtcCordovaPlugin.UiConfig.UiState, StateHandler> stateHandlers;

    /* Layer that shows the minimized call icon. */
    private final View minimizedIconLayer;
    /**
     * Distance in pixels a press on the icon must travel before the icon follows the finger;
     * shorter movements still count as a tap.
     */
    private final int minimizedIconDragThreshold;
    /**
     * Draws the minimized icon, its arrow and the duration text, and answers hit tests for touches
     * on the icon layer.
     */
    private final MinimizedCallDrawable minimizedCallDrawable;

    /* Other */
    private final int autoHideTimeoutInSeconds;

    /**
     * Initialize UI on "addopted" ui container.
     * @param activity Required to modify UI.
     * @param commands Required to delegate some logic.
     */
    public ConversationUi(final Activity activity, final MobileWebrtcCordovaPlugin.Commands commands) {
        Utils.assertArgumentNotNull(activity, "activity");
        Utils.assertArgumentNotNull(commands, "callbacks");

        this.activity = activity;
        this.commands = commands;

        // Inflated without a parent; show() is what attaches it to the top-most view group.
        ui = (ViewGroup) activity
                .getLayoutInflater()
                .inflate(R.layout.conversation_ui, null);

        collocutorNameView = (TextView) ui.findViewById(R.id.collocutorNameView);
        messageView = (TextView) ui.findViewById(R.id.messageView);
        avatarView = (ImageView) ui.findViewById(R.id.avatarView);
        streamView = (StreamView) ui.findViewById(R.id.streamView);
        localStreamProgressBar = (ProgressBar) ui.findViewById(R.id.localStreamProgressBar);
        remoteStreamProgressBar = (ProgressBar) ui.findViewById(R.id.remoteStreamProgressBar);
        qualityMeter = (ImageView) ui.findViewById(R.id.qualityMeter);
        informationPanel = (ViewGroup) ui.findViewById(R.id.informationPanel);
        callControlPanel = (ViewGroup) ui.findViewById(R.id.callControlPanel);
        answerButton = (Button) ui.findViewById(R.id.answerButton);
        declineButton = (Button) ui.findViewById(R.id.declineButton);
        speakerModeButton = (ToggleButton) ui.findViewById(R.id.speakerModeButton);
        speakerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AudioManager audioManager =
                        (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // The toggle's checked state after the tap decides where the call audio goes.
                final boolean enableSpeaker = ((ToggleButton) view).isChecked();

                // The call's audio stays in the VoIP communication mode either way; the speaker
                // switch only routes it to the speaker or the earpiece.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(enableSpeaker);
            }
        });
        AppActivity.instance.headsetStateReceiver.registerListener(new HeadsetStateReceiver.Listener() {
            @Override
            public void onStateChanged(boolean pluggedIn) {
                // Plugging in a headset unchecks the speaker toggle and unplugging checks it;
                // setChecked only updates the button, and the routing in the click listener above
                // runs only on a user tap.
                speakerModeButton.setChecked(!pluggedIn);
            }
        });
        minimizeButton = (Button) ui.findViewById(R.id.minimizeButton);
        microphoneModeButton = (ToggleButton) ui.findViewById(R.id.microphoneModeButton);
        microphoneModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The microphone toggle's checked state is passed straight through as the
                // audio-enabled flag.
                commands.setAudioEnabled(((ToggleButton) view).isChecked());
            }
        });
        bottomControlPanel = (LinearLayout) ui.findViewById(R.id.bottomControlPanel);
        endCallButton = (Button) ui.findViewById(R.id.endCallButton);

        uiHideClickDetector = ui.findViewById(R.id.uiHideClickDetector);
        uiHideClickDetector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the detector flips the panels between shown and hidden.
                setConversationControlsVisible(!conversationControlsAreVisible);
            }
        });

        // Minimized call UI: icon, arrow, text.
        final PointF lastTouchDownPoint = new PointF();
        // Touch flow of the icon layer: a down inside the icon arms a press, a move past the
        // threshold starts a drag that repositions the icon, an up after a drag is consumed, and
        // an up inside the icon without a drag calls callOnClick, which runs the click listener
        // below.
        minimizedIconLayer = new LinearLayout(activity) {
            private boolean isTouchPressed = false;
            private boolean isDragging = false;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recorded for every down, even outside the icon, because the click
                        // listener below hit-tests this point.
                        lastTouchDownPoint.set(event.getX(), event.getY());

                        if (minimizedCallDrawable.touchHits(lastTouchDownPoint.x, lastTouchDownPoint.y)) {
                            isTouchPressed = true;
                            return true;
                        }
                        // Returning false on a down outside the icon means this layer does not get
                        // the rest of that gesture, so other views may handle it.
                        break;
                    case MotionEvent.ACTION_UP:
                        isTouchPressed = false;

                        if (isDragging) {
                            isDragging = false;
                            return true;
                        }
                        else {
                            if (minimizedCallDrawable.touchHits(event.getX(), event.getY())) {
                                callOnClick();
                                return true;
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        final float x = event.getX();
                        final float y = event.getY();

                        if (!isDragging && isTouchPressed) {
                            // With a threshold of 20, a down at (100,100) and a move to (112,116)
                            // give a length of sqrt(144 + 256) = 20, which starts the drag.
                            final float distanceMoved = PointF.length(lastTouchDownPoint.x - x, lastTouchDownPoint.y - y);

                            if (distanceMoved >= minimizedIconDragThreshold)
                                isDragging = true;
                        }

                        // Once dragging, every move repositions the icon, even when the finger
                        // leaves the icon's area.
                        if (isDragging) {
                            minimizedCallDrawable.updatePosition(x, y);
                            return true;
                        }

                        break;
                }

                return false;
            }
        };
        minimizedIconLayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        minimizedIconLayer.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Checks the hit again against the recorded down point, then hides the icon layer,
        // reattaches the call screen and resumes rendering.
        minimizedIconLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (minimizedCallDrawable.touchHits(lastTouchDownPoint.x, lastTouchDownPoint.y)) {
                    ViewUtils.hide(minimizedIconLayer);
                    show();
                    streamView.restartRendering();
                }
            }
        });
        // Assigned after the layer is built, but the layer is not shown until later, so the touch
        // handler reads the final value.
        minimizedIconDragThreshold =
                (int)activity.getResources().getDimension(R.dimen.callMinimizedIconDragThreshold);

        // Default avatar for the minimized icon until the minimize button finds a cached avatar.
        final Bitmap icon = BitmapFactory.decodeResource(
                activity.getResources(), R.drawable.avatar
        );
        minimizedCallDrawable = new MinimizedCallDrawable(activity, icon);
        AndroidCompatibility.setViewBackground(minimizedIconLayer, minimizedCallDrawable);

        // Number of timer ticks the panels may stay visible before the timer hides them.
        autoHideTimeoutInSeconds = activity.getResources().getInteger(R.integer.callControlsAutoHideTimeoutInSeconds);

        // Bind states to state handlers.
        stateHandlers = new HashMap<MobileWebrtcCordovaPlugin.UiConfig.UiState, StateHandler>() {{
            // Four states are mapped here; setState picks the handler by params.state.
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.outgoing_call, onStateOutgoingCall);
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.incoming_call, onStateIncomingCall);
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.conversation, onStateConversation);
            put(MobileWebrtcCordovaPlugin.UiConfig.UiState.fail_call, onStateFailCall);
        }};
    }

    /* Global events */

    /**
     * Shows the call UI on top of the app.
     */
    public void show() {
        // Turns the top-most background black, attaches the screen, locks the navigation drawers
        // and resumes the stream view; the icon layer's click listener calls this too.
        logger.log("-- show()");
        // Change top-most view background on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                AndroidCompatibility.setViewBackground(
                        Utils.getAppTopMostViewGroup(),
                        new ColorDrawable(Color.BLACK)
                );
            }
        });

        // Runs on the calling thread while the background change is posted to the UI thread.
        ViewUtils.show(ui, Utils.getAppTopMostViewGroup());
        AppActivity.instance.drawerController.lockDrawers();
        streamView.onResume();
    }

    /**
     * Closes the call UI, stopping rendering and the timer, and gives the audio its normal mode back.
     */
    public void close() {
        // Removes the icon layer in case the call was minimized, then stops rendering and drops
        // the tracks before pausing the stream view.
        logger.log("-- close()");
        ViewUtils.hide(minimizedIconLayer);
        streamView.stopRendering();
        streamView.removeTracks();
        streamView.onPause();

        // hide restores the configured background and unlocks the drawers; the timer is stopped
        // after it and the audio mode is set back last.
        hide();
        stopTimer();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
    }

    public boolean isShowing() {
        // True only while the inflated screen has a parent view.
        return ui != null && ui.getParent() != null;
    }

    private void hide() {
        logger.log("-- hide()");
        if (ui != null) {
            // Rebuilds the navigation bar background from the app config to replace the black
            // background set by show.
            final AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackgroundConfig =
                    ((AppActivity)activity).getAppConfig().controllerSettings.navigationBarBackground;

            final Drawable navigationBarBackground =
                    AppConfig.createBackgroundConsideringLargeScreens(
                            AppActivity.instance.getResources(),
                            navigationBarBackgroundConfig.color,
                            navigationBarBackgroundConfig.image,
                            navigationBarBackgroundConfig.imageLarge
                    );

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AndroidCompatibility.setViewBackground(Utils.getAppTopMostViewGroup(), navigationBarBackground);
                }
            });
            ViewUtils.hide(ui);
        }

        // Matches the lockDrawers call in show.
        AppActivity.instance.drawerController.unlockDrawers();
    }

    public StreamView getStreamView() {
        logger.log("-- getStreamView()");
        return streamView;
    }

    public void showStreamView() {
        logger.log("-- showVideo()");
        streamView.setVisibility(View.VISIBLE);
    }

    /* Delegates */

    public void startTimer() {
        logger.log("-- startTimer()");
        // Stopping first keeps a restart from leaving two timers that both increment the count;
        // the count then restarts at zero.
        stopTimer();
        secondsElapsed.put(0);

        timeCounterTimer = new Timer();
        // Initial delay 0 and period 1000 ms, so the first increment happens right away and then
        // once a second on the timer's thread.
        timeCounterTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The box is written on the timer thread and read by updateTimerUi, so both sides
                // lock on it.
                synchronized (secondsElapsed) {
                    secondsElapsed.put(secondsElapsed.get() + 1);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        updateTimerUi();
                    }
                });

                // Updates call stats.
                commands.updateStats();

                // Counting runs on the timer thread; with a timeout of 5, the panels hide on the
                // fifth tick after they were last shown, and showing them resets the count to 0.
                if (conversationControlsAreVisible) {
                    ++autoHideSecondsElapsed;
                    if (autoHideSecondsElapsed >= autoHideTimeoutInSeconds)
                        setConversationControlsVisible(false);
                }
            }
        }, 0, 1000);

        // Updates the label at once instead of waiting for the first posted update.
        updateTimerUi();
    }

    private void updateTimerUi() {
        logger.log("updateTimerUi()");
        int timeElapsed;
        synchronized (secondsElapsed) {
            timeElapsed = secondsElapsed.get();
        }
        // Minutes are not wrapped into hours: 125 seconds gives "02:05" and 3725 seconds gives
        // "62:05".
        final String timeElapsedString =
                String.format(
                        "%02d:%02d",
                        TimeUnit.SECONDS.toMinutes(timeElapsed),
                        timeElapsed % 60
                );

        // Show duration on UI
        messageView.setText(timeElapsedString);

        // Display duration while minimized.
        minimizedCallDrawable.showText(timeElapsedString);
    }

    public void stopTimer() {
        logger.log("-- stopTimer()");
        if (timeCounterTimer != null) {
            // Cancelling stops further ticks; secondsElapsed keeps its last value until the next
            // startTimer.
            timeCounterTimer.cancel();
            timeCounterTimer = null;
        }
    }

    public void playSound(final Sound sound) {
        // Stops whatever sound and repeat timer are active, so only one sound plays at a time.
        stopSound();

        if (sound == Sound.OUTGOING) {
            final Timer repeatTimer = new Timer();
            soundRepeatTimers.put(sound, repeatTimer);

            // Starts at once and repeats every 4000 ms; each repeat releases the previous player
            // and creates a new one.
            repeatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    loadAndPlaySound(sound);
                }
            }, 0, 4000);
        }
        else
            loadAndPlaySound(sound);
    }

    private void loadAndPlaySound(final Sound sound) {
        try {
            // Each play releases the previous player before it creates a new one, so stopSound
            // has only the most recent one to stop.
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(activity, soundResourceIds.get(sound));
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void stopSound() {
        for (final Sound sound : soundRepeatTimers.keySet()) {
            final Timer timer = soundRepeatTimers.get(sound);

            if (timer != null) {
                // purge drops the cancelled tasks from the timer's queue before the timer is
                // removed from the map.
                timer.cancel();
                timer.purge();
                soundRepeatTimers.remove(sound);
            }
        }

        // Stop then release before dropping the reference.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void hideLocalStreamProgress() {
        localStreamProgressBar.setVisibility(View.GONE);
    }

    public void hideRemoteStreamProgress() {
        remoteStreamProgressBar.setVisibility(View.GONE);
    }

    /**
     * Hides or shows informationPanel (top panel) and bottomControlPanel.
     */
    private void setConversationControlsVisible(final boolean desiredVisibility) {
        // Captured before the flag changes because the posted animation uses the previous state to
        // choose its direction.
        final boolean wasVisible = conversationControlsAreVisible;
        conversationControlsAreVisible = desiredVisibility;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int animationTimeInMilliseconds =
                        activity.getResources().getInteger(R.integer.callInterfaceShowHideAnimationDuration);

                // Callers pass the opposite of the current flag, so from visible the top panel
                // slides up by its own height (120 px gives -120) and from hidden it returns to 0.
                final ViewPropertyAnimator topPanelAnimation = informationPanel.animate()
                        .setDuration(animationTimeInMilliseconds);
                final int topPanelHeight = informationPanel.getHeight();
                topPanelAnimation
                        .translationY(topPanelHeight * (wasVisible ? -1 : 0))
                        .start();

                final ViewPropertyAnimator bottomPanelAnimation = bottomControlPanel.animate()
                        .setDuration(animationTimeInMilliseconds);
                final int bottomPanelHeight = bottomControlPanel.getHeight();
                // The bottom panel mirrors the top one: it slides down by its height when hiding
                // and returns to 0 when showing.
                bottomPanelAnimation
                        .translationY(bottomPanelHeight * (wasVisible ? 1 : 0))
                        .start();
            }
        });

        // Showing the panels restarts the auto-hide countdown.
        if (desiredVisibility)
            autoHideSecondsElapsed = 0;
    }

    public void updateNetworkQualityMeter(float transmission_speed) {
        final int highestQualityTransmissionRate =
                activity.getResources().getInteger(R.integer.callHighestQualityTransmissionRateInBytesPerSecond);
        final int highestNetworkQualityLevel =
                activity.getResources().getInteger(R.integer.callHighestQualityLevel);

        // With a rate of 100000 and a highest level of 4, a speed of 50000 gives quality 0.5 and
        // round(5 × 0.5) = 3; a speed at or above the rate gives 5, which is capped to 4.
        float quality = MathUtils.constrain(transmission_speed / highestQualityTransmissionRate, 0, 1);
        int qualityLevel = MathUtils.constrain(Math.round((highestNetworkQualityLevel + 1) * quality), 0, highestNetworkQualityLevel);

        final String drawableName = String.format("webrtc_quality_level_%d", qualityLevel);
        int drawableResourceId = activity.getResources().getIdentifier(
                drawableName, "drawable", activity.getPackageName()
        );

        // Default image to avoid crashes.
        if (drawableResourceId == 0)
            drawableResourceId = R.drawable.webrtc_quality_level_0;

        qualityMeter.setImageDrawable(
                activity.getResources().getDrawable(drawableResourceId)
        );
    }

    public void setState(final MobileWebrtcCordovaPlugin.UiConfig params) {
        // Logs the whole params object serialized as JSON.
        logger.log("-- setState(): %s", new JSONSerializer().deepSerialize(params));
        // Every state starts from the same baseline: stream view, meter and both control panels
        // hidden, and any sound stopped.
        reset();

        // A null message shows as empty text; state handlers may overwrite it.
        messageView.setText(params.message != null ? params.message : "");

        stateHandlers.get(params.state).apply(params);
    }

    private void setupCommonControls(final MobileWebrtcCordovaPlugin.UiConfig params) {
        logger.log("setupCommonControls()");
        // Decline and end-call send the same onDecline with the data captured from these params.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commands.onDecline(params.data);
            }
        });
        // The speaker toggle starts checked, then the headset state is queried; the listener
        // registered in the constructor unchecks it when a headset is reported.
        speakerModeButton.setChecked(true);
        AppActivity.instance.headsetStateReceiver.queryHeadsetState();

        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                commands.onDecline(params.data);
            }
        });

        minimizedCallDrawable.showArrow();

        // Puts both panels back at rest so the visibility flag set next matches what is on screen.
        informationPanel.setTranslationY(0);
        bottomControlPanel.setTranslationY(0);
        conversationControlsAreVisible = true;

        // Both progress bars start hidden; the conversation state shows them again for video
        // calls.
        localStreamProgressBar.setVisibility(View.GONE);
        remoteStreamProgressBar.setVisibility(View.GONE);
    }

    private void showUserInfo(final MobileWebrtcCordovaPlugin.UiConfig.UserInfo userInfo) {
        logger.log("showUserInfo()");
        collocutorNameView.setText(userInfo.name);

        avatarView.setVisibility(View.VISIBLE);
        // Cleared first so the previous person's image does not remain if the update sets none.
        avatarView.setImageDrawable(null);
        new ImageUpdater().updateSilently(
                userInfo.avatar, avatarView,
                ImageUpdater.TagChecking.DISABLE,
                CROPPED_DRAWABLE_FACTORY
        );
    }

    /**
     * Hides all dynamic controls, leaving this UI
     * in clean state.
     */
    private void reset() {
        logger.log("reset()");
        // Only the dynamic controls are hidden; the avatar, the answer button and the listeners
        // keep whatever the last state set.
        streamView.setVisibility(View.GONE);
        qualityMeter.setVisibility(View.GONE);
        callControlPanel.setVisibility(View.GONE);
        bottomControlPanel.setVisibility(View.GONE);
        stopSound();
    }

    /**
     * Common type for the four state handlers so they can be kept in one map; apply comes from
     * Fn.VoidUnary and takes the UiConfig passed to setState.
     */
    private abstract class StateHandler implements Fn.VoidUnary<MobileWebrtcCordovaPlugin.UiConfig> {
    }
}
