package net.lanvanex.radarzero.app.wear

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Receives "/radarzero/status" updates from the phone via two paths:
 *
 * - **DataItem** (`onDataChanged`): changed data items at [STATUS_PATH]; the
 *   stored items are also read once on start so the last pushed status shows
 *   immediately.
 * - **Message** (`onMessageReceived`): messages sent to [STATUS_PATH].
 *
 * The payload is a raw JSON status string.
 */
class WatchViewModel(application: Application) :
    AndroidViewModel(application),
    DataClient.OnDataChangedListener,
    MessageClient.OnMessageReceivedListener {

    private val _state = MutableStateFlow(WatchUiState())
    val state: StateFlow<WatchUiState> = _state.asStateFlow()

    private val dataClient: DataClient = Wearable.getDataClient(application)
    private val messageClient: MessageClient = Wearable.getMessageClient(application)
    private val nodeClient: NodeClient = Wearable.getNodeClient(application)

    // Distance seen on the previous in-range update while monitoring; a new buzz needs the
    // radar to come closer than this by more than the re-arm threshold.
    private var lastAlertDistance: Int? = null

    init {
        dataClient.addListener(this)
        messageClient.addListener(this)

        viewModelScope.launch {
            // Resolve reachability first, then pull the most recent stored
            // DataItem so the last pushed status renders immediately.
            refreshReachability()
            loadLatestPayload()
        }
    }

    override fun onCleared() {
        // Without removal, the Wearable clients keep calling this cleared view model.
        dataClient.removeListener(this)
        messageClient.removeListener(this)
        super.onCleared()
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        dataEvents.use { buffer ->
            for (event in buffer) {
                if (event.type != DataEvent.TYPE_CHANGED) continue
                if (event.dataItem.uri.path != STATUS_PATH) continue
                val json = DataMapItem.fromDataItem(event.dataItem).dataMap
                    .getString(KEY_PAYLOAD) ?: continue
                applyJson(json)
            }
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path != STATUS_PATH) return
        // Message bodies are decoded as UTF-8 text before JSON parsing.
        applyJson(String(messageEvent.data, Charsets.UTF_8))
    }

    private suspend fun loadLatestPayload() {
        try {
            // getDataItems returns a DataItemBuffer that must be released.
            val items = dataClient.getDataItems().await()
            items.use { buffer ->
                for (item in buffer) {
                    if (item.uri.path != STATUS_PATH) continue
                    val json = DataMapItem.fromDataItem(item).dataMap.getString(KEY_PAYLOAD)
                    // Only the first status item with a non-empty payload is applied; the buffer
                    // order decides which one.
                    if (!json.isNullOrEmpty()) {
                        applyJson(json)
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are ignored; the UI waits for the next update.
        }
    }

    private suspend fun refreshReachability() {
        val reachable = try {
            nodeClient.connectedNodes.await().isNotEmpty()
        } catch (e: Exception) {
            false
        }
        _state.value = _state.value.copy(phoneReachable = reachable)
    }

    private fun applyJson(raw: String) {
        try {
            val json = JSONObject(raw)
            // optJSONObject gives null when the key is missing or is not an object, so
            // radar-derived fields become null.
            val radar = json.optJSONObject("nearestRadar")
            val distance = radar?.optIntOrNull("distance_meters")

            val isMonitoring = json.optBoolean("isMonitoring", false)
            val lastSpeedKmh = json.optIntOrNull("lastSpeedKmh")
            // optString returns "" for a missing key. A literal "null" string is treated as absent
            // too.
            val roadName = radar?.optString("road")?.takeIf { it.isNotEmpty() && it != "null" }
            val speedLimitKmh = radar?.optIntOrNull("speed_limit")
            val lastError = json.optString("lastError")
                .takeIf { it.isNotEmpty() && it != "null" }

            // The state is built fresh from each payload, so a field missing from it clears the
            // value shown before.
            val newState = WatchUiState(
                nearestDistanceMeters = distance,
                nearestRoad = roadName,
                nearestSpeedLimit = speedLimitKmh,
                speedKmh = lastSpeedKmh,
                isMonitoring = isMonitoring,
                lastError = lastError,
                hasPayload = true,
                phoneReachable = true,
            )
            _state.value = newState
            maybeHaptic(distance, newState.isMonitoring)
        } catch (e: Exception) {
            // A payload that fails to parse changes only lastError. The previous readings, hasPayload
            // and phoneReachable are kept.
            _state.value = _state.value.copy(lastError = e.message)
        }
    }

    // Buzz when the nearest radar is within ALERT_RANGE_METERS while monitoring,
    // either on the first such update or when it is more than
    // REARM_HYSTERESIS_METERS closer than on the previous update.
    private fun maybeHaptic(distance: Int?, isMonitoring: Boolean) {
        // Clearing this means the next in-range update while monitoring always buzzes.
        if (distance == null || !isMonitoring) {
            lastAlertDistance = null
            return
        }

        val inRange = distance <= ALERT_RANGE_METERS
        // After an in-range update, a buzz needs the radar to be more than 40 m closer. For
        // example, 450 then 405 buzzes (405 < 410), but 450 then 420 does not.
        val farEnoughToRearm = lastAlertDistance?.let { distance < it - REARM_HYSTERESIS_METERS } ?: true
        if (inRange && farEnoughToRearm) vibrate()

        // This is updated on every in-range update, not only after a buzz, so steps of 40 m or
        // less inside the range never buzz. An update out of range re-arms, so entering it buzzes.
        lastAlertDistance = if (inRange) distance else null
    }

    private fun vibrate() {
        val context = getApplication<Application>()
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                .defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun JSONObject.optIntOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        val value = get(key)
        return when (value) {
            is Number -> value.toDouble().toInt()
            is String -> value.toDoubleOrNull()?.toInt()
            else -> null
        }
    }

    companion object {
        const val STATUS_PATH = "/radarzero/status"
        const val KEY_PAYLOAD = "payload"

        private const val ALERT_RANGE_METERS = 500
        private const val REARM_HYSTERESIS_METERS = 40
    }
}
