/*
 * Names the four display rotations used for video, plus UNDEFINED, each with a lowercase toString
 * form. CameraMediaSource reports a value's ordinal, so reordering the constants changes those
 * indices.
 */
package st.jibe.sdk.client.video;

public enum VideoOrientation {
    PORTRAIT {
        @Override
        public String toString() {
            return "portrait";
        }
    },

    LANDSCAPE {
        @Override
        public String toString() {
            return "landscape";
        }
    },

    UPSIDEDOWN {
        @Override
        public String toString() {
            return "upsidedown";
        }
    },

    SEASCAPE {
        @Override
        public String toString() {
            return "seascape";
        }
    },

    UNDEFINED {
        @Override
        public String toString() {
            return "undefined";
        }
    };

    private static final String TAG = VideoOrientation.class.getCanonicalName();

    /**
     * Only the exact values 0, 90, 180 and 270 match; anything else, such as 360 or -90, gives
     * UNDEFINED.
     */
    public static VideoOrientation fromRotation(int rotation) {
        switch (rotation) {
            case 0:
                return PORTRAIT;

            case 90:
                return LANDSCAPE;

            case 180:
                return UPSIDEDOWN;

            case 270:
                return SEASCAPE;

            default:
                return UNDEFINED;
        }
    }
}
