/*
 * Base class that stamps each entity with its creation time and a snapshot date set to that same
 * instant, plus a settable version number.
 */
package st.jibe.sca.jsc.dataprovider.model;

import java.util.Date;

public abstract class DatedEntity {
    private int version;
    private Date createdDate = new Date();
    private Date snapshotDate = new Date(this.createdDate.getTime());

    public final Date getCreatedDate() {
        return createdDate;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    protected DatedEntity() {
    }
}
