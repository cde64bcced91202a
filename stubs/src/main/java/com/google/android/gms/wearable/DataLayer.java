/* Stand-in for the watch data layer (a host service not served by any registry): runs in-process. */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data layer of this device, held in memory. The app's clients reach it through
 * {@link Wearable}; the host (an example or a test) attaches the other device as a {@link Peer},
 * which records what is sent to it and sends messages to this device's app.
 */
public final class DataLayer {
    /** The id under which this device's messages reach a peer. */
    public static final String LOCAL_NODE_ID = "local";

    private static final List<Registration<?>> sListeners = new ArrayList<>();
    private static final Map<String, Peer> sPeers = new LinkedHashMap<>();
    private static final Map<String, DataItem> sItems = new LinkedHashMap<>();

    private DataLayer() {
    }

    private static final class Registration<L> {
        final GoogleApiClient client;
        final L listener;

        Registration(GoogleApiClient client, L listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    private static final class Event implements MessageEvent, DataEvent, DataItem {
        private final String mPath;
        private final byte[] mData;
        private final String mSource;
        private final int mType;

        Event(String path, byte[] data, String source, int type) {
            mPath = path;
            mData = data == null ? new byte[0] : data.clone();
            mSource = source;
            mType = type;
        }

        @Override public String getPath() { return mPath; }
        @Override public byte[] getData() { return mData.clone(); }
        @Override public String getSourceNodeId() { return mSource; }
        @Override public int getType() { return mType; }
        @Override public DataItem getDataItem() { return this; }
        @Override public DataEvent freeze() { return this; }
        @Override public Uri getUri() {
            return new Uri.Builder().scheme("wear").authority(mSource).path(mPath).build();
        }
    }

    /** The other device, attached by the host. */
    public static final class Peer implements Node {
        private final String mId;
        private final Context mContext;
        private final List<MessageEvent> mReceived = Collections.synchronizedList(new ArrayList<>());

        Peer(String id, Context context) {
            mId = id;
            mContext = context;
        }

        @Override
        public String getId() {
            return mId;
        }

        /** The messages this device's app has sent to the peer, oldest first. */
        public List<MessageEvent> getReceived() {
            synchronized (mReceived) {
                return new ArrayList<>(mReceived);
            }
        }

        /** The received messages' texts (their bytes in the default charset). */
        public List<String> getReceivedTexts() {
            List<String> texts = new ArrayList<>();
            for (MessageEvent event : getReceived()) {
                texts.add(new String(event.getData()));
            }
            return texts;
        }

        /**
         * Sends a message to this device on the main looper: to the message listeners of its
         * connected clients and to the app's {@link WearableListenerService}s.
         */
        public void sendMessage(String path, byte[] data) {
            final Event event = new Event(path, data, mId, 0);
            post(() -> {
                for (MessageApi.MessageListener listener : listeners(MessageApi.MessageListener.class)) {
                    listener.onMessageReceived(event);
                }
                Intent bind = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                        .setPackage(mContext.getPackageName());
                for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(bind, 0)) {
                    try {
                        // Each message gets a new service instance, built here through its
                        // no-argument constructor and torn down right after delivery; on a device,
                        // the system creates and binds the listener service itself.
                        WearableListenerService service = (WearableListenerService)
                                Class.forName(info.serviceInfo.name).getDeclaredConstructor()
                                        .newInstance();
                        service.deliver(mContext.getApplicationContext(), event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
    }

    /** Attaches the other device and tells the node listeners. */
    public static synchronized Peer attachPeer(Context context, String id) {
        final Peer peer = new Peer(id, context);
        sPeers.put(id, peer);
        post(() -> {
            for (NodeApi.NodeListener listener : listeners(NodeApi.NodeListener.class)) {
                listener.onPeerConnected(peer);
            }
        });
        return peer;
    }

    /** Detaches the other device and tells the node listeners. */
    public static synchronized void detachPeer(String id) {
        final Peer peer = sPeers.remove(id);
        if (peer != null) {
            post(() -> {
                for (NodeApi.NodeListener listener : listeners(NodeApi.NodeListener.class)) {
                    listener.onPeerDisconnected(peer);
                }
            });
        }
    }

    /** Forgets every peer, listener and data item, as a device starting afresh. */
    public static synchronized void reset() {
        sPeers.clear();
        sListeners.clear();
        sItems.clear();
    }

    /** The data item stored under a path, or null. */
    public static synchronized DataItem getDataItem(String path) {
        return sItems.get(path);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static synchronized <L> void add(GoogleApiClient client, L listener) {
        if (listener != null) {
            sListeners.add(new Registration<>(client, listener));
        }
    }

    private static synchronized void remove(GoogleApiClient client, Object listener) {
        for (int i = sListeners.size() - 1; i >= 0; i--) {
            Registration<?> registration = sListeners.get(i);
            if (registration.client == client && registration.listener == listener) {
                sListeners.remove(i);
                return;
            }
        }
    }

    /** The listeners of a kind whose client is connected. */
    private static synchronized <L> List<L> listeners(Class<L> kind) {
        List<L> found = new ArrayList<>();
        for (Registration<?> registration : sListeners) {
            if (kind.isInstance(registration.listener) && registration.client.isConnected()
                    && !found.contains(registration.listener)) {
                found.add(kind.cast(registration.listener));
            }
        }
        return found;
    }

    static final MessageApi MESSAGES = new MessageApi() {
        @Override
        public void addListener(GoogleApiClient client, MessageListener listener) {
            add(client, listener);
        }

        @Override
        public void removeListener(GoogleApiClient client, MessageListener listener) {
            remove(client, listener);
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(final GoogleApiClient client,
                final String nodeId, final String path, final byte[] data) {
            final byte[] copy = data == null ? null : Arrays.copyOf(data, data.length);
            return new PendingResult<>(() -> {
                Peer peer;
                synchronized (DataLayer.class) {
                    peer = sPeers.get(nodeId);
                }
                if (client.isConnected() && peer != null) {
                    // A send to an unknown node or from a disconnected client is dropped here and
                    // still gives an empty result; the real message API reports such a failure
                    // through the result's status instead.
                    peer.mReceived.add(new Event(path, copy, LOCAL_NODE_ID, 0));
                }
                return new SendMessageResult() { };
            });
        }
    };

    static final DataApi DATA = new DataApi() {
        @Override
        public void addListener(GoogleApiClient client, DataListener listener) {
            add(client, listener);
        }

        @Override
        public void removeListener(GoogleApiClient client, DataListener listener) {
            remove(client, listener);
        }

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client,
                                                         final PutDataRequest request) {
            return new PendingResult<>(() -> {
                final Event item = new Event(request.getPath(), request.getData(), LOCAL_NODE_ID,
                        DataEvent.TYPE_CHANGED);
                synchronized (DataLayer.class) {
                    // Every put notifies the data listeners, even when the bytes are the same as
                    // the stored item's; the real data layer signals a change only when the item's
                    // data actually changes.
                    sItems.put(request.getPath(), item);
                }
                DataEventBuffer buffer = new DataEventBuffer(Collections.singletonList(item));
                for (DataListener listener : listeners(DataListener.class)) {
                    listener.onDataChanged(buffer);
                }
                buffer.release();
                return new DataItemResult() { };
            });
        }
    };

    static final NodeApi NODES = new NodeApi() {
        @Override
        public void addListener(GoogleApiClient client, NodeListener listener) {
            add(client, listener);
        }

        @Override
        public void removeListener(GoogleApiClient client, NodeListener listener) {
            remove(client, listener);
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(
                final GoogleApiClient client) {
            return new PendingResult<>(() -> {
                final List<Node> nodes = new ArrayList<>();
                if (client.isConnected()) {
                    synchronized (DataLayer.class) {
                        nodes.addAll(sPeers.values());
                    }
                }
                return () -> nodes;
            });
        }
    };
}
