// Stand-in for Google Play Services' Wearable data layer and the paired phone, which do not exist under
// Robolectric. This shadow of Wearable (registered in robolectric.properties) hands out Mockito clients
// that keep what the data layer would: the connected phone node, the stored DataItems and the listeners.
// The phone side (connectPhone, putDataItem, deleteDataItem, sendMessage) stores and delivers to them.
package net.lanvanex.radarzero.app.wear

import android.content.Context
import com.google.android.gms.common.data.DataBuffer
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider

@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        private val items = linkedMapOf<String, DataItem>()
        private val dataListeners = mutableListOf<DataClient.OnDataChangedListener>()
        private val messageListeners = mutableListOf<MessageClient.OnMessageReceivedListener>()
        private var phone: Node? = null

        @Resetter @JvmStatic
        fun reset() {
            items.clear(); dataListeners.clear(); messageListeners.clear(); phone = null
        }

        @Implementation @JvmStatic
        fun getDataClient(context: Context): DataClient = mock(DataClient::class.java).also {
            val type = DataClient.OnDataChangedListener::class.java
            // addListener and removeListener answer null here, whereas the real DataClient and
            // MessageClient return a Task.
            doAnswer { i -> dataListeners.add(i.getArgument(0)); null }.`when`(it).addListener(any(type))
            doAnswer { i -> dataListeners.remove(i.getArgument(0)); null }.`when`(it).removeListener(any(type))
            doAnswer { Tasks.forResult(buffer(DataItemBuffer::class.java, items.values.toList())) }
                .`when`(it).dataItems
        }

        @Implementation @JvmStatic
        fun getMessageClient(context: Context): MessageClient = mock(MessageClient::class.java).also {
            val type = MessageClient.OnMessageReceivedListener::class.java
            doAnswer { i -> messageListeners.add(i.getArgument(0)); null }.`when`(it).addListener(any(type))
            doAnswer { i -> messageListeners.remove(i.getArgument(0)); null }.`when`(it).removeListener(any(type))
        }

        @Implementation @JvmStatic
        fun getNodeClient(context: Context): NodeClient = mock(NodeClient::class.java).also {
            doAnswer { Tasks.forResult(listOfNotNull(phone)) }.`when`(it).connectedNodes
        }

        fun connectPhone() {
            phone = mock(Node::class.java)
        }

        /** Stores a DataItem at [path] whose DataMap holds the string `payload`, and announces it. */
        fun putDataItem(path: String, payload: String) {
            val request = PutDataMapRequest.create(path)
                .apply { dataMap.putString("payload", payload) }.asPutDataRequest()
            val item = mock(DataItem::class.java)
            doReturn(request.uri).`when`(item).uri
            doReturn(request.data).`when`(item).data
            doReturn(item).`when`(item).freeze()
            items[path] = item
            // Every put is announced, even one that repeats the stored payload, unlike the real
            // data layer, which raises a change event only when the item's data changes.
            deliver(DataEvent.TYPE_CHANGED, item)
        }

        fun deleteDataItem(path: String) = deliver(DataEvent.TYPE_DELETED, items.remove(path)!!)

        fun sendMessage(path: String, text: String) {
            val event = mock(MessageEvent::class.java)
            doReturn(path).`when`(event).path
            doReturn(text.toByteArray(Charsets.UTF_8)).`when`(event).data
            messageListeners.toList().forEach { it.onMessageReceived(event) }
        }

        private fun deliver(type: Int, item: DataItem) {
            val event = mock(DataEvent::class.java)
            doReturn(type).`when`(event).type
            doReturn(item).`when`(event).dataItem
            dataListeners.toList().forEach { it.onDataChanged(buffer(DataEventBuffer::class.java, listOf(event))) }
        }

        /**
         * Only iterator() is answered: getCount() gives 0 and get() gives null on these mocks,
         * unlike a real DataBuffer, which reports its items through both.
         */
        private fun <B : DataBuffer<T>, T> buffer(type: Class<B>, list: List<T>): B =
            mock(type).also { doAnswer { list.iterator() }.`when`(it).iterator() }
    }
}

/** Has Robolectric run the @Resetter above between tests, as the providers it generates do for its shadows. */
class WearableShadowProvider : ShadowProvider {
    override fun reset(tracker: ClassTracker) = ShadowWearable.reset()
    override fun getProvidedPackageNames() = emptyArray<String>()
    override fun getShadows() = emptyList<Map.Entry<String, String>>()
}
