/*
 * Listens for drone Remote ID broadcasts over Bluetooth LE, Wi-Fi beacon scans and a Wi-Fi NAN
 * receiver while the activity is visible, and shows the results in four Compose tabs. Every
 * decoded message goes through record, which merges it with the previous observation for the same
 * radio and source, extends a position trail, writes throttled samples to local history on one
 * worker thread, queues them for a paired LAN client and raises an alert when a position enters
 * the saved zone. A one-second loop started in setContent advances the clock used for active or
 * expired state, asks for Wi-Fi scans when due and flushes the relay queue. Permissions are
 * requested before startReceiver runs, and onStop calls stopReceiver, so listening ends when the
 * activity stops.
 */
package es.selvolin.dron

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Merged state for one "radio/source" key. timestamp is the newest accepted message time and
     * positionTimestamp is the time of the last message that carried a position, or 0 when none
     * has. Both use the elapsedRealtime millisecond base. firstSeen carries over while messages
     * count as the same drone. trail holds at most 150 positions, with no two identical positions
     * in a row.
     */
    internal data class Observation(
        val id: String?,
        val position: Position?,
        val positionTimestamp: Long,
        val timestamp: Long,
        val radio: String,
        val firstSeen: Long,
        val trail: List<Position>
    )

    /**
     * True while at least one receiver is active. record drops every message while it is false,
     * and the Wi-Fi broadcast receiver also checks it.
     */
    internal var running by mutableStateOf(false)
    private var bleStatus by mutableStateOf("Detenido")
    private var wifiStatus by mutableStateOf("Detenido")
    private var zone by mutableStateOf<Zone?>(null)
    private var powerSaving by mutableStateOf(false)
    /**
     * Shows whether wifiResults is registered. stopReceiver unregisters only when it is set, and
     * the tick loop requests Wi-Fi scans only while it is set.
     */
    internal var receiverRegistered = false
    private var tab by mutableStateOf(0)
    private var latestAlert by mutableStateOf("")
    private var historyRows by mutableStateOf<List<HistorySample>>(emptyList())
    private var historyStatus by mutableStateOf("")
    private var nanStatus by mutableStateOf("Detenido")
    /**
     * Set only when the NAN feature, its permission and nan.available all hold, so stopReceiver
     * calls nan.stop only after nan.start was called.
     */
    private var nanRequested = false
    private var lanClient by mutableStateOf<LanClient?>(null)
    private var lanStatus by mutableStateOf("")
    internal var lanBusy by mutableStateOf(false)
    /**
     * elapsedRealtime, refreshed once a second by the loop in onCreate. The Active/Expired labels
     * and the map's track state are recomputed from it, so they can lag by up to one second.
     */
    internal var now by mutableStateOf(0L)
    /**
     * Current BLE scan callback. Results and failures from a callback that is no longer this exact
     * instance are ignored.
     */
    private var callback: ScanCallback? = null
    /**
     * elapsedRealtime in milliseconds when listening started. BLE and Wi-Fi results stamped
     * earlier are dropped, so cached results from before the start are never recorded.
     */
    private var startedAt = 0L
    internal var nextWifiScan = 0L
    private val locale: Locale = Locale.forLanguageTag("es-ES")
    /**
     * Last accepted beacon timestamp for each BSSID. The scan result list is delivered again after
     * every scan, so this stops the same beacon frame from being recorded twice.
     */
    internal val wifiTimestamps = mutableMapOf<String, Long>()
    /**
     * Per drone id, the positionTimestamp of the last sample written to history. It enforces at
     * least 5 s between writes for that id, whichever radio it came from.
     */
    internal val lastSaved = mutableMapOf<String, Long>()
    /**
     * Drone ids currently inside the zone. An id stays here until it moves past 1.1 times the
     * radius, so one entry gives one alert. The map is cleared whenever the zone changes.
     */
    internal val inside = mutableMapOf<String, Long>()
    internal val history by lazy { LocalHistory(applicationContext) }
    /**
     * A single thread runs every database call (add, recent, clear, close) off the main thread, in
     * the order they were submitted.
     */
    private val historyWorker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Samples waiting for relay, keyed by drone id so only the newest sample per drone is kept.
     * Insertion order is kept, which lets record evict the oldest id when the map holds 250 ids.
     */
    internal val pendingRelay = linkedMapOf<String, HistorySample>()
    private val settings by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }
    private val nan by lazy { NanReceiver(applicationContext) }
    internal val seen = mutableStateMapOf<String, Observation>()
    /**
     * Service-data UUID that the BLE scan filter matches and whose data is read from each scan
     * record.
     */
    private val service: ParcelUuid = ParcelUuid.fromString("0000fffa-0000-1000-8000-00805f9b34fb")
    /**
     * The getter looks up the system service on every access instead of caching it.
     */
    private val adapter: BluetoothAdapter? get() = getSystemService(BluetoothManager::class.java)?.adapter
    private val wifi: WifiManager? get() = applicationContext.getSystemService(WifiManager::class.java)
    /**
     * Whatever the user answers, startReceiver runs. It checks each permission itself and shows
     * the missing ones in the per-radio status lines.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startReceiver() }
    private val wifiResults = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Acts only when EXTRA_RESULTS_UPDATED is true. When it is false, the scan did not
            // produce new results, so there is nothing new to read.
            if (running && intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION &&
                intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) readWifiResults()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored strings, read as empty when absent, are parsed again in the same way as the
        // Save button parses them. zone stays null when parse returns null.
        zone = Zone.parse(
            settings.getString("lat", "").orEmpty(),
            settings.getString("lon", "").orEmpty(),
            settings.getString("radius", "").orEmpty()
        )
        powerSaving = settings.getBoolean("saving", false)
        setContent {
            // Runs for as long as the composition exists and ticks about once per second on the
            // main thread. The Wi-Fi request timing and relay flushing therefore share the thread
            // that owns seen and pendingRelay.
            LaunchedEffect(Unit) { MainActivityPollLoop(this@MainActivity).run() }
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF8AEAD0),
                    onPrimary = Color(0xFF102C26),
                    background = Color(0xFF090E15),
                    surface = Color(0xFF111B25),
                    surfaceContainerHighest = Color(0xFF17232E)
                )
            ) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(
                        Modifier.safeDrawingPadding().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("SELVOLIN DRON", style = MaterialTheme.typography.headlineLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Starting goes through the permission request. startReceiver is
                            // called directly only when nothing is missing.
                            Button({ if (running) stopReceiver() else requestPermissions() }) {
                                Text(if (running) "Detener escáner" else "Iniciar escáner")
                            }
                        }
                        SecondaryTabRow(selectedTabIndex = tab) {
                            listOf("Escáner", "Mapa", "Historial", "Ajustes").forEachIndexed { index, title ->
                                Tab(tab == index, {
                                    tab = index
                                    // Opening the Historial tab always reloads the saved rows on
                                    // the worker thread.
                                    if (index == 2) historyAction(false)
                                }, text = {
                                    Text(title, maxLines = 1)
                                })
                            }
                        }
                        // The banner stays until another alert replaces it or the zone is removed.
                        if (latestAlert.isNotEmpty()) Text(latestAlert, color = Color(0xFFFFCC75))
                        when (tab) {
                            0 -> Scanner()
                            // Only observations with at least one trail point are drawn. The flag
                            // is true while the last position is within the radio's timeout: a BLE
                            // position 20 s old gives true and one 30 s old gives false.
                            1 -> DronMap(
                                seen.values
                                    .filter { it.trail.isNotEmpty() }
                                    .map { MapTrack(it.trail, now - it.positionTimestamp <= timeout(it.radio)) },
                                zone,
                                Modifier.fillMaxSize()
                            )
                            2 -> HistoryPanel()
                            3 -> SettingsPanel()
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Scanner() {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Bluetooth LE · $bleStatus")
                    Text("Wi-Fi Beacon · $wifiStatus")
                    Text("Wi-Fi NAN · $nanStatus")
                    if (seen.isEmpty()) {
                        Text(
                            if (running) "Aún no se han recibido transmisiones compatibles."
                            else "La escucha se realiza con la aplicación en primer plano."
                        )
                    }
                    Text("Puede haber drones que no emitan un Remote ID compatible.")
                }
            }
            // Newest message first. Each row is keyed by its "radio/source" string, so a row keeps
            // its identity when the list is re-sorted.
            val visible = seen.entries.sortedByDescending { it.value.timestamp }
            items(visible, key = { it.key }) { entry ->
                val value = entry.value
                // Active depends on the last message of any kind. With the 90 s beacon timeout, a
                // Wi-Fi beacon heard 60 s ago is still active, while a BLE source silent for 30 s
                // is expired.
                val active = now - value.timestamp <= timeout(value.radio)
                val position = value.position?.let {
                    String.format(locale, "%.7f, %.7f", it.latitude, it.longitude)
                } ?: "Sin ubicación"
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(value.id ?: "Identificador no recibido", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        Text(if (active) "Activo" else "Caducado", color = if (active) Color(0xFF8AEAD0) else Color(0xFFB4BBC3))
                    }
                    Text("Posición: $position")
                    Text("Receptora: ${value.radio}")
                }
            }
        }
    }

    @Composable
    private fun HistoryPanel() {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button({ historyAction(false) }) { Text("Actualizar") }
                    Button({
                        // Clearing the history is irreversible, so it runs only from the dialog's
                        // positive button, through historyAction(true).
                        AlertDialog.Builder(this@MainActivity)
                            .setMessage("¿Eliminar todas las posiciones guardadas?")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Borrar") { _, _ -> historyAction(true) }
                            .show()
                    }) { Text("Borrar") }
                }
                // Shows load or save errors, or the confirmation after clearing.
                if (historyStatus.isNotEmpty()) Text(historyStatus)
                if (historyRows.isEmpty()) Text("Sin posiciones guardadas.")
            }
            // Rows come from history.recent(), in the order it returns them.
            items(historyRows) { sample ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(sample.id, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${sample.radio}\n" +
                            String.format(locale, "%.7f, %.7f", sample.position.latitude, sample.position.longitude)
                    )
                }
            }
        }
    }

    @Composable
    private fun SettingsPanel() {
        // The fields take their values from the current zone only on first composition. The radius
        // field starts at "500" when no zone is set.
        var lat by remember { mutableStateOf(zone?.latitude?.toString() ?: "") }
        var lon by remember { mutableStateOf(zone?.longitude?.toString() ?: "") }
        var metres by remember { mutableStateOf(zone?.radius?.toString() ?: "500") }
        var feedback by remember { mutableStateOf("") }
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Text("Ahorro energético", Modifier.weight(1f))
                // The setting is saved at once. requestWifiScan reads it on every request, but the
                // BLE scan mode is chosen only in startBluetooth, so that part needs a restart.
                Switch(powerSaving, {
                    powerSaving = it
                    settings.edit().putBoolean("saving", it).apply()
                    feedback = if (running) "Reinicia el escáner para aplicar el cambio." else "Ajuste guardado."
                })
            }
            Text("Zona de alerta", style = MaterialTheme.typography.titleMedium)
            Text("Usa coordenadas decimales y un radio entre 10 y 50.000 m.")
            OutlinedTextField(lat, { lat = it }, label = { Text("Latitud") }, singleLine = true)
            OutlinedTextField(lon, { lon = it }, label = { Text("Longitud") }, singleLine = true)
            OutlinedTextField(metres, { metres = it }, label = { Text("Radio en metros") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button({
                    // The raw field text is saved, not the parsed values, so onCreate parses
                    // exactly what was typed.
                    val value = Zone.parse(lat, lon, metres)
                    feedback = if (value == null) "Revisa las coordenadas y el radio." else {
                        zone = value
                        // Clearing inside makes drones that are already within the new zone raise
                        // an alert again.
                        inside.clear()
                        settings.edit().putString("lat", lat).putString("lon", lon).putString("radius", metres).apply()
                        "Zona guardada."
                    }
                }) { Text("Guardar") }
                // Removes the zone and its stored keys. The radius field text is left as it is for
                // the next zone.
                Button({
                    zone = null
                    inside.clear()
                    latestAlert = ""
                    settings.edit().remove("lat").remove("lon").remove("radius").apply()
                    lat = ""
                    lon = ""
                    feedback = "Zona desactivada."
                }) { Text("Quitar") }
            }
            if (feedback.isNotEmpty()) Text(feedback)
            LanPanel()
        }
    }

    @Composable
    private fun LanPanel() {
        // The host survives configuration changes through rememberSaveable. The code field uses
        // plain remember and is blanked after a successful open.
        val host = rememberSaveable { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        Text("Conexión Windows", style = MaterialTheme.typography.titleMedium)
        Text("En Windows activa el receptor LAN. Usa la misma red y su código de emparejamiento.")
        OutlinedTextField(host.value, { host.value = it }, label = { Text("IPv4 Windows local") }, singleLine = true)
        OutlinedTextField(code.value, { code.value = it }, label = { Text("Código de emparejamiento") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = {
                lanBusy = true
                lifecycleScope.launch {
                    try {
                        // Discovery blocks, so it runs on the IO dispatcher. A non-null result
                        // fills in the host field.
                        val found = withContext(Dispatchers.IO) { LanClient.discover().firstOrNull() }
                        if (found == null) {
                            lanStatus = "No se encontró el receptor Windows en la red local."
                        } else {
                            host.value = found
                            lanStatus = "Receptor Windows encontrado en $found."
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that the lifecycle scope ending is not
                        // reported as a discovery failure. The finally block still re-enables the
                        // buttons.
                        throw error
                    } catch (e: Exception) {
                        lanStatus = "No se pudo buscar el receptor Windows en la red local."
                    } finally {
                        lanBusy = false
                    }
                }
            }, enabled = !lanBusy) { Text("Buscar") }
            // Toggles pairing. Disconnecting drops the client and any queued samples. Connecting
            // opens a client, which is null for an invalid host or code, and confirms it before
            // use.
            Button({
                val client = lanClient
                if (client != null) {
                    lanClient = null
                    pendingRelay.clear()
                    lanStatus = "Envío LAN desactivado."
                } else {
                    val opened = LanClient.open(host.value, code.value)
                    if (opened == null) {
                        lanStatus = "Revisa la dirección IPv4 local y el código completo."
                    } else {
                        code.value = ""
                        lanBusy = true
                        lifecycleScope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // An exchange with an empty list is the pairing check. A failed
                                    // exchange throws, so lanClient is set only after the other
                                    // side answers, and queueing in record and relay starts only
                                    // then.
                                    MainActivityRelayExchange(opened, emptyList()).run()
                                }
                                lanClient = opened
                                lanStatus = "Emparejado con Windows. Enviando Bluetooth y ubicaciones Wi-Fi válidas."
                            } catch (error: CancellationException) {
                                throw error
                            } catch (e: Exception) {
                                // On any failure the unconfirmed client is discarded, so
                                // pendingRelay stays empty.
                                lanClient = null
                                lanStatus = "No se pudo establecer el cifrado con Windows."
                            } finally {
                                lanBusy = false
                            }
                        }
                    }
                }
            }, enabled = !lanBusy) { Text(if (lanClient == null) "Emparejar" else "Desconectar") }
        }
        // Enabled only when paired and no other LAN request is in flight.
        Button({ syncHistory() }, enabled = !lanBusy && lanClient != null) { Text("Intercambiar historial") }
        if (lanStatus.isNotEmpty()) Text(lanStatus)
    }

    /**
     * Sends this phone's recent history rows in one exchange and shows how many rows came back.
     * A failed exchange throws and counts as a failure.
     */
    private fun syncHistory() {
        val client = lanClient ?: return
        lanBusy = true
        lifecycleScope.launch {
            try {
                val count = withContext(Dispatchers.IO) { MainActivitySyncCount(this@MainActivity, client).run() }
                lanStatus = "Historial intercambiado · $count posiciones recibidas."
                // The list is reloaded only when the history tab is open. Otherwise it reloads
                // when the tab is selected.
                if (tab == 2) historyAction(false)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                lanStatus = "No se pudo intercambiar el historial."
            } finally {
                lanBusy = false
            }
        }
    }

    /**
     * Called every second from the tick loop. It keeps samples whose wall-clock time is at most 18
     * s old, takes the last 125 in insertion order and empties the queue before sending. If the
     * send fails, those samples are not retried; later sends carry only newer samples.
     */
    internal fun relay() {
        val client = lanClient ?: return
        val current = System.currentTimeMillis()
        val rows = pendingRelay.values.filter { current - it.time <= 18_000 }.takeLast(125)
        pendingRelay.clear()
        if (rows.isEmpty()) return
        lanBusy = true
        lifecycleScope.launch {
            try {
                // A failed exchange throws and takes the failure path.
                withContext(Dispatchers.IO) { MainActivityRelayExchange(client, rows).run() }
                lanStatus = "Enviando posiciones a Windows."
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                lanStatus = "Sin respuesta de Windows. El próximo envío se reintentará con posiciones recientes."
            } finally {
                lanBusy = false
            }
        }
    }

    /**
     * Runs on the history worker: it clears the history when asked, then reloads the recent rows
     * and publishes them on the UI thread. Only SQLiteException is caught, and it is shown as a
     * status message.
     */
    private fun historyAction(clear: Boolean) = historyWorker.execute {
        try {
            if (clear) history.clear()
            val rows = history.recent()
            runOnUiThread {
                historyRows = rows
                historyStatus = if (clear) "Historial eliminado." else ""
            }
        } catch (e: SQLiteException) {
            runOnUiThread { historyStatus = "No se puede abrir el historial local." }
        }
    }

    private fun metric(value: Double?, unit: String) =
        if (value == null) "—" else String.format(locale, "%.1f%s", value, unit)

    /**
     * True only when the permission is currently granted to this app.
     */
    private fun granted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds the permission list for the running API level. Nearby Wi-Fi devices are requested
     * only with the Wi-Fi Aware feature, and notifications only when a zone is set. If any
     * location permission is missing, both are requested together, and distinct removes
     * duplicates. For example, missing [FINE, BLUETOOTH_SCAN] becomes [FINE, BLUETOOTH_SCAN,
     * COARSE].
     */
    private fun requestPermissions() {
        val all = mutableListOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= 31) all += listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        if (Build.VERSION.SDK_INT >= 33) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE))
                all += Manifest.permission.NEARBY_WIFI_DEVICES
            if (zone != null) all += Manifest.permission.POST_NOTIFICATIONS
        }
        val missing = all.filterNot(::granted)
        if (missing.isEmpty()) startReceiver() else permissions.launch(
            if (missing.any {
                    it == Manifest.permission.ACCESS_COARSE_LOCATION ||
                        it == Manifest.permission.ACCESS_FINE_LOCATION
                })
                (missing + listOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )).distinct().toTypedArray()
            else missing.toTypedArray()
        )
    }

    private fun startReceiver() {
        // A permission result can arrive after the activity has stopped or while it is already
        // listening, so startReceiver returns early in both cases.
        if (running || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Each start begins with no observations and no beacon history. startedAt then filters out
        // anything stamped before this start.
        seen.clear()
        wifiTimestamps.clear()
        startedAt = SystemClock.elapsedRealtime()
        running = true
        startBluetooth()
        // The beacon path needs API 30 and fine location. Without them it only sets a status
        // explaining why.
        if (Build.VERSION.SDK_INT >= 30 && granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(
                wifiResults,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                Context.RECEIVER_NOT_EXPORTED
            ) else registerReceiver(wifiResults, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            receiverRegistered = true
            requestWifiScan()
        } else wifiStatus = if (Build.VERSION.SDK_INT < 30) "requiere Android 11" else "permiso de ubicación precisa pendiente"
        val hasNan = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)
        // On API 33+ NAN is gated by the nearby Wi-Fi permission, and on older versions by fine
        // location.
        val nanAllowed = if (Build.VERSION.SDK_INT >= 33) granted(Manifest.permission.NEARBY_WIFI_DEVICES) else granted(Manifest.permission.ACCESS_FINE_LOCATION)
        // Because && short-circuits, nan.available is read only when the feature exists and is
        // allowed, and only then is the lazy nan created.
        nanRequested = hasNan && nanAllowed && nan.available
        nanStatus = when {
            !hasNan -> "no compatible"
            !nanAllowed -> "permiso pendiente"
            !nanRequested -> "radio no disponible"
            else -> "iniciando"
        }
        // Status updates go straight to nanStatus. Frames go through record under the "Wi-Fi NAN"
        // radio name.
        if (nanRequested) nan.start(
            { status -> nanStatus = status },
            { source, frame, time -> record("Wi-Fi NAN", source, frame, time) }
        )
        // If no radio actually started, running is false again and the button goes back to
        // "Iniciar escáner".
        running = receiverRegistered || callback != null || nanRequested
    }

    private fun startBluetooth() {
        // On API 31+ BLE needs both Bluetooth permissions; on older versions it needs fine
        // location.
        val allowed = if (Build.VERSION.SDK_INT >= 31)
            granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT)
        else granted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!allowed) {
            bleStatus = "permisos pendientes"
            return
        }
        try {
            val bluetoothAdapter = adapter
            val scanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
            if (bluetoothAdapter == null || scanner == null) {
                bleStatus = "radio desactivada o no disponible"
                return
            }
            // When extended advertising is supported, legacy-only mode is turned off so that
            // extended advertisements on every supported PHY are reported as well.
            val extended = bluetoothAdapter.isLeExtendedAdvertisingSupported
            val listener = object : ScanCallback() {
                override fun onScanResult(type: Int, result: ScanResult) {
                    // Results without service data for this UUID, or whose data RemoteId cannot
                    // decode, are ignored.
                    val data = result.scanRecord?.getServiceData(service) ?: return
                    val message = RemoteId.decodeBluetooth(data) ?: return
                    val source = result.device.address
                    // Nanoseconds become milliseconds on the elapsedRealtime base, so they compare
                    // directly with startedAt: 12_345_678_901 ns becomes 12_345 ms.
                    val timestamp = result.timestampNanos / 1_000_000L
                    // Scan callbacks arrive off the main thread, so recording moves to the UI
                    // thread. The identity check drops results from a scan that was stopped or
                    // replaced in the meantime.
                    runOnUiThread {
                        if (callback === this && timestamp >= startedAt) record("BLE", source, message, timestamp)
                    }
                }

                // A failure clears the callback only if it is still current. running then depends
                // on whether Wi-Fi or NAN is still active.
                override fun onScanFailed(errorCode: Int) = runOnUiThread {
                    if (callback === this) {
                        callback = null
                        bleStatus = "escaneo rechazado por Android ($errorCode)"
                        running = receiverRegistered || nanRequested
                    }
                }
            }
            // Stored before startScan so that the very first results already pass the identity
            // check.
            callback = listener
            // Solo anuncios del servicio Remote ID cuyo primer byte de datos es 0x0D.
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceData(service, byteArrayOf(0x0D)).build()),
                ScanSettings.Builder().setScanMode(if (powerSaving) ScanSettings.SCAN_MODE_LOW_POWER else ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setLegacy(!extended).setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED).build(),
                listener
            )
            bleStatus = if (extended) "escuchando · BLE extendido declarado" else "escuchando · BLE clásico"
        } catch (e: SecurityException) {
            // If starting the scan throws, the callback is cleared so nothing treats this listener
            // as active.
            callback = null
            bleStatus = "sin permiso de escaneo"
        } catch (e: IllegalStateException) {
            callback = null
            bleStatus = "radio no disponible"
        }
    }

    internal fun requestWifiScan() {
        // The next scan is scheduled before trying, so a failed or throttled request is retried
        // only after 60 s in power saving mode or 32 s otherwise.
        nextWifiScan = SystemClock.elapsedRealtime() + if (powerSaving) 60_000L else 32_000L
        wifiStatus = try {
            when {
                wifi?.isWifiEnabled != true -> "radio desactivada o no disponible"
                // startScan returning false means the platform did not start the scan this time,
                // so only the status changes.
                wifi?.startScan() != true -> "escaneo aplazado por Android"
                else -> "escaneo solicitado"
            }
        } catch (e: SecurityException) {
            "comprueba el permiso y los servicios de ubicación"
        }
    }

    private fun readWifiResults() {
        // The same API level and permission check as the registration. Results are read only where
        // informationElements and location-gated scan results are available.
        if (Build.VERSION.SDK_INT < 30 || !granted(Manifest.permission.ACCESS_FINE_LOCATION)) return
        try {
            val results = wifi?.scanResults ?: return
            wifiStatus = "escuchando"
            for (result in results) {
                // The Wi-Fi timestamp is in microseconds since boot. Dividing by 1_000 puts it on
                // the same millisecond base as startedAt.
                val timestamp = result.timestamp / 1_000L
                val mac = result.BSSID ?: continue
                // Skips results from before this start, and results not newer than the last beacon
                // recorded for that BSSID. A repeated entry stamped 50_000 ms after 50_000 was
                // stored is skipped.
                if (timestamp < startedAt || timestamp <= (wifiTimestamps[mac] ?: 0L)) continue
                // Elementos de información específicos del fabricante (id 221).
                val message = (result.getInformationElements() ?: emptyList()).asSequence()
                    .filter { it.id == 221 }
                    .mapNotNull { element ->
                        val body = element.getBytes()
                        // Copies the element's remaining bytes into an array for the decoder. The
                        // first vendor element that decodes is used.
                        RemoteId.decodeBeaconVendor(ByteArray(body.remaining()).also(body::get))
                    }
                    .firstOrNull() ?: continue
                // Updated only after a successful decode, so beacons without a decodable element
                // are checked again on every scan.
                wifiTimestamps[mac] = timestamp
                record("Wi-Fi Beacon", mac, message, timestamp)
            }
        } catch (e: SecurityException) {
            wifiStatus = "sin permiso de escaneo"
        }
    }

    private fun record(radio: String, source: String, message: RemoteId, timestamp: Long) {
        // Observations are kept per radio and transmitter, so the same drone heard over BLE and
        // Wi-Fi gives two entries.
        val key = "$radio/$source"
        val previous = seen[key]
        // A message older than the stored one for this key is dropped, so out-of-order delivery
        // never rolls state back.
        if (!running || previous != null && timestamp < previous.timestamp) return
        // The previous state counts as the same drone unless both ids are known and differ. If
        // they differ, the id, position, trail and firstSeen start over.
        val sameDrone = previous?.takeIf { it.id == null || message.id == null || it.id == message.id }
        val id = message.id ?: sameDrone?.id
        val position = message.position ?: sameDrone?.position
        // A message without a position keeps the earlier position together with its original time,
        // so the age check below still works.
        val positionTimestamp = if (message.position != null) timestamp else sameDrone?.positionTimestamp ?: 0L
        // El rastro solo crece cuando la posición cambia.
        val trail = sameDrone?.trail.orEmpty().let { current ->
            val point = message.position
            when {
                point == null -> current
                current.lastOrNull()?.let { it.latitude == point.latitude && it.longitude == point.longitude } != true ->
                    (current + point).takeLast(150)
                else -> current
            }
        }
        seen[key] = Observation(
            id, position, positionTimestamp, timestamp, radio, sameDrone?.firstSeen ?: timestamp, trail
        )
        // Nothing is saved or checked against the zone without an id and a fresh position. A BLE
        // message with only an id, following a position from 30 s earlier, stops here because
        // 30_000 exceeds 25_000.
        if (id == null || position == null || timestamp - positionTimestamp > timeout(radio)) return
        // A sample is saved when this message carried a position, or when the id has just become
        // known for a position carried forward. Samples for one id must be at least 5 s apart:
        // after 100_000, one at 103_000 is skipped and one at 105_000 is saved.
        if ((message.position != null || previous?.id == null) &&
            (lastSaved[id] == null || positionTimestamp - lastSaved[id]!! >= 5_000L)) {
            lastSaved[id] = positionTimestamp
            // The elapsedRealtime position time is turned into wall-clock time by subtracting its
            // age from the current time. A position 3_000 ms old gets the current time minus 3 s.
            // The age is clamped at zero, so a sample's time is never in the future.
            val sample = HistorySample(
                id,
                radio,
                System.currentTimeMillis() - (SystemClock.elapsedRealtime() - positionTimestamp).coerceAtLeast(0),
                position
            )
            if (lanClient != null) {
                // Queued only while paired. When 250 ids are waiting and this id is new, the
                // oldest id is evicted. A repeated id overwrites its sample and keeps its place in
                // the order.
                if (pendingRelay.size >= 250 && !pendingRelay.containsKey(id)) pendingRelay.remove(pendingRelay.keys.first())
                pendingRelay[id] = sample
            }
            // The database write runs on the worker thread. A failure shows only a status message,
            // and the sample is not retried.
            historyWorker.execute {
                try {
                    history.add(sample)
                } catch (e: SQLiteException) {
                    runOnUiThread { historyStatus = "No se puede guardar el historial local." }
                }
            }
        }
        val selected = zone ?: return
        val distance = selected.distance(position)
        // Entry is at the radius and exit at 1.1 times the radius. With 500 m, a drone alerts at
        // 480 m, stays inside at 530 m and is removed at 551 m. put returns null only on first
        // entry, so each entry alerts once.
        if (distance <= selected.radius) {
            if (inside.put(id, timestamp) == null) alert(id, distance)
        } else if (distance > selected.radius * 1.1) inside.remove(id)
    }

    /**
     * Beacon data arrives only when a scan completes, which is at most every 32 or 60 s, so a
     * beacon stays active for 90 s. BLE and NAN use 25 s.
     */
    private fun timeout(radio: String) = if (radio == "Wi-Fi Beacon") 90_000L else 25_000L

    private fun alert(id: String, distance: Double) {
        // The banner is updated even when notifications are not allowed.
        latestAlert = "Dron en la zona · $id · ${distance.toInt()} m"
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again has no effect, so calling this on every alert is
        // harmless.
        manager.createNotificationChannel(NotificationChannel("zone", "Alertas de proximidad", NotificationManager.IMPORTANCE_HIGH))
        // The immutable PendingIntent reopens this activity when the notification is tapped.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The drone id's hash is used as the notification id, so a later alert for the same drone
        // replaces its earlier notification.
        manager.notify(
            id.hashCode(),
            Notification.Builder(this, "zone").setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle("SELVOLIN DRON").setContentText(latestAlert).setContentIntent(open)
                .setAutoCancel(true).build()
        )
    }

    private fun stopReceiver() {
        // The field is cleared before stopScan, so any results already posted to the UI thread
        // fail the identity check and are dropped.
        val current = callback
        callback = null
        current?.let {
            // Errors while stopping are ignored so that the Wi-Fi and NAN shutdown below always
            // runs.
            try { adapter?.bluetoothLeScanner?.stopScan(it) } catch (e: SecurityException) {
            } catch (e: IllegalStateException) {}
        }
        // Unregisters only after a real registration, so calling stopReceiver twice does not
        // unregister twice.
        if (receiverRegistered) {
            unregisterReceiver(wifiResults)
            receiverRegistered = false
        }
        running = false
        // nan.stop is called only when start was requested, which also avoids creating the lazy
        // nan just to stop it.
        if (nanRequested) nan.stop()
        nanRequested = false
        bleStatus = "Detenido"
        wifiStatus = "Detenido"
        nanStatus = "Detenido"
    }

    override fun onStop() {
        // Listening is tied to the foreground: stopping the activity stops every radio, and the
        // user starts again with the button.
        stopReceiver()
        super.onStop()
    }

    override fun onDestroy() {
        // close is queued behind any pending history writes on the same thread. shutdown then lets
        // queued tasks finish but accepts no new ones.
        historyWorker.execute { history.close() }
        historyWorker.shutdown()
        super.onDestroy()
    }
}
