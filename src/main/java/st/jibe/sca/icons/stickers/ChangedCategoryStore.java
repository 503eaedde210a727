/*
 * Tracks, by category id, which sticker categories are marked changed, keeps that set in a private
 * preferences file and tells listeners the new count. The set is guarded by this object's lock,
 * while listeners live in a copy-on-write list and are called after the lock is released. Only
 * addAll and remove change the set, and each one saves and notifies only when the set actually
 * changed.
 */
package st.jibe.sca.icons.stickers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sticker categories that are new or were updated since the user last opened them, by
 * category id. Kept in preferences, so the count on the sticker tab survives a restart.
 */
public final class ChangedCategoryStore {

    public interface ChangeListener {
        /**
         * Told on the thread that made the change.
         *
         * @param count the number of changed categories now
         */
        void onCategoryChanged(int count);
    }

    /**
     * Name of the private preferences file; the ids are stored as a string set under KEY_IDS.
     */
    private static final String PREFERENCES = "changed_sticker_categories";
    private static final String KEY_IDS = "ids";

    private final SharedPreferences preferences;
    /**
     * Guarded by this object's lock.
     */
    private final Set<Integer> changed = new HashSet<Integer>();
    /**
     * Copy-on-write, so adding or removing listeners needs no lock and does not disturb a
     * notification in progress.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    /**
     * Ids are saved as strings, so they are parsed back here; an entry that is not a whole number
     * throws NumberFormatException.
     */
    ChangedCategoryStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (String id : preferences.getStringSet(KEY_IDS, new HashSet<String>())) {
            changed.add(Integer.valueOf(id));
        }
    }

    /**
     * Adding a listener twice has no effect.
     */
    public void addListener(ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized int countChanged() {
        return changed.size();
    }

    public synchronized boolean isChanged(int categoryId) {
        return changed.contains(categoryId);
    }

    /**
     * Marks the categories as changed.
     */
    public void addAll(Set<Integer> categoryIds) {
        int count;
        synchronized (this) {
            // If every id was already marked, for example adding {4, 7} while {4, 7, 9} is held,
            // nothing is saved and no one is told.
            if (!changed.addAll(categoryIds)) {
                return;
            }
            save();
            count = changed.size();
        }
        // Called outside the lock with the count taken inside it, so a listener that calls back
        // into the store cannot deadlock.
        notifyListeners(count);
    }

    /**
     * Marks the category as seen.
     */
    public void remove(int categoryId) {
        int count;
        synchronized (this) {
            // Removing an id that is not marked does nothing at all.
            if (!changed.remove(categoryId)) {
                return;
            }
            save();
            count = changed.size();
        }
        notifyListeners(count);
    }

    /**
     * Called with the lock held; it writes a fresh set built from the current ids, and apply
     * stores it in the background.
     */
    private void save() {
        Set<String> ids = new HashSet<String>();
        for (Integer id : changed) {
            ids.add(String.valueOf(id));
        }
        preferences.edit().putStringSet(KEY_IDS, ids).apply();
    }

    private void notifyListeners(int count) {
        // Works over a snapshot of the listeners.
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
            listener.onCategoryChanged(count);
        }
    }
}
