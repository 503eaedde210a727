/*
 * Lists relationship sub-types. Each pairs an integer id with a label string resource, and fromId
 * finds the constant for a stored id.
 */
package st.jibe.sca.jsc.dataprovider.model.datatype;

import st.jibe.sca.R;

public enum RelationContactDetailSubType {
    /**
     * CUSTOM's label resource is 0, so it has no string of its own.
     */
    CUSTOM(0, 0),
    
    /**
     * Ids 1 to 14 follow alphabetical order by name, and each has its own relation_type label.
     */
    ASSISTANT(1, R.string.relation_type_assistant),
    BROTHER(2, R.string.relation_type_brother),
    CHILD(3, R.string.relation_type_child),
    DOMESTIC_PARTNER(4, R.string.relation_type_domestic_partner),
    FATHER(5, R.string.relation_type_father),
    FRIEND(6, R.string.relation_type_friend),
    MANAGER(7, R.string.relation_type_manager),
    MOTHER(8, R.string.relation_type_mother),
    PARENT(9, R.string.relation_type_parent),
    PARTNER(10, R.string.relation_type_partner),
    REFERRED_BY(11, R.string.relation_type_referred_by),
    RELATIVE(12, R.string.relation_type_relative),
    SISTER(13, R.string.relation_type_sister),
    SPOUSE(14, R.string.relation_type_spouse),
    ;
    
    private int mId;
    private int mLabelResId;
    
    private RelationContactDetailSubType(int id, int labelResId) {
        this.mId = id;
        this.mLabelResId = labelResId;
    }

    /**
     * @return the id
     */
    public final int getId() {
        return mId;
    }
    
    /**
     * @return the label resource id
     */
    public final int getLabelResId() {
        return mLabelResId;
    }
    
    /**
     * A linear search over values(). For example, 7 returns MANAGER after eight comparisons.
     */
    public static RelationContactDetailSubType fromId(int id) {
        for (RelationContactDetailSubType type : RelationContactDetailSubType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Ids outside 0 to 14 give null.
        return null;
    }

}
