/*
 * Holds one snapshot of media statistics as eleven public int fields. The public constructor takes
 * all eleven values in field order, while the protected no-argument one leaves every field at
 * zero. toString prints them all in a compact one-line form for logging.
 */
package de.norraren.dreamstream;

/**
 * Media statistics.
 */
public class DreamStats {
	/** Packets transmitted */
	public int packetsSent;
	/** Packets received */
	public int packetsReceived;
	/** Packets lost */
	public int packetLossBefCorr;
	public int packetLossAftCorr;
	/** Round trip time */
	public int roundTripTime;
	public int bitrateTxConf;
	public int bitrateRxMeas;
    public int packetsSentTotal;
    public int packetsReceivedTotal;
    public int packetsLostBefCorrTotal;
    public int packetsLostAftCorrTotal;

	/**
	 * Leaves all eleven counters at zero; it is reachable only from this package and from
	 * subclasses.
	 */
	protected DreamStats() {
	}

	/**
	 * Constructor
	 *
	 * @param packetsSent
	 *            Packets transmitted
	 * @param packetsReceived
	 *            Packets received
	 * @param packetLossBefCorr
	 *            Packets lost
	 * @param roundTripTime
	 *            Round trip time
	 */
    public DreamStats(int packetsSent,
                      int packetsReceived,
                      int packetLossBefCorr,
                      int packetLossAftCorr,
                      int roundTripTime,
                      int bitrateTxConf,
                      int bitrateRxMeas,
                      int packetsSentTotal,
                      int packetsReceivedTotal,
                      int packetsLostBefCorrTotal,
                      int packetsLostAftCorrTotal)
    {
		// Arguments are stored in declaration order, so a caller that swaps two adjacent ints of
		// the same type gets no compile error, only wrong values.
		this.packetsSent = packetsSent;
		this.packetsReceived = packetsReceived;
		this.packetLossBefCorr = packetLossBefCorr;
		this.packetLossAftCorr = packetLossAftCorr;
		this.roundTripTime = roundTripTime;
		this.bitrateTxConf = bitrateTxConf;
		this.bitrateRxMeas = bitrateRxMeas;
        this.packetsSentTotal = packetsSentTotal;
        this.packetsReceivedTotal = packetsReceivedTotal;
        this.packetsLostBefCorrTotal = packetsLostBefCorrTotal;
        this.packetsLostAftCorrTotal = packetsLostAftCorrTotal;
	}

    @Override
    public String toString() {
        // Prints the class name, two spaces, then each field under a short label in declaration
        // order. Example: "...DreamStats  ptx 50, prx 48, plb 2, pla 0, rtt 120, ...", ending with
        // the four totals ptxT, prxT, plbT and plaT.
        return getClass().getName() + "  ptx " + packetsSent +
                ", prx "    + packetsReceived+
                ", plb "    + packetLossBefCorr+
                ", pla "    + packetLossAftCorr+
                ", rtt "    + roundTripTime+
                ", bTxc "   + bitrateTxConf+
                ", bRxm "   + bitrateRxMeas+
                ", ptxT "   + packetsSentTotal+
                ", prxT "   + packetsReceivedTotal+
                ", plbT "   + packetsLostBefCorrTotal+
                ", plaT "   + packetsLostAftCorrTotal;
    }


}
