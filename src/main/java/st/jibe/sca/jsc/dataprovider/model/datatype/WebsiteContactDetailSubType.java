/*
 * Lists website sub-types by integer ids 0 to 7, with no label resources, and lets fromId map a
 * stored id to its constant.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

public enum WebsiteContactDetailSubType {
    CUSTOM(0),
    HOMEPAGE(1),
    BLOG(2),
    PROFILE(3),
    HOME(4),
    WORK(5),
    FTP(6),
    OTHER(7),
    ;
    
    private int id;
    
    private WebsiteContactDetailSubType(int id) {
        this.id = id;
    }
    
    /**
     * @return the id
     */
    public final int getId() {
        return id;
    }

    static public WebsiteContactDetailSubType fromId(int id) {
        for (WebsiteContactDetailSubType type : WebsiteContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // An unmatched id, such as 8, gives null rather than CUSTOM or OTHER.
        return null;
    }
}
