/*
 * Carries eleven integer media counters across process boundaries by pairing the inherited
 * statistics fields with Android's Parcel mechanism. CREATOR rebuilds instances through the Parcel
 * constructor, which must read the fields in exactly the order writeToParcel writes them. The copy
 * constructor wraps an existing statistics object so it can be parcelled.
 */
package st.jibe.sdk.client.call;

import android.os.Parcel;
import android.os.Parcelable;

import de.norraren.dreamstream.DreamStats;

/**
 * Media connection statistics.
 */
public class ConnectionStats extends DreamStats implements Parcelable {

    /**
     * Required CREATOR field
     */
    public static final Parcelable.Creator<ConnectionStats> CREATOR
            = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ConnectionStats(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ConnectionStats[size];
        }
    };


    /**
     * A mismatch with the write order would not fail. It would silently shift values, for example
     * putting a bitrate into roundTripTime.
     */
    public ConnectionStats(Parcel in) {
        packetsSent = in.readInt();
        packetsReceived = in.readInt();
        packetLossBefCorr = in.readInt();
        packetLossAftCorr = in.readInt();
        roundTripTime = in.readInt();
        bitrateTxConf = in.readInt();
        bitrateRxMeas = in.readInt();
        packetsSentTotal = in.readInt();
        packetsReceivedTotal = in.readInt();
        packetsLostBefCorrTotal = in.readInt();
        packetsLostAftCorrTotal = in.readInt();
    }


    /**
     * Passes the eleven counters to the superclass constructor in the same order as the parcel
     * layout.
     */
    public ConnectionStats(DreamStats stats) {
        super(stats.packetsSent, stats.packetsReceived, stats.packetLossBefCorr, stats.packetLossAftCorr, stats.roundTripTime, stats.bitrateTxConf, stats.bitrateRxMeas, stats.packetsSentTotal, stats.packetsReceivedTotal, stats.packetsLostBefCorrTotal, stats.packetsLostAftCorrTotal);
    }


    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {

        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(packetsSent);
        dest.writeInt(packetsReceived);
        dest.writeInt(packetLossBefCorr);
        dest.writeInt(packetLossAftCorr);
        dest.writeInt(roundTripTime);
        dest.writeInt(bitrateTxConf);
        dest.writeInt(bitrateRxMeas);
        dest.writeInt(packetsSentTotal);
        dest.writeInt(packetsReceivedTotal);
        dest.writeInt(packetsLostBefCorrTotal);
        dest.writeInt(packetsLostAftCorrTotal);

    }
}
