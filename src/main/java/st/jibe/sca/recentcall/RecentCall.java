/*
 * Holds one call-history entry, from either the platform call log or the app's history table, with
 * its direction type, media type, user id, name, date and flags. Instances sort by date alone,
 * which keeps CallDayGroup ordered. The nested Type enum decides through isCompatibleWith which
 * calls may share a day group. Type and MediaType both supply the icon and label resources shown
 * for a call.
 */
package st.jibe.sca.recentcall;

import android.util.Log;

import st.jibe.sca.R;
import st.jibe.sca.util.RelativeTimeFormatter;

/**
 * This class represents a recent CS or Joyn call.
 */
public class RecentCall implements Comparable {
    private static final String TAG = RecentCall.class.getCanonicalName();

    private final Type type;
    private final Origin origin;

    private final MediaType mediaType;
    private final String name;
    private final String userId;
    private final long date;
    private final boolean hidden;
    private final boolean unknown;
    private final long rowId;

    /**
     * Set by the first resolveName call and returned unchanged after that.
     */
    private String cachedName = null;

    /**
     * Orders by date only: a non-RecentCall argument throws ClassCastException, and calls with
     * equal dates compare as 0 whatever their other fields.
     */
    @Override
    public int compareTo(Object other) {
        return compareByDate((RecentCall) other);
    }

    public RecentCall(Origin origin, String userId, String name, Type type, MediaType mediaType, long date, boolean hidden,
            boolean unknown, long rowId) {
        this.origin = origin;
        this.type = type;
        this.mediaType = mediaType;
        this.date = date;
        this.userId = userId;
        this.name = name;
        this.hidden = hidden;
        this.unknown = unknown;
        this.rowId = rowId;
    }

    /**
     * Used for history rows: the raw media info number goes through toMediaType, and hidden and
     * unknown are both set to false.
     */
    public RecentCall(Origin origin, String userId, String name, Type type, int mediaInfo, long date, long rowId) {
        this(origin, userId, name, type, toMediaType(mediaInfo), date, rowId);
    }

    private RecentCall(Origin origin, String userId, String name, Type type, MediaType mediaType, long date, long rowId) {
        this(origin, userId, name, type, mediaType, date, false, false, rowId);
    }

    public final Type getType() {
        return type;
    }

    public final MediaType getMediaType() {
        return mediaType;
    }

    public final Origin getOrigin() {
        return origin;
    }

    public final String getUserId() {
        return userId;
    }

    public final String getName() {
        return name;
    }

    public final long getDate() {
        return date;
    }

    /**
     * Returns the formatter's text for this call's date, not its name field. The first formatter
     * passed wins, because later calls return the cached string even when given a different
     * formatter.
     */
    public final String resolveName(RelativeTimeFormatter relativeTimeFormatter) {
        if (cachedName == null) {
            cachedName = relativeTimeFormatter.format(date);
        }
        return cachedName;
    }

    public final long getRowId() {
        return rowId;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isUnknown() {
        return unknown;
    }

    /**
     * True only when the entry is neither a hidden nor an unknown number.
     */
    public final boolean isRegular() {
        return !isHidden() && !isUnknown();
    }

    /**
     * 3 maps to VOIP and 15 to VIDEO. Any other value logs a warning and falls back to VOIP, so
     * this never returns CS.
     */
    private static MediaType toMediaType(int info) {
        MediaType mediaType;
        switch (info) {
           case 3:
               mediaType = MediaType.VOIP;
               break;
           case 15:
               mediaType = MediaType.VIDEO;
               break;
           default:
               Log.w(
                       TAG,
                       "Media info " + info + " not currently handled, defaulting to voip call");
               mediaType = MediaType.VOIP;
               break;
        }
        return mediaType;
    }

    /**
     * Uses comparisons rather than subtracting the two dates, so the sign stays correct for any
     * pair of long values, even where a difference would overflow.
     */
    private int compareByDate(RecentCall another) {
        return (getDate() < another.getDate()) ? -1 : (getDate() > another.getDate()) ? 1 : 0;
    }

    @Override
    public String toString() {
        return "id: " + rowId + "; userId: " + userId + "; origin: + " + origin + "; date: " + date;
    }

    /**
     * The type of the recent call that is presented to the user.
     */
    public static enum Type {
        /**
         * Incoming
         */
        INCOMING {
            @Override
            public int getIconResId() {
                return R.drawable.ic_incoming_call;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_calls_incoming_call;
            }
        },

        /**
         * Outgoing
         */
        OUTGOING {
            @Override
            public int getIconResId() {
                return R.drawable.ic_outgoing_call;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_calls_outgoing_call;
            }
        },

        /**
         * Missed
         */
        MISSED {
            @Override
            public int getIconResId() {
                return R.drawable.ic_missed_call;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_calls_missed_call;
            }
        },

        /**
         * Failed
         */
        FAILED {
            @Override
            public int getIconResId() {
                return R.drawable.ic_failed_call;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_calls_failed_call;
            }

            // Lets a failed call join a group started by a rejected one. REJECTED mirrors this, so
            // the two merge into one day group in either order.
            @Override
            public boolean isCompatibleWith(Type type) {
                return super.isCompatibleWith(type) || REJECTED.equals(type);
            }
        },
        
        /**
         * Rejected
         */
        REJECTED {
            @Override
            public int getIconResId() {
                // Reuses the failed-call icon, so only the label tells rejected from failed.
                return R.drawable.ic_failed_call;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_calls_rejected_call;
            }

            @Override
            public boolean isCompatibleWith(Type type) {
                return super.isCompatibleWith(type) || FAILED.equals(type);
            }
        },

        /**
         * Unknown
         */
        UNKNOWN {
            @Override
            public int getIconResId() {
                // Returns 0, which is never a valid Android resource id, so unknown calls have no
                // icon.
                return 0;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_calls_unknown_call;
            }
        };

        /**
         * By default a type groups only with itself. FAILED and REJECTED widen this to each other.
         */
        public boolean isCompatibleWith(Type isCompatibleType) {
            return this.equals(isCompatibleType);
        }

        public abstract int getIconResId();

        public abstract int getLabelResId();
    }

    /**
     * The media type of the recent call that is presented to the user.
     */
    public static enum MediaType {
        /**
         * Circuit-switched call
         */
        CS {
            @Override
            public int getIconResId() {
                // CS is set only by the reader for call-log rows, because toMediaType never yields
                // it.
                return R.drawable.btn_recent_calls_call_selector;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_call_button;
            }
        },

        /**
         * VoIP call
         */
        VOIP {
            @Override
            public int getIconResId() {
                return R.drawable.btn_recent_calls_voip_selector;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_profile_voip_button;
            }
        },

        /**
         * Video call
         */
        VIDEO {
            @Override
            public int getIconResId() {
                return R.drawable.btn_recent_calls_video_call_selector;
            }

            @Override
            public int getLabelResId() {
                return R.string.cd_profile_video_button;
            }
        };

        public abstract int getIconResId();

        public abstract int getLabelResId();
    }

    /**
     * NATIVE entries come from the platform call log and JOYN entries from the history table. The
     * loader and reader branch on this to pick the column layout and the cursor to close.
     */
    public static enum Origin {
        NATIVE, JOYN
    }
}
