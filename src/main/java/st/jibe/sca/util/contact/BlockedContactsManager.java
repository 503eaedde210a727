/*
 * Keeps an in-memory copy of the blocked contact IDs and blocked addresses, and sends block and
 * unblock requests, often after a confirmation dialog, to one background executor that writes
 * through ContactsManager2. A ContentObserver on the contacts and blocked-users URIs schedules a
 * delayed reload of the cache, and each later change restarts that delay. When a reload finishes,
 * the main-looper UiHandler tells the registered listeners; a successful block also posts a toast
 * through the same handler. initialize() must run before getInstance() returns non-null, and
 * readers of the cache wait until the first load has finished.
 */
package st.jibe.sca.util.contact;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.client.contacts.ContactsUris;

public class BlockedContactsManager
{
    private static final String TAG = BlockedContactsManager.class.getCanonicalName();

    /**
     * Set only by initialize() and cleared by shutdown(); both are synchronized on the class, so
     * they cannot interleave.
     */
    private static BlockedContactsManager instance;
    /**
     * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<BlockedContactsListener> listeners = new CopyOnWriteArraySet<BlockedContactsListener>();
    /**
     * One worker thread runs every block and unblock request in the order it was submitted, off
     * the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final UiHandler handler = new UiHandler( this );
    /**
     * Constructing the cache already schedules the first load, with no handler, so that first load
     * notifies no listeners.
     */
    private final BlockedContactsCache cache = new BlockedContactsCache();
    /**
     * Kept in a field so unregisterObserver can pass the same instance back to the
     * ContentResolver.
     */
    private ContentObserver observer;

    // Private to prevent instantiation outside of this class. Use static initialize() instead.
    private BlockedContactsManager()
    {
        // Registering here means change notifications start as soon as initialize() creates the
        // instance.
        registerObserver();
    }

    public static synchronized void initialize()
    {
        if ( instance != null )
        {
            // A second initialize() without a shutdown() in between fails instead of replacing the
            // instance and registering a second observer.
            throw new IllegalStateException( "BlockedContactsManager has already been instantiated!" );
        }
        instance = new BlockedContactsManager();
    }

    private void registerObserver()
    {
        final ContentResolver contentResolver = JibeApplication.getInstance().getApplicationContext().getContentResolver();
        // Giving the observer the main-looper handler makes its onChange callbacks run on the UI
        // thread.
        observer = new ContactsObserver( handler, this );
        // Passing true also reports changes to descendant URIs. Changes to either the contacts
        // table or the blocked-users table trigger a cache refresh.
        contentResolver.registerContentObserver( ContactsUris.uri, true, observer );
        contentResolver.registerContentObserver( ContactsUris.BlockedUsersUris.uri, true, observer );
    }

    private void unregisterObserver()
    {
        final ContentResolver contentResolver = JibeApplication.getInstance().getApplicationContext().getContentResolver();
        contentResolver.unregisterContentObserver( observer );
    }

    /**
     * Stops change notifications and drops every listener; after this, getInstance() returns null
     * until initialize() is called again.
     */
    public static synchronized void shutdown()
    {
        if ( instance == null )
        {
            throw new IllegalStateException( "BlockedContactsManager has not been instantiated!" );
        }
        instance.unregisterObserver();
        instance.listeners.clear();
        instance = null;
    }

    public static BlockedContactsManager getInstance()
    {
        // Returns null before initialize() or after shutdown().
        return instance;
    }

    /**
     * Read the cached blocked IDs
     * NOTE: This method blocks until the cache has been loaded.
     */
    public final Set<Long> getBlockedIds()
    {
        // The returned set cannot be modified. A refresh assigns a new set to the cache field
        // rather than changing this one, so a caller's reference is not updated by later
        // refreshes.
        return cache.getBlockedIdsCached();
    }


    /**
     * Read the cached blocked addresses
     * NOTE: This method blocks until the cache has been loaded.
     */
    public final Set<String> getBlockedAddresses()
    {
        return cache.getBlockedAddressesCached();
    }

    /**
     * Are any of the supplied addresses blocked.
     */
    public final boolean containsBlocked( final String[] selectedAddresses )
    {
        // Stops at the first match. For {"a","b"} with only "b" blocked, the loop checks "a", then
        // finds "b" and returns true. An empty array returns false.
        boolean blocked = false;
        final Set<String> blockedAddressesCached = cache.getBlockedAddressesCached();
        for ( int count = 0; count < selectedAddresses.length; count++ )
        {
            final String address = selectedAddresses[count];
            if ( blockedAddressesCached.contains( address ) )
            {
                blocked = true;
                break;
            }
        }
        return blocked;
    }


    /**
     * Collect the blocked contacts from the supplied list
     */
    public final List<String> filterBlockedContacts( final ChatContact[] selectedAddresses )
    {
        final List<String> filtered = new ArrayList<String>();
        for ( ChatContact contact : selectedAddresses )
        {
            // The contact's user ID serves as the address here, so it is matched against the
            // blocked-address set in the same way isBlocked is.
            if( isBlocked( contact.getUserId() ) )
            {
                filtered.add( contact.getUserId() );
            }
        }
        return filtered;
    }


    /**
     * Collect the blocked addresses from the supplied list
     */
    public final List<String> filterBlocked( final String[] selectedAddresses )
    {
        // Keeps the input order and any duplicates among the blocked entries; an empty array gives
        // an empty list.
        final List<String> filtered = new ArrayList<String>();
        for ( String address : selectedAddresses )
        {
            if( isBlocked( address ) )
            {
                filtered.add( address );
            }
        }
        return filtered;
    }


    /**
     * Check if the remote user is blocked
     */
    public final boolean isBlocked( final String remoteAddress )
    {
        // An exact string match against the cached addresses; it waits for the first cache load
        // like the other readers.
        return cache.getBlockedAddressesCached().contains( remoteAddress );
    }


    /**
     * Block a contact, knowing its id and address, optionally after a confirmation prompt.
     */
    public final void blockContact( final Context context, final String remoteAddress, final long id )
    {
        // When the preference is on, the block happens only after the user confirms, and the
        // dialog's checkbox can turn the preference off.
        if( UserPreferences.isBlockContactDialogEnabled() )
        {
            showBlockIdDialog( context, remoteAddress, id );
        }
        else
        {
            blockKnownContactId( remoteAddress, id );
        }
    }

    /**
     * Block a contact by its address, optionally after a confirmation prompt.
     */
    public final void blockWithPrompt( final Context context, final String address )
    {
        if( UserPreferences.isBlockContactDialogEnabled() )
        {
            showBlockAddressDialog( context, address );
        }
        else
        {
            blockAddress( address );
        }
    }

    private void blockAddress( final String remoteAddress )
    {
        // Id-based entries are blocked by numeric ID; all others are blocked by address.
        final ContactInfo info = ContactInfo.parse( remoteAddress );
        if( !info.isIdBased() )
        {
            // The parsed address is used only as the toast text, while the unparsed string is the
            // key handed to ContactsManager2.blockAddress.
            blockKnownContact( info.getAddress(), remoteAddress );
        }
        else
        {
            blockKnownContactId( info.getAddress(), info.getId() );
        }
    }

    private void blockKnownContact( final String address, final String key )
    {
        // Runs on the executor, and a toast is posted only when ContactsManager2 reports that the
        // block succeeded.
        executor.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                final ContactsManager2 contacts = ContactsManager2.getInstance( JibeApplication.getInstance().getApplicationContext() );
                if( contacts.blockAddress( key ) )
                {
                    // The address is the message object; UiHandler shows the toast on the main
                    // thread.
                    handler.obtainMessage( UiHandler.UI_MESSAGE_SHOW_BLOCKED_TOAST, address ).sendToTarget();
                }
            }
        } );
    }

    private void blockKnownContactId( final String address, final long id )
    {
        executor.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                final ContactsManager2 contacts = ContactsManager2.getInstance( JibeApplication.getInstance().getApplicationContext() );
                // Unlike the address path, the contact is blocked by ID alone; the address only
                // labels the toast.
                if( contacts.blockId( id ) )
                {
                    handler.obtainMessage( UiHandler.UI_MESSAGE_SHOW_BLOCKED_TOAST, address ).sendToTarget();
                }
            }
        } );
    }

    private static void showBlockedToast( final String formattedUserId )
    {
        // The application context lets this static method show a toast without holding a reference
        // to any activity.
        final Context context = JibeApplication.getInstance().getApplicationContext();
        final String message = context.getString( R.string.contact_blocked_success, formattedUserId );
        Toast.makeText( context, message, Toast.LENGTH_SHORT ).show();
    }

    private void unblockAll( final List<String> addresses )
    {
        // Every address is unblocked in turn inside one executor task, and no toast is shown.
        // Listeners learn of the change through the observer-triggered refresh.
        executor.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                for( String address : addresses )
                {
                    BlockedContactsManager.removeBlockedAddress( address );
                }
            }
        } );
    }

    public final void unblockAddressAsync( final String address )
    {
        executor.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                // Parsing and unblocking both happen on the executor, never on the caller's
                // thread.
                BlockedContactsManager.removeBlockedAddress( address );
            }
        } );
    }

    private static void removeBlockedAddress( final String address )
    {
        final ContactInfo info = ContactInfo.parse( address );
        // Mirrors blockAddress: non-id-based entries pass the unparsed string to unblockAddress,
        // and id-based entries unblock by ID. The result is not checked.
        if( !info.isIdBased() )
        {
            final ContactsManager2 contacts = ContactsManager2.getInstance( JibeApplication.getInstance().getApplicationContext() );
            contacts.unblockAddress( address );
        }
        else
        {
            removeBlockedId( info.getId() );
        }
    }

    public final void unblockIdAsync( final long id )
    {
        executor.execute( new Runnable()
        {
            @Override
            public final void run()
            {
                BlockedContactsManager.removeBlockedId( id );
            }
        } );
    }

    private static void removeBlockedId( final long id )
    {
        final ContactsManager2 contacts = ContactsManager2.getInstance( JibeApplication.getInstance().getApplicationContext() );
        contacts.unblockId( id );
    }

    public final void addListener( final BlockedContactsListener listener )
    {
        listeners.add( listener );
    }

    public final void removeListener( final BlockedContactsListener listener )
    {
        listeners.remove( listener );
    }

    public final void unblockSelectedWithPrompt( final Context context, final List<String> addresses )
    {
        // A single address gets its own named unblock dialog. Any other size, including an empty
        // list, gets the group dialog, and confirming it with an empty list unblocks nothing.
        if( addresses.size() == 1 )
        {
            unblockWithPrompt( context, addresses.get( 0 ) );
        }
        else
        {
            showGroupChatDialog( context, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick( final DialogInterface dialog, final int which )
                {
                    // Runs only on the positive button; the negative button has no listener and
                    // just dismisses the dialog.
                    BlockedContactsManager.this.unblockAll( addresses );
                }
            } );
        }
    }

    public final void unblockWithPrompt( final Context context, final String address )
    {
        // The unblock dialog shows the parsed label, whereas the block dialog shows the parsed
        // address.
        final String displaynName = ContactInfo.parse( address ).getLabel();
        showUnblockDialog( context, new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick( final DialogInterface dialog, final int which )
            {
                BlockedContactsManager.this.unblockAddressAsync( address );
            }
        }, displaynName );
    }

    private static void showGroupChatDialog(
        final Context context,
        final DialogInterface.OnClickListener listener )
    {
        // The group-chat message is shown with the same unblock title and buttons as the
        // single-contact dialog.
        final String message = context.getString( R.string.blocked_contacts_create_group_chat );
        showAlertDialog( context, listener, message );
    }

    private static void showUnblockDialog(
        final Context context,
        final DialogInterface.OnClickListener listener,
        final String displaynName )
    {
        final String message = context.getString( R.string.blocked_contact_dialog_message, displaynName );
        showAlertDialog( context, listener, message );
    }

    private static void showAlertDialog(
        final Context context,
        final DialogInterface.OnClickListener listener,
        final String message )
    {
        // The wrapper applies AlertDialogTheme to the dialog without changing the caller's
        // context.
        final Context dialogContext = new ContextThemeWrapper( context, R.style.AlertDialogTheme );
        final AlertDialog.Builder builder = new AlertDialog.Builder( dialogContext );
        // Shared by both unblock prompts: Cancel just dismisses, and Unblock runs the listener the
        // caller supplied.
        builder
            .setTitle( R.string.blocked_contact_dialog_title )
            .setMessage( message )
            .setNegativeButton( R.string.cancel, null )
            .setPositiveButton( R.string.unblock, listener )
            .create()
            .show();
    }

    public final void unblockIdWithPrompt(
        final Context context,
        final long id,
        String displaynName )
    {
        // The caller supplies the display name, because a bare ID carries nothing to parse it
        // from.
        showUnblockDialog( context, new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick( final DialogInterface dialog, final int which )
            {
                BlockedContactsManager.this.unblockIdAsync( id );
            }
        }, displaynName );
    }

    private void showBlockAddressDialog( final Context context, final String address )
    {
        final String displaynName = ContactInfo.parse( address ).getAddress();

        final Context dialogContext = new ContextThemeWrapper( context, R.style.AlertDialogTheme );
        // The checkbox layout is inflated with the themed context so it matches the dialog. Its
        // state is read only when Block is pressed.
        final View checkboxContainer = View.inflate( dialogContext, R.layout.dont_show_again_checkbox, null );

        final CheckBox checkBox = (CheckBox) checkboxContainer.findViewById( R.id.checkbox );
        showBlockDialog( context, displaynName, dialogContext, checkboxContainer, createBlockAddressListener( checkBox, address ) );
    }

    private void showBlockIdDialog( final Context context, final String address, final long id )
    {
        final Context dialogContext = new ContextThemeWrapper( context, R.style.AlertDialogTheme );
        final View checkboxContainer = View.inflate( dialogContext, R.layout.dont_show_again_checkbox, null );

        final CheckBox checkBox = (CheckBox) checkboxContainer.findViewById( R.id.checkbox );
        // The address is shown as given, with no parsing, unlike showBlockAddressDialog.
        showBlockDialog( context, address, dialogContext, checkboxContainer, createBlockIdListener( checkBox, address, id ) );
    }

    private static void showBlockDialog(
        final Context context,
        final String displayName,
        final Context dialogContext,
        final View checkboxContainer,
        final DialogInterface.OnClickListener blockIdListener )
    {
        // The title and message are both formatted with the display name, and the checkbox view is
        // placed below the message.
        final AlertDialog.Builder builder = new AlertDialog.Builder( dialogContext );
        builder
            .setTitle( context.getString( R.string.block_contact_dialog_title_format, displayName ) )
            .setMessage( context.getString( R.string.block_contact_dialog_message_format, displayName ) )
            .setView( checkboxContainer )
            .setNegativeButton( R.string.cancel, null )
            .setPositiveButton( R.string.block, blockIdListener )
            .create()
            .show();
    }

    private DialogInterface.OnClickListener createBlockAddressListener(
        final CheckBox checkBox,
        final String address )
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( final DialogInterface dialog, final int which )
            {
                // Ticking the checkbox turns off the prompt for future blocks; this block still
                // goes ahead either way.
                if(checkBox.isChecked())
                {
                    UserPreferences.disableBlockContactDialog();
                }
                BlockedContactsManager.this.blockAddress( address );
            }
        };
    }

    private DialogInterface.OnClickListener createBlockIdListener(
        final CheckBox checkBox,
        final String address,
        final long id )
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( final DialogInterface dialog, final int which )
            {
                if(checkBox.isChecked())
                {
                    UserPreferences.disableBlockContactDialog();
                }
                // Goes straight to the ID-based block; the dialog is only reached from
                // blockContact, which already has the ID.
                BlockedContactsManager.this.blockKnownContactId( address, id );
            }
        };
    }

    private void notifyListeners()
    {
        // Always runs on the main thread, because it is called only from UiHandler.
        for ( BlockedContactsListener listener : listeners )
        {
            listener.onBlockedContactsChanged();
        }
    }

    public interface BlockedContactsListener
    {
        void onBlockedContactsChanged();
    }


    //Handles UI tasks (toasts, listener notifications) that need to be run on the UI thread.
    private static final class UiHandler extends Handler
    {
        /**
         * Message indicating that a contact has been successfully blocked.
         */
        static final int UI_MESSAGE_SHOW_BLOCKED_TOAST = 1;

        /**
         * Message indicating that the local block list has been updated.
         */
        static final int UI_MESSAGE_NOTIFY_LISTENERS = 0;

        /**
         * A weak reference, so queued messages do not keep the manager reachable once nothing else
         * refers to it.
         */
        private final WeakReference<BlockedContactsManager> manager;

        private UiHandler( final BlockedContactsManager parent )
        {
            // Binding to the main looper makes handleMessage run on the UI thread, whatever thread
            // sent the message.
            super( Looper.getMainLooper() );

            manager = new WeakReference<BlockedContactsManager>( parent );
        }

        @Override
        public final void handleMessage( final Message message )
        {
            final BlockedContactsManager parent = manager.get();
            // If the manager has been collected, the message is dropped.
            if ( parent != null )
            {
                switch( message.what )
                {
                    case UI_MESSAGE_NOTIFY_LISTENERS:
                        parent.notifyListeners();
                        break;

                    case UI_MESSAGE_SHOW_BLOCKED_TOAST:
                        showBlockedToast( (String) message.obj );
                        break;
                    default:
                        // Unknown message codes fall through to the base Handler.
                        super.handleMessage( message );
                }
            }
        }
    }

    private static final class ContactsObserver extends ContentObserver
    {
        /**
         * A weak reference, so the ContentResolver's hold on the observer does not keep the
         * manager reachable.
         */
        private final WeakReference<BlockedContactsManager> manager;

        private ContactsObserver( final Handler handler, final BlockedContactsManager parent )
        {
            super( handler );

            manager = new WeakReference<BlockedContactsManager>( parent );
        }

        @Override
        public final void onChange( final boolean selfChange )
        {
            super.onChange( selfChange );

            final BlockedContactsManager parent = manager.get();
            if ( parent != null )
            {
                // Every change reschedules the refresh, so a burst of changes leads to a single
                // reload.
                parent.cache.scheduleRefresh( parent.handler );
            }
        }
    }

    private static final class BlockedContactsCache
    {
        /**
         * A single scheduler thread means two refreshes never load at the same time.
         */
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        /**
         * Each set has its own lock, so reading IDs never waits on an address reload.
         */
        private ReadWriteLock idLock = new ReentrantReadWriteLock();
        private ReadWriteLock addressLock = new ReentrantReadWriteLock();
        private Set<Long> blockedIds;
        private Set<String> blockedAddresses;
        /**
         * Each ConditionVariable starts closed and is opened after its first load. Nothing closes
         * it again, so only reads before the first load wait.
         */
        private ConditionVariable idsLoaded = new ConditionVariable();
        private ConditionVariable addressesLoaded = new ConditionVariable();
        /**
         * The most recently scheduled refresh, kept so a newer change can cancel it.
         */
        private Future<?> refreshTask;

        public BlockedContactsCache()
        {
            // A null handler means this first load does not send the listener notification.
            scheduleRefresh( null );
        }

        private void scheduleRefresh( final UiHandler handler )
        {
            // Cancelling with interruption also stops a refresh that is already running. For
            // changes at 0, 200 and 400 ms, the first two tasks are cancelled before they run, and
            // only the third runs, at about 900 ms.
            if( refreshTask != null && !refreshTask.isDone() )
            {
                refreshTask.cancel( true );
            }

            //Delay the refresh by 500ms to allow multiple contact database updates to complete before actually refreshing.
            refreshTask = scheduler.schedule( new RefreshTask( handler ), 500, TimeUnit.MILLISECONDS );
        }

        public final Set<Long> getBlockedIdsCached()
        {
            // Waits until loadIds has opened the variable at least once; before the first load
            // this can take the 500 ms delay plus the load time.
            idsLoaded.block();
            try
            {
                idLock.readLock().lock();
                // Returns the current reference under the read lock, so a reader never sees a
                // half-finished assignment from loadIds.
                return blockedIds;
            }
            finally
            {
                idLock.readLock().unlock();
            }
        }

        public final Set<String> getBlockedAddressesCached()
        {
            addressesLoaded.block();
            try
            {
                addressLock.readLock().lock();
                return blockedAddresses;
            }
            finally
            {
                addressLock.readLock().unlock();
            }
        }

        private void loadAddresses()
        {
            final ContactsManager2 contacts = ContactsManager2.getInstance( JibeApplication.getInstance().getApplicationContext() );
            // The fetch happens before the lock is taken, so readers stay unblocked during the
            // slow contacts query and wait only for the assignment.
            final Set<String> freshBlockedAddresses = contacts.getBlockedAddresses();
            try
            {
                addressLock.writeLock().lock();
                // The unmodifiable wrapper stops callers from changing the cached set through the
                // getters.
                blockedAddresses = Collections.unmodifiableSet( freshBlockedAddresses );
            }
            finally
            {
                addressLock.writeLock().unlock();
                // Opened in the finally block after unlocking, so waiting readers are released
                // once a value has been assigned.
                addressesLoaded.open();
            }
        }

        private void loadIds()
        {
            final ContactsManager2 contacts = ContactsManager2.getInstance( JibeApplication.getInstance().getApplicationContext() );
            final Set<Long> freshBlockedIds = contacts.getBlockedIds();
            try
            {
                idLock.writeLock().lock();
                blockedIds = Collections.unmodifiableSet( freshBlockedIds );
            }
            finally
            {
                idLock.writeLock().unlock();
                idsLoaded.open();
            }
        }

        private final class RefreshTask implements Runnable
        {
            /**
             * A weak reference, so a pending refresh does not keep the handler reachable; the
             * first load has no handler at all.
             */
            WeakReference<UiHandler> handler;


            public RefreshTask( UiHandler handler )
            {
                this.handler = new WeakReference<UiHandler>( handler );
            }

            @Override
            public final void run()
            {
                // IDs load first. If this task was cancelled meanwhile, it stops before loading
                // addresses and sends no notification, leaving the newer scheduled task to reload
                // both sets.
                loadIds();
                if ( Thread.currentThread().isInterrupted() )
                {
                    // Cancelled: skip loading addresses
                    return;
                }
                loadAddresses();

                final UiHandler parent = handler.get();
                if ( parent != null )
                {
                    // Listeners hear of the change only after both sets are reloaded, and they are
                    // notified on the main thread.
                    parent.sendEmptyMessage( UiHandler.UI_MESSAGE_NOTIFY_LISTENERS );
                }
            }
        }
    }
}
