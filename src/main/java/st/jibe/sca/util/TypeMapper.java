/*
 * Normalizes contact detail labels before they go into a vCard.
 */
package st.jibe.sca.util;

import android.text.TextUtils;

/**
 * Maps contact detail values to what a vCard holds.
 */
public final class TypeMapper {

    private TypeMapper() {
    }

    /**
     * @return the label to write for a detail: its own label trimmed, or null when it has none, so
     * that no empty label is written and the type alone names the detail
     */
    public static String mapLabel(String label) {
        // Trimmed labels come back trimmed: "  Work " gives "Work", while null, "" and "   " all
        // give null. The first isEmpty keeps trim from being called on null.
        return TextUtils.isEmpty(label) || TextUtils.isEmpty(label.trim()) ? null : label.trim();
    }
}
