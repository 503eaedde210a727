/*
 * Finds emoji keywords in text. A static map from first character to keyword and emoticon pairs is
 * built once for all five emoticon groups, and each list is sorted longest keyword first. Every
 * scan is greedy: at each position the first keyword in the sorted list that starts there wins,
 * the scan skips past it, and otherwise the scan moves one character on. findEmoticons also
 * reports match positions and rejects two emoticons when a digit touches them, while
 * extractEmoticons returns only the emoticons.
 */
package st.jibe.sca.icons;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import st.jibe.sca.icons.emoticons.Nature;
import st.jibe.sca.icons.emoticons.Objects;
import st.jibe.sca.icons.emoticons.People;
import st.jibe.sca.icons.emoticons.Places;
import st.jibe.sca.icons.emoticons.Symbols;

public final class EmojiParser {
    private static Map<Character, EmoticonLookupList> emoticonsByChar;

    static {
        initialize();
    }

    private static void initialize() {
    	emoticonsByChar = new HashMap<Character, EmoticonLookupList>();
    	
    	// Registration order matters for equal-length keywords: the sort is stable, so a People
    	// keyword is tried before a Symbols keyword of the same length.
    	registerEmoticons(People.values());
    	registerEmoticons(Symbols.values());
    	registerEmoticons(Objects.values());
    	registerEmoticons(Nature.values());
    	registerEmoticons(Places.values());
    	
    	for(final EmoticonLookupList list : emoticonsByChar.values()) {
    		Collections.sort(list, new LengthComparator());
    	}
    }
    
    private static void registerEmoticons(Emoticon[] emoticons) {
    	for(final Emoticon emotion : emoticons) {
    		 final String[] keywords = emotion.getKeywords();
    		 
    		 for(final String keyword : keywords) {
    			// Every keyword must be non-empty, or charAt(0) throws while the class
    			// initializes.
    			final Character firstChar = Character.valueOf(keyword.charAt(0));
    			final Pair<String, Emoticon> pair = new Pair<String, Emoticon>(keyword, emotion);
    			
    			EmoticonLookupList list = emoticonsByChar.get(firstChar);
    			
    			if(list == null) {
    				list = new EmoticonLookupList();
    				emoticonsByChar.put(firstChar, list);
    			}
    			
    			list.add(pair);
    		 }
    	}
    }

    /**
     * Returns null for null or empty text, or when no keyword begins at index 0.
     */
    public static Pair<String, Emoticon> matchAtStart(String text) {
    	final Pair<String, Emoticon> pair;
		
		if(TextUtils.isEmpty(text)) {
			pair = null;
		} else {
			final char firstChar = text.charAt(0);
			final Character key = Character.valueOf(firstChar);
			final EmoticonLookupList list = emoticonsByChar.get(key);
			
			pair = findMatchInList(list, text, 0);
		}
		
		return pair;
	}
    
	/**
	 * Scans only the first length characters of text and throws if that exceeds the text length.
	 * Each step matches within a window of at most 13 characters, so longer keywords are never
	 * found. Example: a two-character keyword matched at index 3 is recorded as 3 to 5, end
	 * exclusive, and the next search starts at 5.
	 */
	public static List<EmojiMatch> findEmoticons(String text, int length) {
		if(text.length() < length) {
			throw new IllegalArgumentException("End position is bigger than the text length! End position = " + length + ", length = " + text.length());
		}
		final List<EmojiMatch> result = new ArrayList<EmojiParser.EmojiMatch>();
		
		int indexOfStartSearch = 0;
		int indexOfEndSearch = 13;
		
		int index = indexOfStartSearch;
		
		while(index < length) {
			// Capping the window at length keeps a keyword from running past the scanned part.
			if(indexOfEndSearch > length) { //We cant search more than the length to the end of the string
				indexOfEndSearch = length;
			}
			
			final String sub = text.substring(index, indexOfEndSearch);
			final Pair<String, Emoticon> pair = EmojiParser.matchAtStart(sub);
			
			// The window is cut from text, but the digit check looks at the full text, so a digit
			// just past length still counts.
			final boolean found = isValidMatch(pair, text, index);

			if(found == true) {
				final String keyword = pair.first;
				final Emoticon emoticon = pair.second;

				final EmojiMatch match = new EmojiMatch(emoticon, keyword, index, index + keyword.length());
				
				result.add(match);
				
				indexOfStartSearch += keyword.length();
				indexOfEndSearch += keyword.length();
			} else {
				indexOfEndSearch++;
				indexOfStartSearch++;
			}
			
			index = indexOfStartSearch;
		}
		
		return result;
	}
	
	private static boolean isValidMatch(Pair<String, Emoticon> pair, String text, int index) {
		final boolean valid;
		
		if(pair == null) {
			valid = false;
		} else if(pair.second == Objects.emoji_1f3b5 || pair.second == People.FaceOpenMouth) {
			valid = isDigitBounded(text, index, pair.first.length()) == false;
		} else {
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Example: a match at index 2 of length 2 checks the characters at 1 and 4. At index 0 there
	 * is no previous character, so only the next one counts.
	 */
	private static boolean isDigitBounded(String text, int indexOfStartMatch, int length) {

		final int lastIndexBeforeMatch = indexOfStartMatch - 1;

		final int firstIndexAfterMatch = indexOfStartMatch + length;
		
		final boolean previousCharIsDigit;
		final boolean nextCharIsDigit;
		
		if(lastIndexBeforeMatch >= 0) {
			final char previousChar = text.charAt(lastIndexBeforeMatch);
			previousCharIsDigit = Character.isDigit(previousChar);
		} else {
			previousCharIsDigit = false;
		}
		
		if(firstIndexAfterMatch < text.length()) {
			final char nextChar = text.charAt(firstIndexAfterMatch);
			nextCharIsDigit = Character.isDigit(nextChar);
		} else {
			nextCharIsDigit = false;
		}
		
		final boolean result = (previousCharIsDigit || nextCharIsDigit);

		return result;
	}

    /**
     * Uses the same greedy scan over the whole text, with no window limit and no digit check. Null
     * or empty text returns an immutable empty list.
     */
    public static List<Emoticon> extractEmoticons(String text) {
        List<Emoticon> result;

        if(TextUtils.isEmpty(text)) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<Emoticon>();

            final int length = text.length();
            int index = 0;
            
            while(index < length) {
                final char startChar = text.charAt(index);
				final Character key = Character.valueOf(startChar);
                final EmoticonLookupList list = emoticonsByChar.get(key);

                final Pair<String, Emoticon> pair = findMatchInList(list, text, index);

                if(pair != null) {
                    result.add(pair.second);
                    index += pair.first.length();
                } else {
                    index++;
                }
            }
        }

        return result;
    }

	/**
	 * Because each list is sorted longest first, the first hit is the longest keyword at index. A
	 * null list means no keyword starts with that character, and null is returned.
	 */
	private static Pair<String, Emoticon> findMatchInList(EmoticonLookupList list, String text, int index) {
		Pair<String, Emoticon> result = null;
		
		if(list != null) {
            for (Pair<String, Emoticon> pair: list) {
                if (text.startsWith(pair.first, index)) {
                	result = pair;
                	break;
                }
            }
		}
		
		
		return result;
	}

    /**
     * Orders longer keywords first so the longest match wins.
     */
    private final static class LengthComparator implements Comparator {
        private LengthComparator() {
		}

		@SuppressWarnings("unchecked")
		@Override
        public int compare(Object object1, Object object2) {
            return compareByLength((Pair<String,Emoticon>)object1, (Pair<String,Emoticon>)object2);
        }

        /**
         * Null pairs sort last; equal lengths compare as 0 and so keep their registration order.
         */
        private static int compareByLength(Pair<String,Emoticon> string1, Pair<String,Emoticon> string2) {
        	int result;
        	
            if(string1 == string2) {
            	result = 0;
            } else if(string1 == null) {
            	result = 1;
            } else if(string2 == null) {
            	result = -1;
            } else {
            	result = string2.first.length() - string1.first.length();            	
            }
            
            return result;
        }
    }
	
	private static class EmoticonLookupList extends ArrayList<Pair<String, Emoticon>> {
		private EmoticonLookupList() {
			super();
		}
		
	}
	
	/**
	 * text holds the matched keyword; end is exclusive, so end minus start equals the keyword
	 * length.
	 */
	public final static class EmojiMatch {
		private Emoticon emoticon;
		private String text;
		private int start;
		private int end;
		
		public EmojiMatch(Emoticon emoticon, String text, int start, int end) {
			this.emoticon = emoticon;
			this.text = text;
			
			this.start = start;
			this.end = end;
		}
		
		public Emoticon getEmoticon() {
			return emoticon;
		}
		
		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}
	}
}
