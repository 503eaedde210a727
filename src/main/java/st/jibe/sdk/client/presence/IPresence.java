/*
 * Defines a Binder IPC contract for a presence service with thirteen operations: reading and
 * publishing presence data; sharing, blocking, revoking and ignoring presence by id; and getting,
 * putting and deleting presence content. Stub is the service side. A subclass implements the
 * operations, and onTransact unpacks each incoming Parcel by transaction code, calls the matching
 * method and writes the reply. Proxy is the client side. It writes the interface token and
 * arguments, calls transact synchronously, then reads back an exception marker and a nullable
 * result. asInterface chooses between the local object and a Proxy. For each operation, both sides
 * must read and write the same values in the same order.
 */
package st.jibe.sdk.client.presence;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IPresence extends IInterface {

    /**
     * {@code getPublishedData()} Retrieves actual published data.
     *
     * @return {@link PresenceData} containing actual published data or {@code null} on any
     * failure.
     * @throws RemoteException in any case of remote error.
     */
    PresenceData getPublishedData() throws RemoteException;

    /**
     * {@code publish(PresenceData presenceData)} Publishes {@link PresenceData} object to server.
     *
     * @param presenceData presence data.
     * @return {@link PresenceServiceResult} with request status and optionally content if it was
     * requested, otherwise {@code null}.
     */
    PresenceServiceResult publish(PresenceData presenceData) throws RemoteException;

    /**
     * {@code share(String categoryId, List<String> targets)} Shares presence to {@code targets}.
     * Permissions granted should be defined by {@code targets}
     *
     * @param categoryId Presence category id.
     * @param targets    Target ids.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult share(String categoryId, List<String> targets) throws RemoteException;

    /**
     * {@code shareMultiple(List<String> categoryIds, List<String> targets)} Shares presence to
     * {@code targets}.
     * Permissions granted should be defined by {@code targets}
     *
     * @param categoryIds Presence category ids.
     * @param targets     Target ids.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult shareMultiple(List<String> categoryIds, List<String> targets) throws RemoteException;

    /**
     * {@code block(String id)} Block sharing presence with sender specified by {@code id}.
     *
     * @param id Requested sender id.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult block(String id) throws RemoteException;

    /**
     * {@code blockMultiple(List<String> ids)} Block sharing presence with senders specified
     * by {@code ids}.
     *
     * @param ids Requested senders id.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult blockMultiple(List<String> ids) throws RemoteException;

    /**
     * {@code revoke(String targetId)} Revoke permission to share from sender specified by {@code targetId}.
     *
     * @param targetId Requested sender id.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult revoke(String targetId) throws RemoteException;

    /**
     * {@code revokeMultiple(List<String> targetIds)} Revoke permission to share from senders specified by {@code targetIds}.
     *
     * @param targetIds Requested senders id.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult revokeMultiple(List<String> targetIds) throws RemoteException;

    /**
     * {@code ignore(String sourceId)} Ignore incoming presence from sender specified by {@code sourceId}.
     *
     * @param sourceId Requested sender id.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult ignore(String sourceId) throws RemoteException;

    /**
     * {@code ignoreMultiple(List<String> sourceIds)} Ignore incoming presence from senders specified by {@code sourceIds}.
     *
     * @param sourceIds Requested senders id.
     * @return {@link PresenceServiceResult} with requested contents.
     */
    PresenceServiceResult ignoreMultiple(List<String> sourceIds) throws RemoteException;


    /**
     * {@code getContent(String targetId, String contentId)} Gets presence content (like
     * profile picture, status etc)  by identification {@code targetId} of {@code contentId}.
     *
     * @param targetId  Target id whose presence content is requested.
     * @param contentId Content id that identifies requested presence content.
     * @return {@link PresenceServiceContentResult} with requested presence content.
     */
    PresenceServiceContentResult getContent(String targetId, String contentId) throws RemoteException;

    /**
     * {@code putContent(PresenceContent presenceContent)} Put {@code presenceContent}
     * on presence server and returns it's identification code. Returned presence content
     * identification data is also stored in {@code presenceContent} object.
     *
     * @param presenceContent PresenceContent object to store on server.
     * @return PresenceServiceContentResult with operation status and resultant presence
     * content ({@code content.id})
     */
    PresenceServiceContentResult putContent(PresenceContent presenceContent) throws RemoteException;

    /**
     * {@code deleteContent(String contentId)}  Deletes presence content from server,
     * identified by {@code contentId}.
     *
     * @param contentId Identification code of presence content to delete.
     * @return PresenceServiceResult with operation status description.
     */
    PresenceServiceResult deleteContent(String contentId) throws RemoteException;

    /**
     * Each transaction code is fixed as FIRST_CALL_TRANSACTION plus an offset from 0 to 12, one
     * per operation. A subclass supplies the operations; this class handles only the marshalling.
     */
    abstract class Stub extends Binder implements IPresence {
        /**
         * Written first by every Proxy call and checked by enforceInterface on every Stub case;
         * asInterface also uses it to find a local implementation.
         */
        private static final String DESCRIPTOR = "st.jibe.sdk.client.presence.IPresence";
        /**
         * Both ends dispatch on these numbers. If a caller and the service disagree on one, the
         * call reaches a different method or falls through to super.onTransact.
         */
        static final int TRANSACTION_getPublishedData = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_publish = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_share = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_shareMultiple = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_block = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_blockMultiple = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_revoke = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_revokeMultiple = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_ignore = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_ignoreMultiple = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getContent = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_putContent = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_deleteContent = (IBinder.FIRST_CALL_TRANSACTION + 12);

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * the same process returns it directly.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder whose local interface is an IPresence comes
         * back as is, so calls run directly with no Parcel. Any other binder is wrapped in a new
         * Proxy.
         */
        public static IPresence asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // The instanceof test keeps a local object registered under this descriptor from being
            // cast unless it really implements IPresence.
            if (((iin != null)) && (iin instanceof IPresence))
            {
                return ((IPresence) iin);
            }

            return new IPresence.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub is itself the Binder, so it hands out itself for passing to other
            // processes.
            return this;
        }

        /**
         * Returns true for every code handled here. Each case must read the arguments in exactly
         * the order the matching Proxy method writes them.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers descriptor queries from the framework with the same token used for
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);

                    return true;
                }

                case TRANSACTION_getPublishedData:
                {
                    // enforceInterface throws SecurityException when the caller's leading token is
                    // not this descriptor, so a mismatched client cannot reach the implementation.
                    data.enforceInterface(DESCRIPTOR);

                    PresenceData _result = this.getPublishedData();
                    // The no-exception marker is written before the payload because the Proxy
                    // calls readException before it reads any result.
                    reply.writeNoException();

                    // Nullable-result convention shared by every case: an int 1 followed by the
                    // object's fields, or a lone 0 for null. The Proxy branches on that int.
                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_publish:
                {
                    data.enforceInterface(DESCRIPTOR);

                    PresenceData _presenceData;

                    // Reads the Proxy's presence flag first: 0 means the caller passed null, so no
                    // PresenceData fields follow.
                    if ((0 != data.readInt()))
                    {
                        _presenceData = PresenceData.CREATOR.createFromParcel(data);
                    } else
                    {
                        _presenceData = null;
                    }

                    // A null result from publish is sent back as the 0 marker, which the Proxy
                    // turns into a null return.
                    PresenceServiceResult _result = this.publish(_presenceData);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_share:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _categoryId;

                    // The category id is read before the target list, matching the order in
                    // Proxy.share.
                    _categoryId = data.readString();

                    java.util.List<String> _targets;
                    // createStringArrayList returns null when the Proxy wrote a null list, so the
                    // implementation may receive null rather than an empty list.
                    _targets = data.createStringArrayList();

                    PresenceServiceResult _result = this.share(_categoryId, _targets);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_shareMultiple:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<String> _categoryIds;

                    // Two lists arrive back to back, category ids first and then targets, the same
                    // order Proxy.shareMultiple writes them.
                    _categoryIds = data.createStringArrayList();

                    java.util.List<String> _targets;
                    _targets = data.createStringArrayList();

                    PresenceServiceResult _result = this.shareMultiple(_categoryIds, _targets);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_block:
                {
                    // Every case begins with the token check, so a mismatched caller fails here
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _targetId;

                    // A single string is the whole payload for block; a null string written by the
                    // Proxy is read back as null.
                    _targetId = data.readString();

                    PresenceServiceResult _result = this.block(_targetId);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_blockMultiple:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<String> _targetIds;

                    // The list of ids for blockMultiple is the only payload after the token.
                    _targetIds = data.createStringArrayList();

                    PresenceServiceResult _result = this.blockMultiple(_targetIds);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_revoke:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The local is named _sourceId while the interface parameter is targetId; only
                    // the position in the Parcel matters.
                    String _sourceId;

                    // One string read for revoke, matching the single writeString in Proxy.revoke.
                    _sourceId = data.readString();

                    PresenceServiceResult _result = this.revoke(_sourceId);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_revokeMultiple:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<String> _sourceIds;

                    // revokeMultiple reads one string list; an empty list and a null list stay
                    // distinct.
                    _sourceIds = data.createStringArrayList();

                    PresenceServiceResult _result = this.revokeMultiple(_sourceIds);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_ignore:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _sourceId;

                    // ignore carries one string, the same shape as block and revoke but under its
                    // own transaction code.
                    _sourceId = data.readString();

                    PresenceServiceResult _result = this.ignore(_sourceId);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_ignoreMultiple:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<String> _sourceIds;

                    // ignoreMultiple carries a single list, like blockMultiple and revokeMultiple,
                    // under its own code.
                    _sourceIds = data.createStringArrayList();

                    PresenceServiceResult _result = this.ignoreMultiple(_sourceIds);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_getContent:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _targetId;

                    // Target id is read first and content id second. Swapping these lines would
                    // silently swap the two ids.
                    _targetId = data.readString();

                    String _contentId;

                    _contentId = data.readString();

                    // getContent returns a PresenceServiceContentResult instead of a
                    // PresenceServiceResult, so the Proxy must use the matching CREATOR.
                    PresenceServiceContentResult _result = this.getContent(_targetId, _contentId);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_putContent:
                {
                    data.enforceInterface(DESCRIPTOR);

                    // putContent treats its argument as in-out: it is read here and written back
                    // after the call.
                    PresenceContent _presenceContent;

                    if ((0 != data.readInt()))
                    {
                        _presenceContent = PresenceContent.CREATOR.createFromParcel(data);
                    } else
                    {
                        _presenceContent = null;
                    }

                    PresenceServiceContentResult _result = this.putContent(_presenceContent);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    // After the result, the possibly modified content object is echoed back with
                    // its own 1/0 flag, so the Proxy can copy the service's changes into the
                    // caller's object. The Proxy reads the result first and this flag second.
                    if ((_presenceContent != null))
                    {
                        reply.writeInt(1);
                        _presenceContent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case TRANSACTION_deleteContent:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _contentId;

                    // deleteContent needs only the content id string.
                    _contentId = data.readString();

                    PresenceServiceResult _result = this.deleteContent(_contentId);
                    reply.writeNoException();

                    if ((_result != null))
                    {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                }
            }

            // Codes not listed, including system ones, go to Binder.onTransact, which returns
            // false for codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub for a binder in another process. It keeps no state beyond the remote
         * binder, and each call is one blocking round trip.
         */
        private static final class Proxy implements IPresence
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                // Returns the wrapped remote binder, so passing this proxy on in another Parcel
                // forwards the same service.
                return mRemote;
            }

            @Override
            public final PresenceData getPublishedData() throws RemoteException
            {
                // Parcels come from a shared pool. The finally block recycles both even when
                // transact or readException throws, and the result is read out before recycling.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceData _result;

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a synchronous call, so the thread blocks until the
                    // service's onTransact has written the reply.
                    mRemote.transact(Stub.TRANSACTION_getPublishedData, _data, _reply, 0);
                    // readException re-throws on this side an exception the service wrote into the
                    // reply; otherwise it consumes the no-exception marker.
                    _reply.readException();

                    // A 0 marker means the service returned null, and no PresenceData fields
                    // follow.
                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceData.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult publish(PresenceData presenceData) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The argument is framed with a 1/0 flag, mirroring how the Stub decides
                    // between createFromParcel and null.
                    if ((presenceData != null))
                    {
                        _data.writeInt(1);
                        // Flag 0 marks an argument, as opposed to the return-value flag the Stub
                        // uses when writing results.
                        presenceData.writeToParcel(_data, 0);
                    } else
                    {
                        _data.writeInt(0);
                    }
                    // Uses the publish code, offset 1 from FIRST_CALL_TRANSACTION.
                    mRemote.transact(Stub.TRANSACTION_publish, _data, _reply, 0);
                    _reply.readException();

                    // Reading the result marker only after readException keeps the reply's read
                    // position aligned with what the Stub wrote.
                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult share(String categoryId, List<String> targets) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The category id is written before the target list; the Stub reads them in
                    // this order.
                    _data.writeString(categoryId);
                    // writeStringList also accepts null, which the Stub then reads back as a null
                    // list.
                    _data.writeStringList(targets);
                    mRemote.transact(Stub.TRANSACTION_share, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult shareMultiple(List<String> categoryIds, List<String> targets) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The category list precedes the target list; swapping these two lines would
                    // swap the roles on the service side.
                    _data.writeStringList(categoryIds);
                    _data.writeStringList(targets);
                    mRemote.transact(Stub.TRANSACTION_shareMultiple, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult block(String targetId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A single id string is the whole payload for block.
                    _data.writeString(targetId);
                    mRemote.transact(Stub.TRANSACTION_block, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult blockMultiple(List<String> targetIds) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One list of ids for blockMultiple; no separate count is written beyond what
                    // writeStringList adds itself.
                    _data.writeStringList(targetIds);
                    mRemote.transact(Stub.TRANSACTION_blockMultiple, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult revoke(String targetId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // revoke writes one string, which the Stub reads into its _sourceId local.
                    _data.writeString(targetId);
                    mRemote.transact(Stub.TRANSACTION_revoke, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult revokeMultiple(List<String> targetIds) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // revokeMultiple sends one list under code offset 7.
                    _data.writeStringList(targetIds);
                    mRemote.transact(Stub.TRANSACTION_revokeMultiple, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult ignore(String sourceId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // ignore sends one string under code offset 8.
                    _data.writeString(sourceId);
                    mRemote.transact(Stub.TRANSACTION_ignore, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult ignoreMultiple(List<String> sourceIds) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // ignoreMultiple sends one list under code offset 9.
                    _data.writeStringList(sourceIds);
                    mRemote.transact(Stub.TRANSACTION_ignoreMultiple, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceContentResult getContent(String targetId, String contentId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceContentResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Target id goes first and content id second, matching the Stub's two
                    // readString calls.
                    _data.writeString(targetId);
                    _data.writeString(contentId);
                    mRemote.transact(Stub.TRANSACTION_getContent, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        // Uses PresenceServiceContentResult's CREATOR because this call's result
                        // type differs from the other operations.
                        _result = PresenceServiceContentResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceContentResult putContent(PresenceContent presenceContent) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceContentResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Frames the in-out content argument with a 1/0 flag, as publish does for its
                    // argument.
                    if ((presenceContent != null))
                    {
                        _data.writeInt(1);
                        presenceContent.writeToParcel(_data, 0);
                    } else
                    {
                        _data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_putContent, _data, _reply, 0);
                    _reply.readException();

                    // The first marker in the reply belongs to the operation result.
                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceContentResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }

                    // The second marker belongs to the echoed content object. When it is 1,
                    // readFromParcel overwrites the caller's object in place, so changes made by
                    // the service, such as an assigned id, become visible to the caller.
                    if ((0 != _reply.readInt()))
                    {
                        presenceContent.readFromParcel(_reply);
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final PresenceServiceResult deleteContent(String contentId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PresenceServiceResult _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // deleteContent sends only the content id and reads back a plain
                    // PresenceServiceResult.
                    _data.writeString(contentId);
                    mRemote.transact(Stub.TRANSACTION_deleteContent, _data, _reply, 0);
                    _reply.readException();

                    if ((0 != _reply.readInt()))
                    {
                        _result = PresenceServiceResult.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }
}
