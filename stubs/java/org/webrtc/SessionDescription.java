package org.webrtc;

/** Stand-in for libjingle's SessionDescription: an SDP offer or answer. */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
