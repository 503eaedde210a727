/*
 * Keeps two process-wide recents caches, one of stickers and one of emoticons, each saving its
 * items as string keys through the base cache. loadAll starts the background reads of both key
 * files. The stored keys are turned back into objects later, stickers by id lookup in a catalog
 * and emoticons by name through the emoji parser. Both lookups block on that read, and restore
 * nothing unless loadAll has started it. Sticker changes are copied into a category, newest first,
 * when the main-thread refresh runs.
 */
package st.jibe.sca.icons.recents;

import android.util.Log;
import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.icons.EmojiParser;
import st.jibe.sca.icons.Emoticon;
import st.jibe.sca.icons.stickers.catalog.BaseStickerCategory;
import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sdk.client.chatsession.message.Sticker;

/**
 * Manages emoji & sticker recent items. Persists on disk between application
 * runs, supports change listening.
 * */
public final class RecentsManager {
    private static final StickerRecents stickerRecents = new StickerRecents();
    private static final EmojiRecents emojiRecents = new EmojiRecents();

    public static void loadAll() {
        emojiRecents.load();
        stickerRecents.load();
    }

    public static EmojiRecents getEmojiRecents() {
        return emojiRecents;
    }

    public static StickerRecents getStickerRecents() {
        return stickerRecents;
    }

    public static class StickerRecents extends RecentsCache<Sticker> {
        private static final String TAG = StickerRecents.class.getCanonicalName();
        private BaseStickerCategory category;

        private StickerRecents() {
            super("recents_stickers");

            category = new BaseStickerCategory("Recents", -1, "recents");
        }
        
        @Override
        protected final String toKey(Sticker t) {
            // Sticker ids are stored as decimal strings, which loadFromCatalog parses back with
            // Integer.valueOf.
            return stickerKey(t);
        }

        private static String stickerKey(Sticker sticker) {
            return String.valueOf(sticker.getId());
        }

        /** Returns the category holding the recent stickers, newest first. */
        public final BaseStickerCategory getCategory() {
            return category;
        }

        public final void loadFromCatalog(LocalStickerCatalog catalog) {
            // Clears the current items, waits for the stored ids to be read, then re-adds the
            // stickers the catalog still knows, in stored order, oldest first. If the read failed,
            // the items stay empty. The re-add saves the keys again and posts a refresh.
            synchronized (lock) {
                items.clear();
                Collection<String> keys = null;
                try {
                    keys = loadTask.get();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to get recent stickers keys");
                }

                if (keys != null) {
                    // A LinkedHashSet keeps the stored order and drops duplicate stickers.
                    Set<Sticker> tmp = new LinkedHashSet<Sticker>();
                    for (String id : keys) {
                        Sticker sticker = catalog.getStickerById(Integer.valueOf(id));
                        if (sticker == null) {
                            // no longer in the catalog
                            continue;
                        } else {
                            tmp.add(sticker);
                        }
                    }
                    addItems(tmp);
                }
            }
        }

        @Override
        protected final void refresh() {
            super.refresh();

            category.clear();
            // Items run oldest to newest, because adding an item again moves it to the end.
            // Reversing them puts the newest sticker first in the category.
            Iterator<Sticker> iter = new LinkedList<Sticker>(items).descendingIterator();
            while (iter.hasNext()) {
                Sticker sticker = iter.next();
                category.add(sticker);
            }
        }
    }

    public static class EmojiRecents extends RecentsCache<Emoticon> {
        private static final String TAG = EmojiRecents.class.getCanonicalName();
        private Emoticon[] emojis;
        private boolean keysLoaded;
        private EmojiRecents() {
            super("recents_emoji");
        }

        private static String emojiKey(Emoticon emoji) {
            return emoji.getName();
        }

        /** Returns the recent emoticons, newest first. */
        public final Emoticon[] getEmoticons() {
            synchronized (lock) {
                Set<Emoticon> set = getLoadedItems();

                int length = set.size();
                // The array is kept between calls and is only replaced when the set has grown past
                // its length.
                if (emojis == null || emojis.length < length) {
                    emojis = new Emoticon[length];
                }

                // The array is filled from the end. With set order A, B, C (oldest to newest), A
                // lands at index 2 and C at index 0.
                int idx = length - 1;
                for (Emoticon emo : set) {
                    emojis[idx--] = emo;
                }

                return emojis;
            }
        }

        public final void loadFromText(final String text) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    List<Emoticon> emoticons = EmojiParser.extractEmoticons(text);
                    // Stored keys are read first, so they stay older than these and are saved too.
                    getLoadedItems();
                    addItems(emoticons);
                }
            };
            // Parsing and merging run on the application's network executor, so the caller doesn't
            // wait on the blocking key read.
            JibeApplication.getInstance().getNetworkExecutor().execute(runnable);
        }

        private Set<Emoticon> getLoadedItems() {
            synchronized (lock) {
                // The stored keys are read into items on the first call only; later calls
                // return it at once.
                if (keysLoaded) {
                    return items;
                } else {
                    // The flag is set before the read, so a failed or empty read is not retried on
                    // later calls.
                    keysLoaded = true;
                }
                
                Collection<String> keys = null;
                try {
                    keys = loadTask.get();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to get recent emojis keys");
                }
                
                if (keys != null) {
                    for (String name : keys) {
                        // A key is restored only when the parser matches an emoticon at its start.
                        Pair<String, Emoticon> match = EmojiParser.matchAtStart(name);
                        if (match != null) {
                            // Adding straight to the set neither saves nor posts a refresh. The
                            // set's size cap of 28 still drops the eldest entries.
                            items.add(match.second);
                        } else {
                            Log.w(TAG, "Unable to recognize emoticon: " + name);
                        }
                    }
                }
                
                return items;
            }
        }

        @Override
        protected final String toKey(Emoticon emoticon) {
            return emojiKey(emoticon);
        }
    }
}
