/*
 * Lists recent calls grouped by day through RecentCallsAdapter and lets the user open a contact,
 * call back, delete a day group or add the caller as a contact. The list is reloaded by message 0
 * on the fragment's handler, which is sent when the system call log changes, when the event
 * service reports one of three call event codes, or when any contact changes. Deleting one group
 * runs in a DeleteCallsTask and touches both the app's history store and the system call log,
 * while clearing all history runs on the UI thread. Observers and listeners are registered in
 * onCreate only when the application is ready and are removed in onDestroy.
 */
package st.jibe.sca.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.adapters.RecentCallsAdapter;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.fragments.dialogs.GroupChatHelper;
import st.jibe.sca.manager.JibeEventManager;
import st.jibe.sca.recentcall.CallDayGroup;
import st.jibe.sca.recentcall.RecentCall;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.notification.MissedCallNotification;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventService;

/**
 * Display the list of recent call entries.
 */
public class RecentCallsFragment extends ActionBarFragment implements ContactInfo.ContactChangeListener {

    protected static final String TAG = RecentCallsFragment.class.getCanonicalName();

    /**
     * Watches the system call log and turns each change into a reload message.
     */
    private ContentObserver callLogObserver;
    private ListView listView;
    private RecentCallsAdapter adapter;
    /**
     * Set only by registerEventListener, so a non-null value tells onDestroy that registration
     * took place.
     */
    private JibeEventManager joynManager;
    private JibeEventListener eventListener;
    /**
     * The latest delete task; the call log observer skips changes while it is unfinished, since
     * the task refreshes the list itself when at least one delete succeeds.
     */
    private DeleteCallsTask deleteTask;

    /**
     * {@inheritDoc}
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JibeApplication app = JibeApplication.getInstance();

        // Returning null gives the fragment no view, which matches onCreate skipping all
        // registration in the same case.
        if (!app.isReady())
            return null;

        // A view cached by an earlier call is reused, so initViews, with its adapter and
        // listeners, runs only when no cached view is left.
        View view = getCachedView();
        if (view == null) {
            view = inflater.inflate(R.layout.tab_recent_calls, container, false);
            initViews(view);
            cacheView(view);
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        switch (v.getId()) {
            case R.id.recent_calls_list:
                AdapterView.AdapterContextMenuInfo recentCallsMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = recentCallsMenuInfo.position;

                MenuInflater inflater = getActivity().getMenuInflater();
                menu.setHeaderTitle(R.string.options_context_menu_title);
                inflater.inflate(R.menu.context_menu_recent_calls_item, menu);

                Intent intent = new Intent();
                // The list position travels to onContextItemSelected() in the menu item intent,
                // which treats a missing extra (-1) as no item.
                intent.putExtra("jibe.item.position", position);

                // Delete and add-contact share the same intent, so both carry the position into
                // onContextItemSelected.
                MenuItem delete = menu.findItem(R.id.menu_item_delete);
                delete.setIntent(intent);

                // Visibility is decided by the latest call of the group: a user id that maps to a
                // contact id above 0 counts as a known contact.
                CallDayGroup aggrCall = (CallDayGroup) adapter.getItem(position);
                String userId = aggrCall.getLatest().getUserId();
                boolean isJoyn = false;
                if (!TextUtils.isEmpty(userId)) {
                    ContactInfo pi = ContactInfo.find(userId);
                    isJoyn = pi.getContactId() > 0;
                }
                if (isJoyn || !aggrCall.getLatest().isRegular()) {
                    // Known contacts and irregular calls get no "add contact" action
                    MenuItem addToContacts = menu.findItem(R.id.menu_item_add_contact);
                    addToContacts.setVisible(false);
                } else {
                    MenuItem addToContacts = menu.findItem(R.id.menu_item_add_contact);
                    addToContacts.setIntent(intent);
                }

                break;

            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // -1 stays when the item has no intent or no position extra, which leads to the false
        // return below.
        int position = -1;
        CallDayGroup aggrCall = null;

        Intent intent = item.getIntent();
        if (intent != null) {
            position = intent.getIntExtra("jibe.item.position", -1);
        }

        if (position >= 0) {
            aggrCall = (CallDayGroup) adapter.getItem(position);
        }

        // Without a valid position or group the event is not reported as handled, so other
        // handlers can act on it.
        if (aggrCall == null) {
            Log.e(TAG, "Cannot get recent aggregated call using position: " + position);
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_item_delete:
                confirmDelete(aggrCall);
                return true;

            case R.id.menu_item_add_contact:
                // The latest call's name is what the insert form receives as its phone field.
                addToContacts(aggrCall.getLatest().getName());
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recent_calls, menu);
        // Inflating before calling super puts these items ahead of any the superclass adds.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_clear_call_history:
                confirmClearHistory();
                break;

            default:
                break;
        }

        // The clear item is not reported as consumed here; the return value always comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    private void confirmClearHistory() {
        Dialog dialog = buildClearDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    clearHistory();
                }
            }
        });
        dialog.show();
    }

    /**
     * Both deletes run on the calling thread, which here is the dialog click. A negative count is
     * logged but still leads past the check below, and the list reloads only when at least one row
     * went away, e.g. 0 history rows and 3 call log rows gives a refresh. With no delete task
     * running, the call log observer also sends a reload for the native rows.
     */
    private void clearHistory() {
        int joynCalls = deleteAllJoynCalls();
        int nativeCalls = deleteAllNativeCalls();

        if (joynCalls > 0 || nativeCalls > 0) {
            refreshAdapter();
        }
    }

    private void confirmDelete(final CallDayGroup aggrCall) {
        Dialog dialog = buildDeleteDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteRecentCall(aggrCall);
                }
            }
        });
        dialog.show();
    }

    private void deleteRecentCall(CallDayGroup aggrCall) {
        deleteTask = new DeleteCallsTask();
        deleteTask.execute(aggrCall);
    }

    private static boolean deleteJoynCall(RecentCall call) {
        // Deletes by the call's row id in the app's history store; a false result is logged and
        // passed back.
        boolean result = JibeApplication.getInstance().getHistoryStore().deleteById(call.getRowId());
        if (!result) {
            Log.e(TAG, "Can not remove recent call: " + call);
        }

        return result;
    }

    private static int deleteAllJoynCalls() {
        // The count from deleteVCards is returned as is; a negative value is treated as failure
        // and logged.
        int result = JibeApplication.getInstance().getHistoryStore().deleteVCards();
        if (result < 0) {
            Log.e(TAG, "Can not remove all joyn recent calls");
        }
        return result;
    }

    private void refreshAdapter() {
        // Reloads only while the fragment is resumed and its views have been built; this path
        // passes false to reload, whereas onMessage passes true.
        if (adapter != null && isResumedState()) {
            adapter.reload(false);
        }
    }

    private boolean deleteNativeCall(RecentCall call) {

        ContentResolver cResolver = getActivity().getContentResolver();
        String[] whereArgs = new String[] {
                String.valueOf(call.getRowId())
        };

        // Deletes one call log row by _id, bound as a selection argument; success means exactly
        // one row went away, so 0 or more than 1 is logged and returned as failure.
        int result = cResolver.delete(CallLog.Calls.CONTENT_URI, "_id=?",
                whereArgs);
        if (result == 1) {
            return true;
        } else {
            Log.e(TAG, "Can not remove native recent call: " + call + "; result: " + result);
            return false;
        }
    }

    private int deleteAllNativeCalls() {
        ContentResolver cResolver = getActivity().getContentResolver();

        // A null selection asks the provider to delete every call log row.
        int result = cResolver.delete(CallLog.Calls.CONTENT_URI, null, null);

        if (result < 0) {
            Log.e(TAG, "Can not remove all native recent call, result: " + result);
        }

        return result;
    }

    /**
     * Deletes all calls of one day group off the UI thread, then refreshes the list on the UI
     * thread in onPostExecute.
     */
    private final class DeleteCallsTask extends AsyncTask<CallDayGroup, Void, Boolean> {

        @Override
        protected Boolean doInBackground(CallDayGroup... params) {
            return deleteCalls(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        private Boolean deleteCalls(CallDayGroup... params) {
            if (params == null || params.length != 1) {
                Log.e(TAG, "params must not be null and must contain exactly one RecentAggregatedCall object");
            }

            CallDayGroup aggregatedRecentCall = params[0];

            // Outcomes are ORed, so one success among failures still counts as success; e.g. a
            // history delete returning false and a call log delete returning true give true.
            boolean result = false;
            for (RecentCall call : aggregatedRecentCall.getCalls()) {
                RecentCall.Origin origin = call.getOrigin();

                switch (origin) {
                    case JOYN:
                        result |= deleteJoynCall(call);
                        break;

                    case NATIVE:
                        result |= deleteNativeCall(call);
                        break;

                    default:
                        // An origin other than JOYN or NATIVE throws here, so calls later in the
                        // group are not deleted.
                        throw new IllegalArgumentException("Unsupported origon type for recent call item " + origin);
                }
            }

            return result;
        }

        private void onDeleteFinished(Boolean result) {
            // A false result, meaning no call was deleted, leaves the list as it was.
            if (result) {
                refreshAdapter();
            }
        }
    }

    /**
     * Displays dialog for delete confirmation
     * 
     * @param context Parent context
     * @return Dialog
     */
    private static Dialog buildDeleteDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Not cancelable, so only a button closes it; the caller's listener receives the OK click,
        // and Cancel just dismisses.
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.remove_recent_call_dialog_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();

        return dialog;
    }

    /**
     * Same shape as buildDeleteDialog, with the clear-history title and message.
     */
    private static Dialog buildClearDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.clear_call_history);
        builder.setMessage(R.string.clear_call_history_dialog_message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();

        return dialog;
    }

    private void initViews(View view) {
        // Gives the root view to the search box controller before the list is wired.
        super.registerView(view);

        adapter = new RecentCallsAdapter(getActivity());

        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows keep their RecentCall under this tag id; both listeners read it from the
                // clicked view.
                RecentCall call = (RecentCall) v.getTag(R.id.recent_call_item_call);
                openRecentCall(call);
            }
        });

        adapter.setCallButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentCall call = (RecentCall) v.getTag(R.id.recent_call_item_call);
                String userId = call.getUserId();
                String name = call.getName();
                long contactId = ContactInfo.obtain(userId).getContactId();
                // Any media type other than VOIP or VIDEO falls back to startCsCall, with the
                // call's name passed as the number.
                switch (call.getMediaType()) {
                    case VOIP:
                        callVoip(userId, contactId);
                        break;
                    case VIDEO:
                        callVideo(userId, contactId);
                        break;
                    default:
                        Analytics.logEvent("calling_place_cs_call_from_recents");
                        PhoneNumbers.startCsCall(getActivity(), name);
                }
            }
        });

        listView = (ListView) view.findViewById(R.id.recent_calls_list);
        listView.setAdapter(adapter);

        View emptyView = view.findViewById(R.id.empty_recent_calls_list);
        final TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_list);
        // The loading text shows until the adapter first reports a change; the one-shot observer
        // below then switches to the empty-list text and unregisters itself, so later changes
        // leave the text alone.
        emptyText.setText(R.string.loading_recent_calls_list);
        listView.setEmptyView(emptyView);

        // Long presses on rows lead to onCreateContextMenu with this list's id.
        registerForContextMenu(listView);

        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                emptyText.setText(R.string.empty_recent_calls_list);
                adapter.unregisterDataSetObserver(this);
            }

        });
    }

    /**
     * With the SDK preference on, the call starts at once; otherwise GroupChatHelper asks first
     * and a confirmation uses the startConfirmed variant.
     */
    private void callVoip(final String userId, final long contactId) {
        if (UserPreferences.isSdkEnabled()) {
            placeVoipCall(userId, contactId, false);
            return;
        }

        GroupChatHelper.show((ActivityCallbacks) getActivity(), new GroupChatHelper.Callback() {

            @Override
            public void onConfirmed() {
                placeVoipCall(userId, contactId, true);
            }
        });
    }

    private void placeVoipCall(String userId, long contactId, boolean forceSdk) {
        Analytics.logEvent("calling_place_voip_call_from_recents");
        if (forceSdk) {
            PhoneNumbers.startConfirmedVoipCall(getActivity(), userId, contactId);
        } else {
            PhoneNumbers.startVoipCall(getActivity(), userId, contactId);
        }
    }

    /**
     * Same flow as callVoip, for video.
     */
    private void callVideo(final String userId, final long contactId) {
        if (UserPreferences.isSdkEnabled()) {
            placeVideoCall(userId, contactId, false);
            return;
        }

        GroupChatHelper.show((ActivityCallbacks) getActivity(), new GroupChatHelper.Callback() {

            @Override
            public void onConfirmed() {
                placeVideoCall(userId, contactId, true);
            }
        });
    }

    private void placeVideoCall(String userId, long contactId, boolean forceSdk) {
        Analytics.logEvent("calling_place_video_call_from_recents");
        if (forceSdk) {
            PhoneNumbers.startConfirmedVideoCall(getActivity(), userId, contactId);
        } else {
            PhoneNumbers.startVideoCall(getActivity(), userId, contactId);
        }
    }

    private void openRecentCall(RecentCall call) {
        // A contact id above 0 opens that contact's profile; otherwise only a regular call offers
        // to add its name as a new contact, and any other call does nothing.
        ContactInfo pi = ContactInfo.find(call.getUserId());
        long contactId = pi.getContactId();

        if (contactId > 0) {
            openContactProfile(contactId);
        } else if (call.isRegular()) {
            addToContacts(call.getName());
        }
    }

    private void addToContacts(String number) {
        // Opens the system insert-contact form with the given text in its phone field, only when
        // some activity can handle it.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        IntentUtils.startIntentIfResolvable(getActivity(), intent);
    }

    private void openContactProfile(long contactId) {
        Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
        // ContactProfileActivity reads the contact under this extra key.
        intent.putExtra("jibe.intent.extra.contactId", contactId);
        startActivity(intent);
    }

    private void registerCallLogObserver() {
        final ContentResolver cr = getActivity().getContentResolver();

        // The observer is bound to the fragment's handler and reports through message 0, so
        // reloads always go through onMessage.
        callLogObserver = new ContentObserver(getHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Changes caused by a running delete task are ignored
                if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
                    sendEmpty(0);
                }
            }
        };
        // false means only changes to the call log URI itself notify, not changes to URIs below
        // it.
        cr.registerContentObserver(CallLog.Calls.CONTENT_URI, false, callLogObserver);
    }

    private void registerEventListener() {
        // Subscribes to category 5 once the event manager connects and turns the three listed
        // event codes into a reload message; other categories and codes are ignored.
        eventListener = new JibeEventListener() {

            @Override
            public void onJibeEventManagerConnected() {

                try {
                    // 5 is the call event category
                    joynManager.getEventService().subscribe(5, this);
                } catch (JibeServiceException e) {
                    // A failed subscribe is logged and reported, and the list then reloads only
                    // from call log and contact changes.
                    Log.e(TAG, "Failed to subscribe to call events", e);
                    Analytics.logException(e);
                }

            }

            @Override
            public void notifyEvent(Event event) throws RemoteException {

                if (event.getCategory() != 5) {
                    return;
                }

                switch (event.getEventCode()) {
                    case 50002:
                    case 50003:
                    case 50005:
                        sendEmpty(0);
                        break;

                    default:
                        break;
                }
            }
        };

        // The field is assigned before the listener is added, since the listener's connected
        // callback reads joynManager.
        joynManager = JibeApplication.getInstance().getEventManager();
        joynManager.addListener(eventListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onMessage(Message msg) {
        super.onMessage(msg);

        // What value 0 is the only reload request; any other value is ignored.
        switch (msg.what) {
            case 0:
                // reload the recent calls list
                if (adapter != null) {
                    // The adapter is null until initViews has run, so messages that arrive before
                    // any view was built do nothing.
                    adapter.reload(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (JibeApplication.getInstance().isReady()) {
            // Registration happens only when the app is ready; onDestroy() unregisters only when
            // registration took place.
            setHasOptionsMenu(true);
            registerCallLogObserver();
            registerEventListener();
            ContactInfo.addListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Clear missed call notifications once this tab is visible
            MissedCallNotification.getInstance().clearAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStop() {
        super.onStop();
        // Cancels pending Picasso requests tagged "calls" so they do not finish while the fragment
        // is stopped.
        Picasso.with(getActivity()).cancelTag("calls");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // All three unregistrations depend on this single check, matching the single readiness
        // check in onCreate.
        if (joynManager != null) {
            ContactInfo.removeListener(this);
            unregisterEventListener();
            unregisterCallLogObserver();
        }
    }

    private void unregisterEventListener() {
        // The listener is always removed from the manager; the subscription is cancelled only
        // while connected, and a failure is logged and reported rather than thrown.
        joynManager.removeListener(eventListener);

        if (joynManager.isConnected()) {
            EventService service = joynManager.getEventService();
            try {
                service.unsubscribe(5, eventListener);
            } catch (JibeServiceException e) {
                Log.w(TAG, "Failed to unsubscribe from call events:", e);
                Analytics.logException(e);
            }
        }
    }

    private void unregisterCallLogObserver() {
        ContentResolver cr = getActivity().getContentResolver();
        // Unregisters the same observer instance that registerCallLogObserver created.
        cr.unregisterContentObserver(callLogObserver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onTitleChanged(String query) {
        // Only resumed fragments with a built view redraw.
        if (adapter != null && isResumedState()) {
            // Redraws the rows without reloading data; no reload message is sent.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onContactChanged(ContactInfo contactInfo) {
        // Any contact change, whichever contact it is, triggers a full reload through message 0.
        sendEmpty(0);
    }

}
