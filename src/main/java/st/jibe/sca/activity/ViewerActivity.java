/*
 * Shows a swipeable pager of slides (files, locations and MMS parts) and answers per-position
 * queries from its page fragments. Slides come either from a media cursor loader when the gallery
 * extra is set, or from slide data packed in the intent; in the second case older chat history can
 * be paged in at the front of the list as the user nears the start. MMS slides start as
 * placeholders: a model request runs on one background thread, the result comes back as a message,
 * and the placeholder is then replaced by one slide per MMS part. The shared LinkedList of slides
 * feeds the adapter's count, so each change to it is followed by notifyDataSetChanged and, where
 * indexes before the current page shift, a pager move. Gallery selection state arrives on the
 * intent and goes back out as the result on back press.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.Loader;
import android.support.v4.view.SlideshowViewPager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import st.jibe.sca.R;
import st.jibe.sca.activity.capture.QueryLoaderCallbacks;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.activity.media.MediaQueries;
import st.jibe.sca.activity.viewer.ChatViewerHistoryType;
import st.jibe.sca.activity.viewer.ConversationHistoryLoader;
import st.jibe.sca.activity.viewer.HistoryPageLoader;
import st.jibe.sca.activity.viewer.MessageHistoryLoader;
import st.jibe.sca.activity.viewer.ViewerFileSlideData;
import st.jibe.sca.activity.viewer.ViewerLocationSlideData;
import st.jibe.sca.activity.viewer.ViewerMmsSlideData;
import st.jibe.sca.activity.viewer.ViewerPageFragment;
import st.jibe.sca.activity.viewer.ViewerSlideData;
import st.jibe.sca.activity.viewer.ViewerSlideData.SlideType;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationHistory;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.model.MmsSlide;
import st.jibe.sca.mms.util.MmsFetchTask;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.util.AvatarUtils;
import st.jibe.sca.util.contact.ContactInfo;

/**
 * Also acts as the state provider for the media query loader and as the listener that receives MMS
 * fetch results.
 */
public class ViewerActivity extends BaseActivity implements QueryLoaderCallbacks.StateProvider, MmsFetchTask.MmsFetchListener {
    /**
     * Canonical class name, used both as the log tag and as the prefix of every extra key so the
     * keys cannot clash with other screens' extras.
     */
    private static final String TAG = ViewerActivity.class.getCanonicalName();

    /**
     * The keys ending in Bundle name the outer intent extra, and the plain keys name the entry
     * inside that bundle.
     */
    private static final String EXTRA_CONTACT_LIST = TAG + ".contactList";
    private static final String EXTRA_CONTACT_LIST_BUNDLE = EXTRA_CONTACT_LIST + "Bundle";

    private static final String SLIDE_DATA_ARRAY_KEY = TAG + ".slideDataArray";
    private static final String EXTRA_SLIDE_DATA_ARRAY_BUNDLE = SLIDE_DATA_ARRAY_KEY + "Bundle";
    private static final String SLIDE_DATA_KEY = TAG + ".slideData";
    private static final String EXTRA_SLIDE_DATA_BUNDLE = SLIDE_DATA_KEY + "Bundle";

    public static final String EXTRA_SLIDE_POS = TAG + ".slidePos";
    public static final String EXTRA_SHOW_GALLERY = TAG + ".showGallery";
    public static final String EXTRA_CURRENT_SLIDE_URI = TAG + ".currentSlideUri";
    public static final String EXTRA_DISABLE_ACTIONS = TAG + ".disableActions";
    public static final String EXTRA_SHOW_SELECTION = TAG + ".showSelection";
    public static final String EXTRA_GALLERY_STATE = TAG + ".galleryState";
    public static final String EXTRA_HISTORY_TYPE = TAG + ".historyType";

    /**
     * Derived from the class name so the id is the same on every instance, letting restartLoader
     * replace this screen's previous query.
     */
    private static final int LOADER_ID = TAG.hashCode();

    private boolean disableActions;
    private boolean showSelection;
    /**
     * Last page the pager settled on; it is set only in onPageScrolled when the offset reaches
     * zero and is used to decide pager moves after slides change before it.
     */
    private int currentPosition;
    /**
     * Slide to open first in gallery mode; it is matched against loaded URIs and cleared after the
     * first non-empty cursor so later reloads keep the user's page.
     */
    private Uri initialUri;

    private GalleryActivity.State galleryState;
    private QueryLoaderCallbacks slideLoaderCallbacks;
    private SlidePagerAdapter pagerAdapter;
    /**
     * Stays null until a source is read; the getters guard on that through isValidPosition or
     * getSlideCount.
     */
    private LinkedList<ViewerSlideData> slides;
    private SlideshowViewPager pager;

    private ChatViewerHistoryType historyType = ChatViewerHistoryType.UNKNOWN;
    private HistoryLoadListener historyListener = new HistoryLoadListener();
    private CommunicationHistory historyLoader;
    private ContactList contactList = null;
    /**
     * Thread id from the "jibe.threadId" extra, -1 when absent; passed to the one-to-one and
     * SMS/MMS history loaders.
     */
    private long threadId;
    /**
     * -1 means no group session, and createHistoryLoader rejects GROUP history in that case.
     */
    private long sessionId = -1;
    /**
     * Set before a page request and cleared when a non-empty page is merged; volatile makes a
     * write on one thread visible to reads on others.
     */
    private volatile boolean loadingHistory;
    /**
     * Set once a page comes back empty, which stops further requests from onPageScrolled.
     */
    private volatile boolean historyExhausted;
    /**
     * One worker thread, so MMS fetches run one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * MMS results that arrived while the activity was not started. They are posted again on resume.
     */
    private final List<MmsMessageItem> pendingMmsItems = new ArrayList<MmsMessageItem>();

    /**
     * Returns the model only once it has been fetched. Before that it returns null and starts at
     * most one fetch per slide, because the stored future blocks a second request. The result
     * arrives later through onMmsFetched.
     */
    public MmsSlide getMmsSlideModel(int position) {
        if (!isValidPosition(position))
            return null;
        // Send request only upon the first attempt, clients may handle model as null
        if (slides.get(position).getType() == SlideType.MMS) {
            ViewerMmsSlideData mmsSlide = (ViewerMmsSlideData) slides.get(position);
            final MmsSlide slideModel = mmsSlide.getSlideModel();
            if (slideModel != null)
                return slideModel;
            else {
                if (mmsSlide.getRequestMmsFuture() == null) {
                    final Future<?> future = requestMmsFetch(mmsSlide.getMmsId());
                    mmsSlide.setRequestMmsFuture(future);
                }
            }
        }
        return null;
    }

    public ViewerSlideData getSlide(int position) {
        if (!isValidPosition(position))
            return null;
        return slides.get(position);
    }

    public int getSlideCount() {
        return slides != null ? slides.size() : 0;
    }

    public boolean isIncomingSlide(int position) {
        if (isValidPosition(position))
            return slides.get(position).isIncoming();
        return false;
    }

    public boolean isOutgoingSlide(int position) {
        if (isValidPosition(position))
            return slides.get(position).isOutgoing();
        return false;
    }

    public boolean isDisableActions() {
        return disableActions;
    }

    public boolean isShowSelection() {
        return showSelection;
    }

    /**
     * A slide counts as selected when its file URI is in the gallery state; without gallery state
     * nothing is selected.
     */
    public boolean isSlideSelected(int position) {
        if (galleryState == null)
            return false;
        Uri uri = getFileUri(position);
        return galleryState.containsUri(uri);
    }

    /**
     * Returns false when there is no gallery state, the slide is not a file, or the maximum is
     * already reached (after a toast); otherwise it updates the selection by id and URI and
     * returns true, for removal as well.
     */
    public boolean setSlideSelected(int position, boolean selected) {
        if (galleryState == null)
            return false;
        if (!isFileSlide(position))
            return false;
        ViewerFileSlideData slide = (ViewerFileSlideData) getSlide(position);
        if (selected) {
            if (galleryState.isMaximumReached()) {
                showMaxSelectionToast();
                return false;
            }
            galleryState.addSelected(slide.getId(), slide.getUri());
        } else
            galleryState.removeSelected(slide.getId(), slide.getUri());
        return true;
    }

    public String getSenderName2(int position) {
        if (isValidPosition(position)) {
            return slides.get(position).getSenderName();
        }
        return null;
    }

    /**
     * -1 stands for an invalid position.
     */
    public long getSlideTimestamp(int position) {
        if (isValidPosition(position)) {
            return slides.get(position).getTimestamp();
        }
        return -1;
    }

    /**
     * Only file slides carry a media type; location and MMS slides report UNKNOWN, and invalid
     * positions give null.
     */
    public MediaType getMediaType2(int position) {
        if (!isValidPosition(position))
            return null;
        return slides.get(position).getType() == SlideType.FILE ? ((ViewerFileSlideData) slides
                .get(position)).getMediaType() : MediaType.UNKNOWN;
    }

    /**
     * Content URIs are passed through; a file slide with any other scheme gets a URI built by
     * AvatarUtils from its id instead. Non-file slides have no URI.
     */
    public Uri getSlideUri(int position) {
        if (!isValidPosition(position)) {
            return null;
        }
        ViewerSlideData viewerSlideData = slides.get(position);
        if (viewerSlideData.getType() == SlideType.FILE) {
            ViewerFileSlideData fileSlide = (ViewerFileSlideData) viewerSlideData;
            return ("content".equalsIgnoreCase(fileSlide.getUri().getScheme())) ? fileSlide.getUri() : AvatarUtils.buildUri(fileSlide.getId());
        } else {
            return null;
        }
    }

    /**
     * Unlike getSlideUri, this returns the stored URI as it is, whatever its scheme.
     */
    public Uri getFileUri(int position) {
        return !isValidPosition(position) ? null : slides.get(position).getType() == SlideType.FILE ? ((ViewerFileSlideData) slides
                .get(position)).getUri() : null;
    }

    /**
     * Latitude first, longitude second; null for every other slide type.
     */
    public Pair<Double, Double> getLocation(int position) {
        if (!isValidPosition(position))
            return null;
        if (slides.get(position).getType() == SlideType.LOCATION) {
            final ViewerLocationSlideData data = (ViewerLocationSlideData) slides.get(position);
            return new Pair<Double, Double>(data.getLatitude(), data.getLongitude());
        }
        return null;
    }

    public boolean isMmsSlide(int position) {
        return !isValidPosition(position) ? false : slides.get(position).getType() == SlideType.MMS;
    }

    public boolean isFileSlide(int position) {
        return !isValidPosition(position) ? false : slides.get(position).getType() == SlideType.FILE;
    }

    public boolean isLocationSlide(int position) {
        return !isValidPosition(position) ? false : slides.get(position).getType() == SlideType
                .LOCATION;
    }

    /**
     * True when slides has been set and the position is below its size.
     */
    private boolean isValidPosition(int position) {
        return slides != null && position < slides.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready the screen stays empty: no layout, pager or loader is
        // set up, which is why onPause and onDestroy check again before touching the pager.
        if (!JibeApplication.getInstance().isReady()) {
            return;
        }

        setContentView(R.layout.viewer);
        pager = (SlideshowViewPager) findViewById(R.id.pager);
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        // Three pages on each side of the current one stay alive, so fragmentRefs can still reach
        // the neighbours to pause them.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stops playback on both neighbours and resets the footer of the new page; at
                // position 0 the left neighbour is -1, which has no fragment reference and is
                // ignored.
                releaseSlideAt(position - 1);
                releaseSlideAt(position + 1);
                resumeCurrentSlide();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // An offset of zero means the page has settled; partial scroll steps are ignored.
                if (positionOffset == 0 && slides != null) {
                    if (isMmsSlide(position)) {
                        ViewerMmsSlideData mms = (ViewerMmsSlideData) slides.get(position);
                        // An MMS result that arrived while this page was off screen was only
                        // stored on the slide; it is expanded into parts here once the user lands
                        // on it.
                        if (!mms.isCompletelyInitialized() && mms.getMmsItem() != null) {
                            replaceWithMmsParts(mms.getMmsItem(), position);
                        }
                    }
                    currentPosition = position;
                    // near the start of the list, load older history items
                    if (historyType != ChatViewerHistoryType.UNKNOWN && currentPosition < 3 && !loadingHistory && !historyExhausted) {
                        Log.d(TAG, "position: " + position + " out of " + slides.size() + ". Load more items");
                        loadMoreHistory();
                    }
                }
            }
        });
        Intent intent = getIntent();
        // Flags and gallery selection come straight from the caller; galleryState is null when the
        // extra is absent.
        disableActions = intent.getBooleanExtra(EXTRA_DISABLE_ACTIONS, false);
        showSelection = intent.getBooleanExtra(EXTRA_SHOW_SELECTION, false);
        galleryState = intent.getParcelableExtra(EXTRA_GALLERY_STATE);
        // Loader callbacks for gallery mode; this activity is passed as the StateProvider that
        // supplies accepted media types and selected ids.
        slideLoaderCallbacks = new QueryLoaderCallbacks(getBaseContext(), this) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                applyCursor((Cursor) data);
            }

            private void applyCursor(Cursor cursor) {
                // The loader can finish after the activity is destroyed; returning early leaves
                // the pager and adapter untouched then.
                if (isHostDestroyed()) {
                    return;
                }

                // Each load builds a fresh list, so slides never mixes rows from two cursors.
                slides = new LinkedList();
                int currentPosition = readSlides(cursor, slides);
                pagerAdapter.notifyDataSetChanged();
                // 0 needs no move and -1 means the initial URI was not found, so both leave the
                // pager where it is.
                if (currentPosition > 0) {
                    pager.setCurrentItem(currentPosition);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                if (isHostDestroyed()) {
                    return;
                }

                // A reset leaves an empty list rather than null, so getSlideCount reports zero
                // pages.
                slides = new LinkedList();
                pagerAdapter.notifyDataSetChanged();
            }

            private int readSlides(Cursor cursor, LinkedList<ViewerSlideData> outSlides) {
                int clickedSlidePosition = -1;
                if (cursor.moveToFirst()) {
                    int position = 0;
                    do {
                        // Columns are read by index: 0 is the file id, 2 the date and 3 a numeric
                        // media code stored as a string; Integer.parseInt throws
                        // NumberFormatException if that column is not a number.
                        long fileId = CursorUtils.getLongAt(cursor, 0);
                        String mimeType = CursorUtils.getStringAt(cursor, 3);
                        long date = CursorUtils.getLongAt(cursor, 2);
                        int mediaCode = Integer.parseInt(mimeType);
                        Uri uri = MediaQueries.getUriForId(fileId);
                        MediaType mediaType = MediaQueries.isVideoMediaType(mediaCode) ? MediaType.VIDEO : MediaType.IMAGE;
                        ViewerFileSlideData data = new ViewerFileSlideData(fileId, uri, mediaType);
                        // Dates come in seconds and are stored in milliseconds, so 1500 becomes
                        // 1500000.
                        data.setTimestamp(date * 1000);
                        outSlides.add(data);
                        // Only the first matching row is taken as the clicked slide.
                        if (clickedSlidePosition == -1 && uri.equals(initialUri)) {
                            clickedSlidePosition = position;
                        }
                        position++;
                    } while (cursor.moveToNext());
                    // Cleared only when the cursor had rows, so after an empty first load the URI
                    // is still looked for on the next one.
                    initialUri = null;
                }
                return clickedSlidePosition;
            }
        };

        loadFromIntent(intent);
    }

    private void loadFromIntent(Intent intent) {
        // Gallery mode loads slides from the media cursor and never starts history paging;
        // otherwise slides come from the intent.
        if (intent.getBooleanExtra(EXTRA_SHOW_GALLERY, false)) {
            initialUri = intent.getParcelableExtra(EXTRA_CURRENT_SLIDE_URI);
            startSlideLoader();
        } else {
            ArrayList<ViewerSlideData> slideList = getSlideListFromIntent(intent);
            // Long.MAX_VALUE is the start when no slide gives a timestamp; otherwise the first
            // slide's timestamp is handed to the history loader as its starting point.
            long startTimestamp = Long.MAX_VALUE;
            if (slideList != null) {
                slides = new LinkedList(slideList);
                if (!slideList.isEmpty())
                    startTimestamp = slideList.get(0).getTimestamp();
            }
            int currentPosition = intent.getIntExtra(EXTRA_SLIDE_POS, 0);
            ViewerSlideData slideData = getSlideFromIntent(intent);
            // The single-slide extra is used only when no list extra was given; a list, even an
            // empty one, wins.
            if (slides == null && slideData != null) {
                slides = new LinkedList();
                startTimestamp = slideData.getTimestamp();
                slides.add(slideData);
            }

            // With none of the three extras there is nothing to show, so the caller gets an
            // IllegalArgumentException.
            if (slides == null) {
                throw new IllegalArgumentException(
                        "EXTRA_SHOW_GALLERY, EXTRA_SLIDE_DATA or EXTRA_SLIDE_DATA_ARRAY must be set");
            }
            pagerAdapter.notifyDataSetChanged();
            if (currentPosition != 0)
                pager.setCurrentItem(currentPosition);
            initHistory(intent, startTimestamp);
        }
    }

    private void initHistory(Intent intent, long startTimestamp) {
        // The extra carries the enum ordinal, UNKNOWN when absent; an ordinal outside the enum
        // throws ArrayIndexOutOfBoundsException.
        historyType = ChatViewerHistoryType.values()[intent.getIntExtra(EXTRA_HISTORY_TYPE, ChatViewerHistoryType.UNKNOWN.ordinal())];
        threadId = intent.getLongExtra("jibe.threadId", -1L);
        switch (historyType) {
            case ONE_TO_ONE:
            case SMS_MMS_GROUP:
                // ONE_TO_ONE and SMS_MMS_GROUP need the contacts bundle; without it this branch
                // only logs, and createHistoryLoader then throws IllegalArgumentException.
                ChatContact[] contacts = getContactsFromIntent(getIntent());
                if (contacts != null && contacts.length > 0) {
                    contactList = new ContactList();
                    for (final ChatContact contact : contacts) {
                        ContactInfo contactInfo = ContactInfo.create(contact.getUserId(), contact.getPhoneNumber());
                        contactList.add(contactInfo);
                    }
                } else {
                    Log.d(TAG, EXTRA_CONTACT_LIST + " extra is not specified");
                }
                break;
            case GROUP:
                sessionId = intent.getLongExtra("jibe.intent.extra.sessionid", -1);
                break;
            // Any other type returns before a loader is made, so historyLoader stays null.
            default:
                Log.w(TAG, "Chat Viewer History Type is undefined or unknown: " + historyType);
                return;
        }
        historyLoader = createHistoryLoader(startTimestamp);
    }

    /**
     * The flag is set before the asynchronous request so repeated scroll callbacks near the start
     * do not queue a second page; HistoryLoadListener clears it.
     */
    private void loadMoreHistory() {
        if (!loadingHistory) {
            loadingHistory = true;
            historyLoader.loadPageAsync();
        }
    }

    /**
     * Picks the loader from historyType, each starting at startTimestamp; every branch that lacks
     * its required input throws instead of returning null.
     */
    private CommunicationHistory createHistoryLoader(long startTimestamp) {
        CommunicationHistory loader;
        switch (historyType) {
            case ONE_TO_ONE:
                if (contactList != null) {
                    loader = new MessageHistoryLoader(this, historyListener, contactList, threadId, startTimestamp);
                } else {
                    throw new IllegalArgumentException("Contact List must not be null for Viewer History of type: " + historyType);
                }
                break;
            case SMS_MMS_GROUP:
                if (contactList != null) {
                    loader = new ConversationHistoryLoader(this, historyListener, contactList, threadId, startTimestamp);
                } else {
                    throw new IllegalArgumentException("Contact List must not be null for Viewer History of type: " + historyType);
                }
                break;
            case GROUP:
                if (sessionId != -1L) {
                    loader = new HistoryPageLoader(this, historyListener, sessionId, startTimestamp);
                } else {
                    throw new IllegalArgumentException("Session Id must be specified for Viewer History of type: " + historyType);
                }
                break;
            default:
                throw new IllegalArgumentException("Unexpected chat viewer history type: " + historyType);
        }
        return loader;
    }

    /**
     * Both StateProvider methods read galleryState from the intent extra; the query loader uses
     * them to filter by accepted media and to know the selected ids.
     */
    @Override
    public int getAcceptedMediaTypes2() {
        return galleryState.getAcceptedMediaTypes();
    }

    @Override
    public Set<Long> getSelectedIds() {
        return galleryState.getIdsForFilter();
    }

    private void startSlideLoader() {
        getSupportLoaderManager().restartLoader(LOADER_ID, null, slideLoaderCallbacks);
    }

    /**
     * Submits to the single-thread executor; the future is stored on the slide so getMmsSlideModel
     * does not ask twice, and this activity is passed as the listener for the outcome.
     */
    private Future<?> requestMmsFetch(long id) {
        final MmsFetchTask task = new MmsFetchTask(id, getApplicationContext(), this);
        return executor.submit(task);
    }

    /**
     * Message 0 carries a fetched MmsMessageItem posted by onMmsFetched.
     */
    @Override
    public void dispatchMessage(Message msg) {
        // MMS results that arrive while the activity is not started are kept for onResume.
        if (!isStarted()) {
            if (msg.what == 0 && msg.obj != null)
                pendingMmsItems.add((MmsMessageItem) msg.obj);
            return;
        }
        switch (msg.what) {
        case 0: {
            final MmsMessageItem mmsMessageItem = (MmsMessageItem) msg.obj;
            if (mmsMessageItem == null || slides == null) {
                return;
            }
            final int slidePos = findMmsSlideIndex(mmsMessageItem.getId());
            if (slidePos == -1) {
                Log.w(TAG, "Cannot find MMS slide " + mmsMessageItem);
                return;
            }
            // An MMS with nothing viewable is dropped from the list instead of being shown.
            if (mmsMessageItem.getSlideshow().hasNoViewableMedia()) {
                final int currentPos = pager.getCurrentItem();
                slides.remove(slidePos);
                pagerAdapter.notifyDataSetChanged();
                // If the adapter change left the pager index unchanged and the removed slide was
                // before it, every later slide moved down one, so the pager steps back one to stay
                // on the same slide. For example, with page 5 shown and slide 2 removed, the
                // viewed slide is now at 4.
                if (currentPos == pager.getCurrentItem()) {
                    if (slidePos < currentPos) {
                        pager.setCurrentItem(pager.getCurrentItem() - 1, false);
                    }
                }
            } else {
                // Off-screen results are stored for onPageScrolled to expand later; only the
                // visible slide is split into parts now.
                if (slidePos != pager.getCurrentItem()) {
                    ((ViewerMmsSlideData) slides.get(slidePos)).setMmsItem(mmsMessageItem);
                } else {
                    replaceWithMmsParts(mmsMessageItem, slidePos);
                }
            }
            break;
        }
        }
    }

    /**
     * Linear walk; after expansion several parts share one MMS id and the first of them is
     * returned.
     */
    private int findMmsSlideIndex(long mmsId) {
        int index = 0;
        for (ViewerSlideData slide : slides) {
            if (slide.getType() == SlideType.MMS
                    && ((ViewerMmsSlideData) slide).getMmsId() == mmsId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Replaces one placeholder with one slide per MMS part, each copying sender, timestamp and
     * direction from the placeholder and recording its index within the message. A slideshow with
     * no slides removes the placeholder and adds nothing.
     */
    private void replaceWithMmsParts(MmsMessageItem mms, int slidePos) {
        final long mmsId = mms.getId();
        final ViewerMmsSlideData existingSlide = (ViewerMmsSlideData) slides.get(slidePos);
        final List<MmsSlide> slideModels = mms.getSlideshow().getSlides();
        final List<ViewerMmsSlideData> parts = new ArrayList<ViewerMmsSlideData>(slideModels.size());
        for (int i = 0; i < slideModels.size(); i++) {
            final MmsSlide model = slideModels.get(i);
            final ViewerMmsSlideData part = new ViewerMmsSlideData(mmsId);
            part.setSenderName(existingSlide.getSenderName());
            part.setTimestamp(existingSlide.getTimestamp());
            part.setDirection(existingSlide.getDirection());
            part.setSlideModel(model);
            part.setSlidePosition(i);
            parts.add(part);
        }
        slides.remove(slidePos);
        slides.addAll(slidePos, parts);

        final boolean isPageMoveNeeded = slidePos < currentPosition;
        pagerAdapter.notifyDataSetChanged();

        // When the placeholder sits before the last settled page, the pager goes to the last part
        // of this message. For 3 parts at slidePos 2 the parts fill indexes 2 to 4, and
        // parts.size() + slidePos - 1 gives 4.
        if (isPageMoveNeeded) {
            pager.setCurrentItem(parts.size() + slidePos - 1, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pager is null when onCreate returned early.
        if (pager != null)
            pauseCurrentSlide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Results queued by dispatchMessage while stopped are posted again now that the activity
        // is started, and the queue is emptied so none is delivered twice.
        for (MmsMessageItem item : pendingMmsItems) {
            postObjectMessage(0, item);
        }
        pendingMmsItems.clear();
    }

    @Override
    public void onBackPressed() {
        // Hands the selection state, possibly changed on this screen, back to the caller; it is
        // null when none came in.
        final Intent data = new Intent();
        data.putExtra(EXTRA_GALLERY_STATE, galleryState);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the early return in onCreate, where no pager was created.
        if (!JibeApplication.getInstance().isReady()) {
            return;
        }
        // Stops playback on the visible page, then shutdownNow interrupts a running MMS fetch and
        // drops queued ones.
        releaseSlideAt(pager.getCurrentItem());
        executor.shutdownNow();
    }

    private void releaseSlideAt(int position) {
        pagerAdapter.pauseSlideAt(position);
    }

    private void pauseCurrentSlide() {
        int currentPos = pager.getCurrentItem();
        pagerAdapter.stopSlideAt(currentPos);
    }

    private void resumeCurrentSlide() {
        int currentPos = pager.getCurrentItem();
        pagerAdapter.resumeSlideAt(currentPos);
    }

    private void showMaxSelectionToast() {
        final String maxSelectionMsg = getString(R.string.gallery_selection_max_count_reached);
        Toast.makeText(this, maxSelectionMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMmsFetched(MmsMessageItem mms) {
        postObjectMessage(0, mms);
    }

    @Override
    public void onMmsLoadFailed() {
        postResetMessage();
    }

    /**
     * Pages are created from their position alone and tracked by weak reference, so the activity
     * can reach a live fragment without keeping it from being collected.
     */
    private final class SlidePagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<WeakReference<ViewerPageFragment>> fragmentRefs = new SparseArray<WeakReference<ViewerPageFragment>>();

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final ViewerPageFragment fragment = ViewerPageFragment.newInstance(position);
            // An entry is overwritten when a position is rebuilt after a data change.
            fragmentRefs.put(position, new WeakReference<ViewerPageFragment>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only fragments attached to the manager go through the base removal; the reference
            // for the position is dropped either way.
            if (((Fragment) object).isAdded()) {
                super.destroyItem(container, position, object);
            } else {
                Log.w(TAG, "skipping destruction of not added fragment");
            }
            fragmentRefs.remove(position);
        }

        @Override
        public int getCount() {
            return getSlideCount();
        }

        /**
         * -2 is ViewPager.POSITION_NONE, so each notifyDataSetChanged destroys and rebuilds every
         * live page, which lets inserts and removals before the current page show up.
         */
        @Override
        public int getItemPosition(Object object) {
            // always recreate pages after a data change
            return -2;
        }

        @Override
        public Parcelable saveState() {
            // no pager state is saved
            return null;
        }

        /**
         * A missing or collected fragment is skipped without error, here and in the two methods
         * below.
         */
        public void resumeSlideAt(int position) {
            WeakReference<ViewerPageFragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ViewerPageFragment fragment = ref.get();
                if (fragment != null) {
                    fragment.resetFooter();
                }
            }
        }

        public void pauseSlideAt(int position) {
            final WeakReference<ViewerPageFragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                final ViewerPageFragment fragment = ref.get();
                if (fragment != null) {
                    fragment.stopPlayback();
                }
            }
        }

        public void stopSlideAt(int position) {
            WeakReference<ViewerPageFragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ViewerPageFragment fragment = ref.get();
                if (fragment != null) {
                    fragment.getUserVisibleHint();
                }
            }
        }
    }

    /**
     * Contacts go in a Bundle built with ChatContact's class loader so the array can be
     * unparcelled on read; getContactsFromIntent reads it back.
     */
    public static void putContactsExtra(Intent intent, ChatContact[] contacts) {
        final Bundle bundle = new Bundle(ChatContact.class.getClassLoader());
        bundle.putParcelableArray(EXTRA_CONTACT_LIST, contacts);
        intent.putExtra(EXTRA_CONTACT_LIST_BUNDLE, bundle);
    }

    private static ChatContact[] getContactsFromIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA_CONTACT_LIST_BUNDLE);
        return bundle == null ? null : ChatContact.fromBundle(bundle, EXTRA_CONTACT_LIST);
    }

    /**
     * The slide list and the single slide use separate bundles and keys; loadFromIntent prefers
     * the list when both are present.
     */
    public static void putSlideListExtra(Intent intent, ArrayList<ViewerSlideData> slideList) {
        final Bundle bundle = new Bundle(ViewerSlideData.class.getClassLoader());
        bundle.putParcelableArrayList(SLIDE_DATA_ARRAY_KEY, slideList);
        intent.putExtra(EXTRA_SLIDE_DATA_ARRAY_BUNDLE, bundle);
    }

    private static ArrayList<ViewerSlideData> getSlideListFromIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA_SLIDE_DATA_ARRAY_BUNDLE);
        return bundle == null ? null : (ArrayList<ViewerSlideData>) bundle
                .<ViewerSlideData>getParcelableArrayList(SLIDE_DATA_ARRAY_KEY);
    }

    public static void putSlideExtra(Intent intent, ViewerSlideData slide) {
        final Bundle bundle = new Bundle(ViewerSlideData.class.getClassLoader());
        bundle.putParcelable(SLIDE_DATA_KEY, slide);
        intent.putExtra(EXTRA_SLIDE_DATA_BUNDLE, bundle);
    }

    private static ViewerSlideData getSlideFromIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA_SLIDE_DATA_BUNDLE);
        return bundle == null ? null : (ViewerSlideData) bundle.getParcelable(SLIDE_DATA_KEY);
    }

    /**
     * Receives pages of older history and prepends their slides.
     */
    private final class HistoryLoadListener extends CommunicationHistory.EmptyHistoryListener {

        @Override
        public void onItemsAdded(List<CommunicationItem> data) {
            // An empty page marks the history as exhausted, which stops onPageScrolled from asking
            // for more.
            if (data.isEmpty()) {
                historyExhausted = true;
            } else {
                Log.d(TAG, "Loaded items count: " + data.size());
                // Walks the page backwards with addFirst so the list keeps the page order. For a
                // page [a, b, c] the list starts a, b, c. The page's texts have no slide.
                int added = 0;
                for (int i = data.size() - 1; i >= 0; i--) {
                    final ViewerSlideData slideData = data.get(i).getSlideData();
                    if (slideData != null) {
                        slides.addFirst(slideData);
                        added++;
                    }
                }
                pagerAdapter.notifyDataSetChanged();
                // Cleared after the adapter update so the next request starts from the enlarged
                // list.
                loadingHistory = false;
                // Prepending shifts every slide forward, so the pager moves by the same count to
                // keep the same slide on screen. For example, position 1 plus 20 new slides becomes
                // 21.
                pager.setCurrentItem(currentPosition + added, false);
            }
        }
    }
}
