/*
 * Shows the watch screen by collecting `WatchViewModel.state` and redrawing every view on each new
 * `WatchUiState`. `onCreate` binds all views before starting the collector, so `render` never
 * reads an unset `lateinit` field. `render` then hands each part of the state to small pure
 * helpers that pick a color or a Portuguese label. `phoneReachable`, `hasPayload` and
 * `isMonitoring` decide which text, color and empty message appear.
 */
package net.lanvanex.radarzero.app.wear

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.lanvanex.radarzero.app.R

/**
 * Activity do companion Wear OS: renderiza o estado exposto pelo
 * [WatchViewModel].
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created with the application-backed factory and scoped to this activity through
     * `ViewModelProvider`.
     */
    private lateinit var model: WatchViewModel

    private lateinit var statusDot: View
    private lateinit var statusLabel: TextView
    private lateinit var speedValue: TextView
    private lateinit var distanceValue: TextView
    private lateinit var radarDetail: TextView
    private lateinit var emptyRadar: TextView
    private lateinit var errorLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusDot = findViewById(R.id.statusDot)
        statusLabel = findViewById(R.id.statusLabel)
        speedValue = findViewById(R.id.speedValue)
        distanceValue = findViewById(R.id.distanceValue)
        radarDetail = findViewById(R.id.radarDetail)
        emptyRadar = findViewById(R.id.emptyRadar)
        errorLabel = findViewById(R.id.errorLabel)

        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        model = ViewModelProvider(this, factory)[WatchViewModel::class.java]

        // The collector runs in `lifecycleScope`, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            model.state.collect { render(it) }
        }
    }

    /**
     * Each branch sets visibility both ways, so nothing from an earlier state is left showing.
     * `mutate()` gives the dot its own drawable before recoloring it, and the `as?` cast leaves a
     * background that is not a `GradientDrawable` uncolored.
     */
    private fun render(state: WatchUiState) {
        // Status + cor (verde monitorando / vermelho parado / cinza sem link).
        val color = statusColor(state)
        (statusDot.background.mutate() as? GradientDrawable)?.setColor(color)
        statusLabel.setTextColor(color)
        statusLabel.text = statusLabelText(state)

        // Velocidade atual ("--" quando ausente).
        speedValue.text = speedLabel(state)

        // Radar mais próximo — hero text OU estado vazio (nunca card vazio).
        val nearest = state.nearestDistanceMeters
        // For example, 350 shows "350 m", with the road and limit below it.
        if (nearest != null) {
            distanceValue.visibility = View.VISIBLE
            radarDetail.visibility = View.VISIBLE
            emptyRadar.visibility = View.GONE
            distanceValue.text = "$nearest m"
            radarDetail.text = radarDetailText(state)
        } else {
            distanceValue.visibility = View.GONE
            radarDetail.visibility = View.GONE
            emptyRadar.visibility = View.VISIBLE
            emptyRadar.text = emptyRadarLabel(state)
        }

        // Erro — só visível quando há mensagem.
        val err = state.lastError
        // An empty string is handled the same as null and hides the label.
        if (!err.isNullOrEmpty()) {
            errorLabel.visibility = View.VISIBLE
            errorLabel.text = err
        } else {
            errorLabel.visibility = View.GONE
        }
    }

    /**
     * Grey needs both no phone and no payload. A reachable phone with no payload and
     * `isMonitoring` false turns red, even though the label reads "Aguardando celular…".
     */
    private fun statusColor(state: WatchUiState): Int = when {
        !state.phoneReachable && !state.hasPayload -> 0xFF9CA3AF.toInt()   // grey
        state.isMonitoring -> 0xFF22C55E.toInt()                            // green
        else -> 0xFFF87171.toInt()                                          // red
    }

    private fun statusLabelText(state: WatchUiState): String = when {
        // Once any payload has arrived, reachability no longer affects the label.
        !state.hasPayload && !state.phoneReachable -> "Abra o RadarZero no celular"
        !state.hasPayload -> "Aguardando celular…"
        state.isMonitoring -> "Monitorando"
        else -> "Parado"
    }

    private fun speedLabel(state: WatchUiState): String {
        // A speed of 0 still shows "0 km/h"; only null gives "--".
        return state.speedKmh?.let { "$it km/h" } ?: "--"
    }

    private fun radarDetailText(state: WatchUiState): String {
        // With the road null and the limit 80, this returns "Rodovia · limite 80 km/h".
        val road = state.nearestRoad ?: "Rodovia"
        val limit = state.nearestSpeedLimit
        return if (limit != null) "$road · limite $limit km/h" else road
    }

    private fun emptyRadarLabel(state: WatchUiState): String = when {
        // Having no payload takes priority over `isMonitoring`.
        !state.hasPayload -> "Inicie o monitoramento no celular para ver alertas aqui."
        state.isMonitoring -> "Nenhum radar no raio atual."
        else -> "Monitoramento parado."
    }
}
