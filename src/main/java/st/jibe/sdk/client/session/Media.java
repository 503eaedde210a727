/*
 * Describes one media stream: type, protocol, direction, local interface and port, bandwidth with
 * its scope, formats and attribute parameters. It moves across Binder as a Parcelable, so
 * writeToParcel and readFromParcel must keep the same field order. Parameters live in one flat
 * list of alternating name and value entries. Name scans step by two from index 0 and value scans
 * from index 1, and each insert adds both entries to keep the pairs aligned. getSpropParameter
 * builds on the parameter lookups to pull the H264 sprop-parameter-sets value out of the fmtp
 * parameter.
 */
package st.jibe.sdk.client.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A media description.
 */
public class Media implements Parcelable {
    public Media(Parcel in) {
        // Used by CREATOR; every field, including the defaulted direction and bandwidth scope, is
        // replaced by the Parcel's contents.
        readFromParcel(in);
    }

    public Media() {
    }

    /**
     * Copy constructor.
     *
     * @param src the media to copy
     */
    public Media(Media src) {
        this.type = src.type;
        this.protocol = src.protocol;
        this.direction = src.direction;
        this.localPort = src.localPort;
        this.localInterface = src.localInterface;
        this.bandwithScope = src.bandwithScope;
        this.bandwith = src.bandwith;
        // The array is new but the Format elements are the same objects as in the source; a null
        // source array leaves this one null.
        if (src.formats != null) {
            this.formats = new Format[src.formats.length];
            System.arraycopy(src.formats, 0, formats, 0, formats.length);
        }

        // The list is copied only when it has entries, so a source with an empty list yields a
        // copy whose parameters stay null.
        if (src.parameters != null && src.parameters.size() > 0) {
            this.parameters = new ArrayList<String>(src.parameters);
        }
    }

    public MediaDescription.MediaType getType() {
        return type;
    }

    public void setType(MediaDescription.MediaType type) {
        this.type = type;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    /**
     * Rejects the local port.
     */
    public void setLocalPortReject() {
        // Port 0 marks the stream as rejected; isLocalPortReject tests for that value and
        // isLocalPortValid needs a positive port.
        setLocalPort(0);
    }

    public boolean isLocalPortReject() {
        return localPort == 0;
    }

    public boolean isLocalPortValid() {
        return localPort > 0;
    }

    public boolean isLocalPortChoose() {
        return localPort == 2147483646;
    }

    public String getLocalInterface() {
        return localInterface;
    }

    public void setLocalInterface(String localInterface) {
        this.localInterface = localInterface;
    }

    public Format[] getFormats() {
        return formats;
    }

    public void setFormats(Format[] formats) {
        this.formats = formats;
    }

    public MediaDirection getDirection() {
        return direction;
    }

    public void setDirection(MediaDirection direction) {
        this.direction = direction;
    }

    public MediaBandwithScope getBandwithScope() {
        return bandwithScope;
    }

    public int getBandwith() {
        return bandwith;
    }

    /**
     * Sets the media bandwidth value.
     *
     * @param scope the bandwidth scope
     * @param bw    the bandwidth value
     */
    public void setBandwith(MediaBandwithScope scope, int bw) {
        this.bandwithScope = scope;
        this.bandwith = bw;
    }

    public boolean isSending() {
        // Only SEND_ONLY and SEND_RECEIVE count as sending; the default UNKNOWN and every other
        // direction fall through to false.
        switch (direction) {
            case SEND_ONLY:
            case SEND_RECEIVE:
                return true;
            default:
                return false;
        }
    }

    public boolean isReceiving() {
        // Only SEND_RECEIVE and RECEIVE_ONLY count as receiving; UNKNOWN and the rest return
        // false.
        switch (direction) {
            case SEND_RECEIVE:
            case RECEIVE_ONLY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds a new parameter.
     *
     * @param name the parameter name
     */
    public final void addParameter(String name) {
        // Stores the name with a null value so the list stays in pairs; getParameterValue then
        // returns null for it.
        this.addParameter(name, null);
    }

    /**
     * Adds a new parameter.
     *
     * @param name  the parameter name
     * @param value the parameter value
     */
    public final void addParameter(String name, String value) {
        if (this.parameters == null) {
            // The list is created on the first insert, so every reader first checks it for null.
            this.parameters = new ArrayList<String>();
        }
        // Name then value are appended with no duplicate check, so adding "rtpmap" twice keeps two
        // pairs.
        this.parameters.add(name);
        this.parameters.add(value);
    }

    public String[] getParameterNames() {
        String[] RES = null;
        if (this.parameters == null) {
            RES = new String[0];
        } else {
            // The set drops repeated names, and the returned order follows the HashSet, not
            // insertion.
            HashSet<String> set = new HashSet<String>();
            for (int i = 0; i < this.parameters.size(); i += 2) {
                set.add(this.parameters.get(i));
            }
            RES = set.toArray(new String[set.size()]);
        }
        return RES;
    }

    /**
     * Removes a parameter.
     *
     * @param name the parameter name
     */
    public void removeParameter(String name) {
        if (this.parameters != null) {
            while (true) {
                // Each pass removes the matched entry and the one after it, repeating until
                // indexOf finds no entry equal to name.
                int index = this.parameters.indexOf(name);
                if (index < 0) {
                    break;
                }
                this.parameters.remove(index); // Remove the key
                this.parameters.remove(index); // Remove the value
            }
        }
    }

    /**
     * Removes a parameter.
     *
     * @param name  the parameter name
     * @param value the parameter value. Could be just the beginning of the value.
     */
    public void removeParameter(String name, String value) {
        if (this.parameters != null) {
            int index = 0;
            // index moves on only when nothing was removed, because a removal shifts the next pair
            // into the same slot. With [a,x1,a,y,a,x2], name a and value "x": the pair at 0 goes,
            // then the pair a,y now at 0 is kept, index becomes 2, and a,x2 is removed, leaving
            // [a,y].
            while (index < this.parameters.size()) {
                String param = this.parameters.get(index);
                String paramValue = this.parameters.get(index + 1);
                // value is matched as a prefix of the stored value, and a pair with a null value
                // never matches.
                if (param.equals(name) && (paramValue != null)
                        && paramValue.startsWith(value)) {
                    this.parameters.remove(index); // Remove the key
                    this.parameters.remove(index); // Remove the value
                } else {
                    index += 2;
                }
            }
        }
    }

    public String getParameterValue(String name) {
        if (this.parameters != null) {
            // Returns the value of the first pair with this name; null means either no such pair
            // or a pair whose value is null.
            for (int i = 0; i < this.parameters.size(); i += 2) {
                String param = this.parameters.get(i);
                if (param.equals(name)) {
                    return this.parameters.get(i + 1);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public String[] getParameterValues(String name) {
        String[] RES = null;
        if (this.parameters == null) {
            // Null means no parameter was ever added, while an empty array means there are
            // parameters but none with this name.
            RES = null;
        } else {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < this.parameters.size(); i += 2) {
                String param = this.parameters.get(i);
                if (param.equals(name)) {
                    list.add(this.parameters.get(i + 1));
                }
            }
            RES = list.toArray(new String[list.size()]);
        }
        return RES;
    }

    public void clearParameters() {
        if (this.parameters != null) {
            // Empties the list but keeps it allocated, so later adds reuse it.
            this.parameters.clear();
        }
    }

    /**
     * Sets a parameter value. Replaces the old parameter value.
     *
     * @param name  the parameter name
     * @param value the new parameter value
     */
    public void setParameterValue(String name, String value) {
        if (this.parameters == null) {
            // With no list yet this adds the pair; otherwise every pair with the name gets the new
            // value.
            this.addParameter(name, value);
        } else {
            for (int i = 0; i < this.parameters.size(); i += 2) {
                String param = this.parameters.get(i);
                if (param.equals(name)) {
                    this.parameters.set(i + 1, value);
                }
            }
        }
    }

    /**
     * Determines if the supplied {@code String} is contained in one of the parameter values.
     *
     * @param expected the expected value
     * @return true if one of the parameter values contains {@code expected}
     */
    public final boolean containsParameterValue(String expected) {
        if (this.parameters == null || this.parameters.size() == 0) {
            return false;
        }
        // Starts at index 1 to scan only the values, matching a substring anywhere in each one.
        for (int i = 1; i < this.parameters.size(); i += 2) {
            String executed = this.parameters.get(i);
            if (executed != null && executed.contains((expected))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the supplied attribute is present.
     *
     * @param attribute attribute name
     * @return true if the supplied attribute is present
     */
    public final boolean hasParameter(String attribute) {
        if (this.parameters == null || this.parameters.size() == 0) {
            return false;
        }
        // Names are matched ignoring case here, while the other lookups use exact equals.
        for (int i = 0; i < this.parameters.size(); i += 2) {
            String tmp = (String) this.parameters.get(i);
            if (tmp != null && tmp.equalsIgnoreCase(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the H264 sprop-parameter-sets value from the fmtp parameter.
     *
     * @return the value, or null if it is not available
     */
    public String getSpropParameter() {
        String spropParameterSet = null;
        // Each failed check leaves the result null: an empty rtpmap, an rtpmap without "H264", or
        // no parameter value containing the key.
        String rtpmp = getParameterValue("rtpmap");
        if (TextUtils.isEmpty(rtpmp)) {
            Log.w(TAG, "Media description contains no RTP mapping");
        } else if (!rtpmp.contains("H264")) {
            // not an H264 media description
        } else if (!containsParameterValue("sprop-parameter-sets")) {
            // no sprop-parameter-sets value present
        } else {
            // A result that is null or empty is logged and the method returns null.
            String extracted = extractSpropParameterSets(getParameterValue("fmtp"));
            if (TextUtils.isEmpty(extracted)) {
                Log.w(TAG, "Unable to extract sprop parameter set!");
            } else {
                spropParameterSet = extracted;
            }
        }
        return spropParameterSet;
    }

    private static String extractSpropParameterSets(String fmtp) {
        final String key = "sprop-parameter-sets";
        String extracted;
        // The value runs from just past the '=' to the next ';' or to the end. For "96
        // sprop-parameter-sets=AB,CD;x=1", pos is 3, start is 3+20+1 = 24, end is the ';' at 29,
        // giving "AB,CD".
        int pos = fmtp.indexOf(key);
        if (pos < 0) {
            extracted = null;
        } else {
            // "sprop-parameter-sets=<value>[;]" - get <value> part
            int start = pos + key.length() + 1;
            int end = fmtp.indexOf(';', start);
            if (end < 0) {
                end = fmtp.length();
            }
            extracted = fmtp.substring(start, end);
        }
        return extracted;
    }

    @Override
    public String toString() {
        return "Name: " + type + ", local interface: " + localInterface + ":"
                + localPort + ", protocol: " + protocol + ", formats: "
                + Arrays.toString(formats);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums go out as ordinals and come back through values()[ordinal], so reordering any of
        // these enums on one side of the Binder shifts the decoded values.
        dest.writeInt(type.ordinal());
        dest.writeString(protocol);
        dest.writeInt(localPort);
        dest.writeString(localInterface);
        dest.writeInt(direction.ordinal());
        dest.writeInt(bandwithScope.ordinal());
        dest.writeInt(bandwith);
        // readArray returns Object[], which readFromParcel copies element by element into a new
        // Format[].
        dest.writeArray(formats);
        dest.writeList(parameters);
    }

    /**
     * Reads the media from the parcel.
     *
     * @param in the parcel to read from
     */
    public void readFromParcel(Parcel in) {
        type = MediaDescription.MediaType.values()[in.readInt()];
        protocol = in.readString();
        localPort = in.readInt();
        localInterface = in.readString();
        direction = MediaDirection.values()[in.readInt()];
        bandwithScope = MediaBandwithScope.values()[in.readInt()];
        bandwith = in.readInt();
        // The class loader lets readArray rebuild the Format elements through their CREATOR.
        Object[] array = in.readArray(getClass().getClassLoader());
        if (array != null) {
            formats = new Format[array.length];
            System.arraycopy(array, 0, formats, 0, formats.length);
        }
        // Replaces the list outright; a list written as null reads back as null.
        parameters = in.readArrayList(getClass().getClassLoader());
    }

    private MediaDescription.MediaType type;
    private String protocol;
    private int localPort;
    private String localInterface;
    private Format[] formats;
    /**
     * Defaults hold until a setter or readFromParcel runs, so isSending and isReceiving see
     * UNKNOWN and return false.
     */
    private MediaDirection direction = MediaDirection.UNKNOWN;
    private MediaBandwithScope bandwithScope = MediaBandwithScope.APPLICATION_SPECIFIC;
    private int bandwith = 0;
    /**
     * Flat name/value list, created on first addParameter or set by readFromParcel or the copy
     * constructor.
     */
    private ArrayList<String> parameters;

    /**
     * Rebuilds a Media through the Parcel constructor, which reads fields in writeToParcel's
     * order.
     */
    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return Media.fromParcel(source);
        }

        @Override
        public Media[] newArray(int size) {
            return Media.newArrayOfSize(size);
        }
    };

    private static Media fromParcel(Parcel src) {
        return new Media(src);
    }

    private static Media[] newArrayOfSize(int size) {
        return new Media[size];
    }

    /**
     * Log tag for the warnings getSpropParameter writes.
     */
    private static final String TAG = Media.class.getCanonicalName();
}
