/*
 * Gives each WebRTC class a tagged logger that writes through one shared logger into webrtc.log,
 * prefixing every message with its tag in brackets.
 */
package com.midavel.android.webrtc;

import org.apache.commons.lang3.ArrayUtils;

class WebrtcUtils
{
    private static final com.midavel.android.log.Logger SHARED_LOGGER = new com.midavel.android.log.Logger("webrtc");

    static
    {
        SHARED_LOGGER.setFileName("webrtc.log");
    }

    public static class Logger
    {
        private final String tag;

        public Logger(String tag)
        {
            this.tag = tag;
        }

        /**
         * The required param1 keeps a lone string from matching here; such calls go to
         * log(String), which formats through "%s" so percent signs in the message print as they
         * are.
         */
        public void log(String format, Object param1, Object... params)
        {
            log(com.midavel.android.log.Logger.DEFAULT_LEVEL, format, param1, params);
        }

        public void log(com.midavel.android.log.Logger.Level level, String format, Object param1, Object... params)
        {
            // Joins param1 and the rest into one argument array; with tag WebRtcContext, log("--
            // createLocalStream(%s)", true) writes "[WebRtcContext] -- createLocalStream(true)".
            SHARED_LOGGER.log(level, "[%s] %s", tag, String.format(format, ArrayUtils.addAll(new Object[]{param1}, params)));
        }

        public void log(String msg)
        {
            log("%s", msg);
        }

        public void log(com.midavel.android.log.Logger.Level level, String msg)
        {
            log(level, "%s", msg);
        }
    }
}
