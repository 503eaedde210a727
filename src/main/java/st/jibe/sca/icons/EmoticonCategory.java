/*
 * Lists the emoticon groups shown as tabs in the emoji picker, each with its emoticons, title
 * string and tab icon drawable. The declaration order is the tab order, because EmoticonPanel adds
 * one tab per constant in values() order and uses each ordinal as the tab id. Its fallback
 * selection of tab 1 assumes PEOPLE directly follows RECENTS.
 */
package st.jibe.sca.icons;

import st.jibe.sca.R;
import st.jibe.sca.icons.emoticons.Nature;
import st.jibe.sca.icons.emoticons.Objects;
import st.jibe.sca.icons.emoticons.People;
import st.jibe.sca.icons.emoticons.Places;
import st.jibe.sca.icons.emoticons.Symbols;
import st.jibe.sca.icons.recents.RecentsManager;

public enum EmoticonCategory {
    /**
     * Must stay first: EmoticonPanel selects index 0 when there are recents and index 1 otherwise.
     */
    RECENTS {
        @Override
        public Emoticon[] getEmoticons() {
            // Read from RecentsManager on each call, so the result changes as recents are
            // recorded, unlike the fixed values() arrays of the other constants.
            return RecentsManager.getEmojiRecents().getEmoticons();
        }

        @Override
        public int getTitleRes() {
            return R.string.cd_emoticons_recents;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_recent_tab_selector;
        }
    },
    PEOPLE {
        @Override
        public Emoticon[] getEmoticons() {
            return People.values();
        }

        @Override
        public int getTitleRes() {
            return R.string.cd_emoticons_people;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_people_tab_selector;
        }
    },
    PLACES {
        @Override
        public Emoticon[] getEmoticons() {
            return Places.values();
        }

        @Override
        public int getTitleRes() {
            return R.string.cd_emoticons_places;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_places_tab_selector;
        }
    },
    OBJECTS {
        @Override
        public Emoticon[] getEmoticons() {
            return Objects.values();
        }

        @Override
        public int getTitleRes() {
            return R.string.cd_emoticons_objects;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_objects_tab_selector;
        }
    },
    NATURE {
        @Override
        public Emoticon[] getEmoticons() {
            return Nature.values();
        }

        @Override
        public int getTitleRes() {
            return R.string.cd_emoticons_nature;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_nature_tab_selector;
        }
    },
    SYMBOLS {
        @Override
        public Emoticon[] getEmoticons() {
            return Symbols.values();
        }

        @Override
        public int getTitleRes() {
            return R.string.cd_emoticons_symbols;
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_symbols_tab_selector;
        }
    };

    /**
     * Each constant supplies its own emoticons, title string resource and icon drawable resource.
     */
    public abstract Emoticon[] getEmoticons();
    public abstract int getTitleRes();
    public abstract int getIconRes();
}
