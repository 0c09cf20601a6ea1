/*
 * Runs a map screen that guides the user to and along a GPX track. A track can come from the file
 * picker, a view or share intent, the account screen or a route computed to a tapped point, and it
 * is restored from internal storage at start. Each accepted location fix goes through TrackNav,
 * and the resulting NavState drives the compass, the text panel, the map markers and the progress
 * shared with the group. A 250 ms main-thread tick turns the compass and the heading-up camera,
 * and every 20th tick refreshes the group alert box. GroupShare and OfflineMaps listeners, and
 * plain worker threads that post back with runOnUiThread, feed group alerts, offline-zone coverage
 * and download offers into the same views.
 */
package com.zalralio.track

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

class MainActivity : Activity() {

    /**
     * Opened lazily because property initialisers run while the activity is being constructed,
     * before it has a base context. Every persisted setting in this class goes through these
     * preferences, using the P_* keys of the companion object.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    /**
     * Bound to the main looper, so the tick runnable runs on the UI thread, in the same thread as
     * the location listener and the view callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var mapView: MapView
    private lateinit var compass: CompassView
    private lateinit var tLabel: TextView
    private lateinit var tBig: TextView
    private lateinit var tLine1: TextView
    private lateinit var tLine2: TextView
    private lateinit var tGps: TextView
    private lateinit var modeBtn: TextView
    private lateinit var followBtn: TextView
    private lateinit var orientBtn: OrientationButton
    private lateinit var banner: TextView
    private lateinit var panel: LinearLayout
    private lateinit var topBox: LinearLayout
    private lateinit var bar: LinearLayout
    private lateinit var info: LinearLayout
    private lateinit var root: FrameLayout

    /**
     * Both stay null until onMapReady and the first style load. Every method that draws or moves
     * the camera returns early while they are null.
     */
    private var map: MapLibreMap? = null
    private var style: Style? = null

    /**
     * Converts a size through Ui.dp. The result is used as a pixel size in layout params and
     * padding.
     */
    private fun dp(v: Float) = Ui.dp(this, v)

    /**
     * Read again on every access from the current configuration. This lets arrange() and
     * applyMapPadding() pick up a rotation without any cached flag.
     */
    private val land
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private lateinit var heading: HeadingSensor

    /**
     * The track exactly as parsed, in file direction. Bounds for fitTrack and the coverage checks
     * always come from this copy.
     */
    private var rawTrack: Track? = null
    /**
     * Built by rebuildNav from rawTrack, reversed when the reversed flag is on. It is null
     * whenever there is no track.
     */
    private var nav: TrackNav? = null
    private var trackName: String? = null
    private var reversed = false
    private var headingUp = false
    private var follow = true
    /**
     * Makes sure the "end of track" toast fires once per track and direction. setTrack and the
     * reverse menu item clear it.
     */
    private var finishedShown = false

    /**
     * Latest accepted location. onLocation keeps a fresh GPS fix against network points for 10 s.
     */
    private var fix: Location? = null
    /**
     * Time the fix was accepted, or 0 for a last-known position. A value of 0 makes updatePanel
     * treat the fix as stale at once and lets the next network point replace it.
     */
    private var fixAt = 0L
    // Rumbo del GPS (en marcha) y cuándo se midió.
    private var gpsCourse = 0.0
    private var gpsCourseAt = 0L
    /**
     * Non-null only while location updates are registered. startLocation uses it to avoid
     * registering the listener twice.
     */
    private var lm: LocationManager? = null
    /**
     * Last result of nav.update. It is cleared whenever nav is rebuilt, so a target from the old
     * track or direction is never drawn.
     */
    private var state: NavState? = null
    private var mode = NavMode.REJOIN
    /**
     * Progress is shared with the group only after the user has been on the track at least once
     * since the last rebuild.
     */
    private var everOnTrack = false
    /**
     * Bearing last sent to the camera. onTick compares the current heading against it, and
     * moveCamera falls back to it when no heading is known.
     */
    private var lastCamBearing = 0.0

    /**
     * True while the rationale dialog or the system permission request is open. It stops
     * ensureLocation from stacking a second dialog each time onStart runs.
     */
    private var permsAsking = false
    /**
     * True between onResume and onPause. showSpaceAlert opens its dialog only then.
     */
    private var resumed = false

    // Mando Bluetooth: teclas cuya acción larga ya se disparó, y último repetido por tecla.
    private val firedLong = HashSet<Int>()
    /**
     * Event time of the last short action performed per key code. Held keys use it to throttle
     * repeats to one every 350 ms.
     */
    private val lastRepeat = HashMap<Int, Long>()

    // Firma de la última comprobación de cobertura, para no repetirla.
    private var coverageKey = ""
    /**
     * IDs of the offline zones that were complete at the last change notice. Comparing against
     * this set tells whether a zone was newly completed or only removed.
     */
    private var lastCompleteIds: Set<Long> = emptySet()

    /**
     * Kept in a field so the very same instance is passed to addListener in onCreate and to
     * removeListener in onDestroy.
     */
    private val zonesListener: () -> Unit = { onZonesChanged() }
    /**
     * Set when the map failed to load and the plain background style was put in its place.
     * loadStyle clears it, and the banner offers a retry while it is set.
     */
    private var styleFailed = false
    /**
     * Target zoom of the zoom steps still in flight, cleared when the camera goes idle. Presses
     * made during an animation add to the target instead of to the half-way zoom. For example, at
     * 12.4 on the way to 13, a second press aims for 14, not 13.4.
     */
    private var zoomGoal: Double? = null
    // Metros del track sin mapa descargado.
    private var uncoveredM = 0.0
    /**
     * A pending request to offer a map download. It is kept while OfflineMaps has not loaded its
     * zones yet.
     */
    private var coverageAsk = false

    /**
     * Reposts itself after every run, so a single post in onStart keeps it going every 250 ms
     * until onStop removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            onTick()
            // El aviso de grupo se refresca cada 20 ticks (5 s).
            if (++groupTicks % 20 == 0) updateGroupBox()
            // The delay is counted from the end of each run, so slow ticks drift a little later
            // instead of piling up.
            handler.postDelayed(this, 250L)
        }
    }
    /**
     * Counts ticks for the group refresh. It is incremented before the modulo, so the box
     * refreshes on ticks 20, 40 and so on.
     */
    private var groupTicks = 0

    // ───────────────────────────── ciclo de vida ─────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La pantalla no se apaga mientras se navega.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Any value other than "follow", including a missing one, starts in REJOIN mode.
        mode = when (prefs.getString(P_MODE, "rejoin")) {
            "follow" -> NavMode.FOLLOW
            else -> NavMode.REJOIN
        }
        reversed = prefs.getBoolean(P_REV, false)
        headingUp = prefs.getBoolean(P_HEADUP, false)
        heading = HeadingSensor(this)

        // The views must exist before restoreTrack, handleIntent and updatePanel run, because all
        // three write into them. The map callback arrives later and draws whatever track is set by
        // then.
        buildUi(savedInstanceState)
        mapView.getMapAsync(::onMapReady)
        // Registered here and removed only in onDestroy, so zone changes keep updating the banner
        // and the coverage while the activity is stopped.
        OfflineMaps.addListener(zonesListener)
        restoreTrack()
        // Skipped on recreation so a view or share intent is not imported a second time. The
        // banner, coverage and map are refreshed from the restored track instead.
        if (savedInstanceState == null) handleIntent(intent)
        updatePanel()
        // Con cuenta, se sincronizan las rutas al arrancar.
        if (savedInstanceState == null && Account.signedIn && !prefs.getBoolean(P_OFFLINE, false)) {
            // The callback's first argument is the number of added routes. The toast is skipped if
            // the activity is already finishing when the sync answers.
            Routes.sync(this) { added, _, _ ->
                if (added > 0 && !isFinishing) {
                    toast(tr("%s %s de tu cuenta: ☰ → Mis rutas", added, tr(if (added == 1) "ruta nueva" else "rutas nuevas")))
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls see it, and so the action reset done
        // by handleIntent applies to it.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
        // Location, compass, tick and group listener start here and are stopped in onStop. The map
        // and the screen are not updated in the background.
        ensureLocation()
        heading.start()
        handler.post(tick)
        GroupShare.listeners.add(groupListener)
        // Called once right away to catch up on group changes that arrived while the listener was
        // not registered.
        onGroupChanged()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        resumed = true
        // Runs after resumed is set, because showSpaceAlert does nothing while the flag is false.
        showSpaceAlert()
    }

    override fun onPause() {
        // Cleared before the map pauses, so no space dialog opens while the activity is leaving
        // the foreground.
        resumed = false
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Stops the periodic tick first, then detaches the group listener, the heading sensor and
        // location, mirroring onStart.
        handler.removeCallbacks(tick)
        GroupShare.listeners.remove(groupListener)
        heading.stop()
        stopLocation()
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        OfflineMaps.removeListener(zonesListener)
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The views are kept and only re-laid out for the new orientation. No state is lost in
        // this path.
        arrange()
    }

    // ───────────────────────────────── UI ─────────────────────────────────

    private fun buildUi(savedInstanceState: Bundle?) {
        root = FrameLayout(this).apply { setBackgroundColor(0xFF15171A.toInt()) }
        Ui.fitSystemBars(root, true)

        // The MapView gets the saved bundle here, and the activity forwards each lifecycle call to
        // it in the overrides above.
        mapView = MapView(this).apply { onCreate(savedInstanceState) }
        root.addView(mapView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        compass = CompassView(this)
        tLabel = Ui.text(this, 12f, 0xFFF2A000.toInt(), true)
        // El número grande encoge si no cabe.
        tBig = Ui.text(this, 40f).apply {
            typeface = Ui.NUM_FONT
            // Text shrinks from 64 sp down to 14 sp in 1 sp steps. Auto-sizing needs a bounded
            // height, which the fixed 52 dp layout height below gives it.
            setAutoSizeTextTypeUniformWithConfiguration(14, 64, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        tLine1 = Ui.text(this, 15f, 0xFFECE9E3.toInt(), true)
        tLine2 = Ui.text(this, 13f, 0xFFA2A8B0.toInt())
        tGps = Ui.text(this, 12f, 0xFFA2A8B0.toInt()).apply {
            // Tocar la línea del GPS vuelve a pedir el permiso de ubicación.
            setOnClickListener { onGpsTapped() }
        }

        info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(tLabel)
            // The fixed height lets the auto-size above fit long distance strings into one line.
            addView(tBig, LinearLayout.LayoutParams(MATCH_PARENT, dp(52f)))
            addView(tLine1)
            addView(tLine2, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { topMargin = dp(3f) })
            addView(tGps, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { topMargin = dp(3f) })
        }

        panel = LinearLayout(this).apply {
            setBackgroundColor(Ui.withAlpha(0xFF15171A.toInt(), 238))
            setPadding(dp(8f), dp(8f), dp(10f), dp(8f))
        }

        banner = TextView(this).apply {
            setTextColor(0xFF1A1200.toInt())
            setBackgroundColor(0xFFF2A000.toInt())
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(10f), dp(8f), dp(10f), dp(8f))
            visibility = View.GONE
        }

        // Banda de "yendo hacia": al tocarla se deja de guiar hacia el compañero.
        goBar = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xF2E65100.toInt())
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            visibility = View.GONE
            setOnClickListener { GroupShare.goTo = null; onGroupChanged() }
        }
        topBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(panel)
            addView(banner, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Top-to-bottom order of the status bands under the panel. In portrait,
            // applyMapPadding reads the height of this whole box, so every visible band pushes the
            // map content down.
            addView(buildGroupBox(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(goBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(buildPickBar(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        root.addView(topBox)

        orientBtn = OrientationButton(this).apply {
            headingUp = this@MainActivity.headingUp
            setOnClickListener { onOrientationTap() }
        }
        // Only gravity is set here. applyMapPadding sets its top and end margins so that it sits
        // just below the panel.
        root.addView(orientBtn, FrameLayout.LayoutParams(dp(54f), dp(54f), Gravity.TOP or Gravity.END))

        modeBtn = Ui.button(this, "") { toggleMode() }
        followBtn = Ui.button(this, "◎") { setFollow(!follow) }
            .apply { contentDescription = tr("Seguir mi posición en el mapa") }

        bar = LinearLayout(this).apply {
            setBackgroundColor(0xFF15171A.toInt())
            setPadding(dp(6f), dp(6f), dp(6f), dp(6f))
            // Widths are split by weight. With weights 1, 1.4, 0.8, 1.2, 0.8 and 0.7, the total is
            // 5.9, so the mode button gets 1.4/5.9, about 24 % of the bar.
            addBarButton(this, Ui.button(this@MainActivity, "GPX") { pickGpx() }, 1f)
            addBarButton(this, modeBtn, 1.4f)
            addBarButton(this, followBtn, 0.8f)
            addBarButton(this, Ui.button(this@MainActivity, tr("Mapas")) { openZones() }, 1.2f)
            // El color del botón de grupo indica si hay avisos abiertos.
            groupBtn = Ui.button(this@MainActivity, "👥") { openGroup() }
                .apply { contentDescription = tr("Seguridad en grupo"); setPadding(0, 0, 0, 0) }
            addBarButton(this, groupBtn, 0.8f)
            addBarButton(this, Ui.button(this@MainActivity, "☰") { showMenu() }
                .apply { contentDescription = tr("Menú") }, 0.7f)
        }
        root.addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, dp(58f), Gravity.BOTTOM))

        setContentView(root)
        arrange()
        refreshButtons()
    }

    private fun addBarButton(bar: LinearLayout, v: View, weight: Float) {
        val lp = LinearLayout.LayoutParams(0, MATCH_PARENT, weight).apply {
            marginStart = dp(3f); marginEnd = dp(3f)
        }
        bar.addView(v, lp)
    }

    // En horizontal el panel pasa a ser una barra lateral; en vertical, una franja arriba.
    private fun arrange() {
        // Compass and info are detached and added back with new params on every call. A view
        // cannot be added while it still has a parent, so clearing first is required.
        panel.removeAllViews()
        if (land) {
            panel.orientation = LinearLayout.VERTICAL
            // The side panel is 270 dp wide or a third of the screen, whichever is smaller. For
            // example, on a 2400 px wide screen at 3x density, 810 px against 800 px gives 800 px.
            // The compass then gets that width minus 30 dp as its height.
            val w = min(dp(270f), resources.displayMetrics.widthPixels / 3)
            panel.addView(compass, LinearLayout.LayoutParams(MATCH_PARENT, w - dp(30f)))
            panel.addView(info, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { topMargin = dp(6f) })
            // The bottom margin equals the 58 dp bottom bar height, so the side column ends above
            // the bar.
            topBox.layoutParams = FrameLayout.LayoutParams(w, MATCH_PARENT, Gravity.START)
                .apply { bottomMargin = dp(58f) }
            // Weight 1 lets the panel take whatever height the bands below it leave in the column.
            panel.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        } else {
            panel.orientation = LinearLayout.HORIZONTAL
            panel.addView(compass, LinearLayout.LayoutParams(dp(132f), dp(132f)))
            panel.addView(info, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                .apply { marginStart = dp(10f) })
            topBox.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
            panel.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        root.requestLayout()
        // Posted, so the padding is computed after the new layout pass, when topBox reports its
        // new width and height.
        topBox.post { applyMapPadding() }
    }

    private fun refreshButtons() {
        modeBtn.text = tr(if (mode == NavMode.FOLLOW) "➜ Seguir" else "↩ Volver")
        // The follow button's fill and text colour show whether the camera is following the
        // position.
        followBtn.background = Ui.rounded(if (follow) 0xFFF2A000.toInt() else 0xFF262A30.toInt(), 8f, this)
        followBtn.setTextColor(if (follow) 0xFF1A1200.toInt() else 0xFFECE9E3.toInt())
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    // ──────────────────────── seguridad en grupo ────────────────────────

    private lateinit var groupBox: LinearLayout
    private lateinit var groupTitle: TextView
    private lateinit var groupInfo: TextView
    private lateinit var groupBtns: LinearLayout
    private var groupShownKey = ""     // qué botones hay puestos ahora mismo
    private var groupShown: GroupAlerts.Alert? = null
    private lateinit var goBar: TextView      // banda de "yendo hacia tal"
    private lateinit var pickBar: TextView
    private lateinit var groupBtn: TextView

    private val groupListener: () -> Unit = { onGroupChanged() }

    /**
     * Hidden until updateGroupBox has an alert to show. It is clickable so that taps on its
     * background do not reach the map below.
     */
    private fun buildGroupBox(): View {
        groupBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            visibility = View.GONE
            isClickable = true
        }
        groupTitle = Ui.text(this, 19f, -1, true)
        groupBox.addView(groupTitle)
        groupInfo = Ui.text(this, 14.5f, -1).apply { setPadding(0, dp(3f), 0, 0) }
        groupBox.addView(groupInfo)
        groupBtns = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        groupBox.addView(groupBtns, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            .apply { topMargin = dp(8f) })
        return groupBox
    }

    /**
     * Also clears goTo when the member being guided to no longer reports a position. Then the box,
     * the member markers, the destination marker and the panel are all refreshed, so every view
     * follows the new goTo.
     */
    private fun onGroupChanged() {
        // Si el compañero al que se iba ya no tiene posición, se deja de guiar.
        GroupShare.goTo?.let { nick -> if (GroupShare.member(nick)?.lat == null) GroupShare.goTo = null }
        updateGroupBox()
        drawMembers()
        drawPosition()
        updatePanel()
    }

    private fun updateGroupBox() {
        // Returns when it is called before buildUi has created the box.
        if (!this::groupBox.isInitialized) return
        val all = GroupShare.alerts
        // Alerts the user has dismissed are stored packed in GroupPrefs. Both the pending list of
        // others' alerts and the user's own alert leave those alerts out.
        val dismissed = GroupAlerts.unpack(GroupPrefs.dismissed)
        val pending = GroupAlerts.pending(all, dismissed)
        val mine = GroupAlerts.mine(all, dismissed)
        // La alerta propia se muestra si es PARADO o si no hay avisos pendientes de otros.
        val showMine = mine != null &&
            (mine.kind == GroupAlerts.Kind.PARADO || pending.isEmpty())
        // The user's own alert wins when it is a stop (PARADO) alert, or when nothing from others
        // is pending. Otherwise the first pending alert is shown.
        val alert = if (showMine) mine else pending.firstOrNull()
        groupShown = alert
        updateGroupBtn(pending)
        val goTo = GroupShare.goTo
        // The go bar is updated before the early return below, so it follows goTo even when there
        // is no alert to show.
        goBar.text = if (goTo != null) tr("Yendo hacia %s · toca aquí para volver al track", goTo) else ""
        goBar.visibility = if (goTo != null) View.VISIBLE else View.GONE
        if (alert == null) {
            groupBox.visibility = View.GONE
            groupShownKey = ""
            return
        }
        groupBox.setBackgroundColor(
            when (GroupAlerts.tone(alert)) {
                GroupAlerts.Tone.RED -> 0xF2C62828.toInt()
                GroupAlerts.Tone.AMBER -> 0xF2E65100.toInt()
                GroupAlerts.Tone.GREEN -> 0xF22E7D32.toInt()
            }
        )
        val fix = fix
        groupTitle.text = if (showMine) tr("Seguridad en grupo") else GroupAlerts.title(alert)
        val lines = ArrayList(
            if (showMine) listOf(GroupAlerts.mineText(alert))
            else GroupAlerts.details(alert, fix?.latitude, fix?.longitude)
        )
        // Counts the pending alerts that are not on screen. With 3 pending and the first one
        // shown, this gives "+2". With the user's own alert shown, all 3 count.
        val others = pending.size - (if (showMine) 0 else 1)
        if (others > 0) lines.add(tr("+%d avisos más del grupo", others))
        groupInfo.text = lines.joinToString("\n")
        // Los botones solo se rehacen cuando cambia el aviso mostrado.
        val key = "${alert.id}:${alert.kind}:${alert.resolved}:$showMine:${GroupAlerts.canGuide(alert)}"
        // The key changes only when the shown alert, its kind, its resolution, its ownership or
        // its guiding option changes. The 5 s refresh then rewrites only the texts and keeps the
        // existing buttons.
        if (key != groupShownKey) {
            groupShownKey = key
            groupBtns.removeAllViews()
            when {
                showMine && alert.kind == GroupAlerts.Kind.PARADO -> {
                    groupButton(tr("Estoy bien")) { GroupShare.imOk() }
                    groupButton(tr("Pedir ayuda")) { confirmSos() }
                }
                showMine -> groupButton(tr("Entendido")) { GroupShare.ack(alert.id, alert.level) }
                else -> {
                    groupButton(tr("Enterado")) { GroupShare.ack(alert.id, alert.level) }
                    if (GroupAlerts.canGuide(alert)) {
                        groupButton(tr("Ir a por él")) { goToMember(alert.nick) }
                        groupButton(tr("Cómo llegar")) {
                            // Reads groupShown at tap time instead of the alert captured when the
                            // button was made. This way the latest reported position of the shown
                            // alert is used.
                            groupShown?.let { a ->
                                val lat = a.lat
                                val lon = a.lon
                                if (lat != null && lon != null) GroupInvite.openMaps(this, lat, lon)
                            }
                        }
                    }
                }
            }
        }
        groupBox.visibility = View.VISIBLE
    }

    // Gris: sin grupo o sin compartir; rojo: aviso abierto; verde: compartiendo.
    private fun updateGroupBtn(pending: List<GroupAlerts.Alert>) {
        if (!this::groupBtn.isInitialized) return
        // The checks apply in order. With no group code the button stays grey even if alerts
        // exist. An unresolved pending alert turns it red, and otherwise it is green while
        // sharing.
        groupBtn.background = Ui.rounded(
            when {
                GroupPrefs.code == null -> 0xFF262A30.toInt()
                pending.any { !it.resolved } -> 0xFFC62828.toInt()
                GroupPrefs.sharing -> 0xFF2E7D32.toInt()
                else -> 0xFF262A30.toInt()
            }, 8f, this
        )
    }

    private fun openGroup(join: String? = null) {
        val i = Intent(this, GroupActivity::class.java)
        // A join code from a group link is passed as an extra. The REQ_GROUP result then starts
        // guiding if a goTo was chosen there.
        join?.let { i.putExtra("join", it) }
        startActivityForResult(i, REQ_GROUP)
    }

    private fun groupButton(text: String, onClick: () -> Unit) {
        val b = Ui.button(this, text) { onClick() }
        b.setBackgroundColor(0x55000000)
        b.setTextColor(0xFFFFFFFF.toInt())
        b.textSize = 16f
        // Each group button takes an equal share of the row at a fixed 50 dp height.
        groupBtns.addView(b, LinearLayout.LayoutParams(0, dp(50f), 1f).apply { marginEnd = dp(8f) })
    }

    private fun goToMember(nick: String) {
        // Unknown nicknames are ignored.
        val m = GroupShare.member(nick) ?: return
        // goTo is set even when either position is missing. onGroupChanged then clears it at once
        // if the member has no latitude.
        GroupShare.goTo = nick
        // Encuadra a los dos: tu posición y la del compañero.
        val me = fix
        val lat = m.lat
        val lon = m.lon
        if (me != null && lat != null && lon != null) {
            setFollow(false)
            // from() takes north, east, south, west, so the larger latitude and longitude go
            // first. For example, me at 40.0,-3.0 and the member at 40.1,-3.2 give north 40.1,
            // east -3.0, south 40.0, west -3.2.
            val bounds = LatLngBounds.from(
                max(me.latitude, lat), max(me.longitude, lon),
                min(me.latitude, lat), min(me.longitude, lon)
            )
            map?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, dp(60f)), 800)
        }
        onGroupChanged()
    }

    // Posición del compañero hacia el que se guía, o null.
    private fun goTarget(): DoubleArray? {
        // Returns null when no one is being guided to, when the member is gone, or when the member
        // has no latitude or longitude.
        val goTo = GroupShare.goTo ?: return null
        val m = GroupShare.member(goTo) ?: return null
        val lat = m.lat
        val lon = m.lon
        return if (lat != null && lon != null) doubleArrayOf(lat, lon) else null
    }

    private fun drawMembers() {
        val s = style ?: return
        // Per nickname, the highest kind level among unresolved alerts from others is passed to
        // MapStyle together with the members. The user's own alerts and resolved alerts are left
        // out.
        val levels = HashMap<String, Int>()
        GroupShare.alerts
            .filter { !it.resolved && !it.mine }
            .forEach { levels[it.nick] = maxOf(levels[it.nick] ?: 0, it.kind.level) }
        MapStyle.setMembers(s, GroupShare.members, levels)
    }

    /**
     * GroupShare.sos reports an error string, or null on success, and the same toast shows either
     * the error or the confirmation.
     */
    private fun confirmSos() {
        dialog().setTitle(tr("¿Pedir ayuda a tu grupo?"))
            .setMessage(tr("Tu grupo verá 🆘 junto a tu nombre y tu posición. Si es una emergencia, llama al 112."))
            .setPositiveButton(tr("Pedir ayuda")) { _, _ ->
                GroupShare.sos { e -> toast(e ?: tr("Aviso enviado a tu grupo con tu posición")) }
            }
            .setNeutralButton(tr("Llamar al 112")) { _, _ ->
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    /**
     * Every dialog in this class is built here with the platform Material alert theme.
     */
    private fun dialog(): AlertDialog.Builder =
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)

    // ─────────────────────── ruta a un punto ───────────────────────

    private fun buildPickBar(): View {
        val v = TextView(this).apply {
            setTextColor(0xFF1A1200.toInt())
            setBackgroundColor(0xFFF2A000.toInt())
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            visibility = View.GONE
            // Tocar la franja cancela la elección (no mientras se calcula).
            setOnClickListener { if (!routing) stopPicking() }
        }
        pickBar = v
        return v
    }

    private fun startPicking() {
        // Refused while a route request is running, and when there is no fix yet, because the
        // route starts from the current position.
        if (routing) return
        if (fix == null) {
            toast(tr("Todavía no hay posición GPS: espera a tener señal y vuelve a probar"))
            return
        }
        pickingDest = true
        // Following is turned off so the user can pan to the destination without the camera
        // snapping back.
        setFollow(false)
        pickBar.text = tr("Toca en el mapa el punto al que quieres ir · toca aquí para cancelar")
        pickBar.visibility = View.VISIBLE
    }

    private fun stopPicking() {
        pickingDest = false
        // The bar stays visible while routing, since requestRoute reuses it as a progress line.
        if (!routing) pickBar.visibility = View.GONE
    }

    private fun askRouteTo(lat: Double, lon: Double) {
        val me = fix ?: run {
            toast(tr("Todavía no hay posición GPS: espera a tener señal y vuelve a probar"))
            return
        }
        val m = GroupAlerts.distanceM(me.latitude, me.longitude, lat, lon)
        // RouteTo.check returns a message when the straight-line distance is not accepted. That
        // message is shown and no dialog opens.
        RouteTo.check(m)?.let { toast(it); return }
        // The last chosen type and difficulty are preselected from preferences. RouteTo's of()
        // gets null when nothing has been saved yet.
        val kind = Ref.ObjectRef<RouteTo.Kind>().apply { element = RouteTo.Kind.of(prefs.getString(P_RT_KIND, null)) }
        val level = Ref.ObjectRef<RouteTo.Level>().apply { element = RouteTo.Level.of(prefs.getString(P_RT_LEVEL, null)) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(10f), dp(20f), 0)
        }
        col.addView(Ui.note(this, tr(
            "A %1\$s en línea recta · CAP %2\$s",
            Ui.dist(m), Ui.deg(GroupAlerts.bearingDeg(me.latitude, me.longitude, lat, lon)))))
        val about = Ui.note(this, "", 0xFFECE9E3.toInt(), size = 15f)
        val kindBtns = LinkedHashMap<RouteTo.Kind, TextView>()
        val levelBtns = LinkedHashMap<RouteTo.Level, TextView>()
        // Repaints both button groups and the description from the current kind and level. Each
        // button click repaints the same way (handleKindClick / handleLevelClick), and paint runs
        // once before the dialog shows.
        fun paint() = paintRoute(kindBtns, levelBtns, about, kind.element, level.element)
        col.addView(Ui.sectionTitle(this, tr("Tipo de ruta")))
        for (k in RouteTo.Kind.entries) {
            // The click handlers set the shared kind and level refs, which the positive button later
            // reads and persists.
            val onKind = RouteKindClick(kind, k, kindBtns, levelBtns, about, level, this)
            kindBtns[k] = Ui.button(this, k.label) {}.apply { setOnClickListener { onKind(it) } }
        }
        col.addView(rowOf(kindBtns.values.toList()))
        col.addView(Ui.sectionTitle(this, tr("Dificultad")))
        for (l in RouteTo.Level.entries) {
            val onLevel = RouteLevelClick(level, l, kindBtns, levelBtns, about, kind, this)
            levelBtns[l] = Ui.button(this, l.label) {}.apply { setOnClickListener { onLevel(it) } }
        }
        // Dificultades en filas de dos.
        for (row in levelBtns.values.chunked(2)) col.addView(rowOf(row))
        col.addView(about)
        if (rawTrack != null) {
            col.addView(Ui.note(this, tr("Sustituye al track que tienes cargado.")))
        }
        col.addView(Ui.note(this, tr(
            "La dificultad sale del tipo de vía de OpenStreetMap, no del estado real del terreno. " +
            "Tu posición y el punto se envían a roadbookmaker.com para calcular la ruta y no se guardan; " +
            "hace falta conexión."), size = 12.5f))
        paint()
        dialog().setTitle(tr("Ruta hasta este punto"))
            .setView(ScrollView(this).apply { addView(col) })
            .setPositiveButton(tr("Calcular la ruta")) { _, _ ->
                prefs.edit()
                    .putString(P_RT_KIND, kind.element.key)
                    .putString(P_RT_LEVEL, level.element.key)
                    .apply()
                // The type and difficulty are saved only when the user actually asks for the
                // route, not when the dialog is cancelled.
                requestRoute(lat, lon, kind.element, level.element)
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    private fun paintRoute(kinds: Map<RouteTo.Kind, TextView>, levels: Map<RouteTo.Level, TextView>, about: TextView, kind: RouteTo.Kind, level: RouteTo.Level) {
        kinds.forEach { (k, b) -> markRoute(b, k == kind) }
        levels.forEach { (l, b) -> markRoute(b, l == level) }
        about.text = RouteTo.describe(kind, level)
    }

    private fun markRoute(b: TextView, on: Boolean) {
        b.background = Ui.rounded(if (on) 0xFFF2A000.toInt() else 0xFF262A30.toInt(), 8f, this)
        b.setTextColor(if (on) 0xFF1A1200.toInt() else 0xFFECE9E3.toInt())
    }

    private fun rowOf(buttons: List<TextView>) = LinearLayout(this).apply {
        buttons.forEach {
            addView(it, LinearLayout.LayoutParams(0, dp(54f), 1f).apply {
                marginEnd = dp(8f); bottomMargin = dp(8f)
            })
        }
    }

    private fun requestRoute(toLat: Double, toLon: Double, kind: RouteTo.Kind, level: RouteTo.Level) {
        // Needs a current fix for the start point. The routing flag blocks a second request while
        // one is in flight.
        val me = fix ?: return
        if (routing) return
        routing = true
        pickBar.text = tr("Calculando la ruta…")
        pickBar.visibility = View.VISIBLE
        // The request carries start, destination, route type and difficulty keys.
        val body = JSONObject()
            .put("lat", me.latitude).put("lon", me.longitude)
            .put("to_lat", toLat).put("to_lon", toLon)
            .put("kind", kind.key).put("level", level.key)
        Api.async({ Api.json("POST", "/api/app/ruta", body) }) { res, err ->
            routing = false
            if (isFinishing || isDestroyed) return@async
            pickBar.visibility = View.GONE
            // La ruta se guarda como GPX y se importa como cualquier otro track.
            val gpx = File(cacheDir, ROUTE_FILE)
            // saved is false when the response has no "gpx" string or the file cannot be written.
            // Either case falls into the error dialog.
            val saved = if (res != null) {
                try {
                    gpx.writeText(res.getString("gpx"))
                    true
                } catch (e: Exception) {
                    false
                }
            } else false
            if (res == null || !saved) {
                dialog().setTitle(tr("No se pudo calcular la ruta"))
                    .setMessage(err?.message ?: tr("La respuesta del servidor no se pudo leer"))
                    .setPositiveButton(tr("Entendido"), null)
                    .show()
                return@async
            }
            // Una ruta nueva se sigue en su sentido y en modo Seguir.
            if (reversed) { reversed = false; prefs.edit().putBoolean(P_REV, false).apply() }
            if (mode != NavMode.FOLLOW) { mode = NavMode.FOLLOW; prefs.edit().putString(P_MODE, "follow").apply() }
            if (GroupShare.goTo != null) {
                GroupShare.goTo = null
                onGroupChanged()
            }
            refreshButtons()
            // Missing numeric fields default to 0 in the summary.
            val msg = RouteTo.summary(
                kind, level,
                res.optDouble("length_m", 0.0), res.optDouble("unpaved_m", 0.0),
                res.optInt("start_gap_m"), res.optInt("end_gap_m"))
            // The route name replaces the file name, and the summary is shown through the
            // then-callback instead of importGpx's usual name-and-length toast.
            importGpx(Uri.fromFile(gpx), RouteTo.name(kind, level)) {
                // Un resumen de varias líneas va en diálogo; uno corto, en toast.
                if ('\n' in msg) {
                    dialog().setTitle(tr("Ruta calculada"))
                        .setMessage(msg)
                        .setPositiveButton(tr("Entendido"), null)
                        .show()
                } else toast(msg)
            }
        }
    }

    // ──────────────────────────────── mapa ────────────────────────────────

    // Hay una petición de ruta en curso.
    private var routing = false

    // El próximo toque en el mapa elige el destino de la ruta.
    private var pickingDest = false

    /**
     * Sets up the map once: the built-in compass and tilt are turned off, zoom is capped, and the
     * listeners that tie camera moves to the follow, orientation and zoom state are attached.
     */
    private fun onMapReady(m: MapLibreMap) {
        map = m
        m.uiSettings.isCompassEnabled = false
        m.uiSettings.isTiltGesturesEnabled = false
        m.maxZoomPreference = MAX_ZOOM
        // Keeps the orientation button's needle in step with the map bearing during every camera
        // move.
        m.addOnCameraMoveListener { orientBtn.mapBearing = m.cameraPosition.bearing }
        // An idle camera means the zoom animation ended, so later zoom steps start again from the
        // real zoom.
        m.addOnCameraIdleListener { zoomGoal = null }
        // A tap is consumed only while a destination is being picked. Otherwise it returns false
        // and the map handles it as usual.
        m.addOnMapClickListener { p ->
            if (pickingDest) {
                stopPicking()
                askRouteTo(p.latitude, p.longitude)
                true
            } else false
        }
        // Pulsación larga: ruta hasta ese punto.
        m.addOnMapLongClickListener { p ->
            if (!routing) { stopPicking(); askRouteTo(p.latitude, p.longitude) }
            true
        }
        // Mover el mapa con el dedo deja de seguir la posición.
        m.addOnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE && follow) {
                setFollow(false, gesture = true)
            }
        }
        mapView.addOnDidFailLoadingMapListener {
            // The fallback is installed once per load attempt. loadStyle resets the flag before
            // trying the remote style again.
            if (!styleFailed) {
                styleFailed = true
                // Si el estilo no carga, se pone un fondo liso.
                m.setStyle(Style.Builder().fromJson(
                    """{"version":8,"name":"Sin mapa","sources":{},"layers":[{"id":"bg","type":"background","paint":{"background-color":"#e9e5dc"}}]}""")) { s -> onStyle(s) }
                updateBanner()
            }
        }
        // The first camera goes to the known fix at zoom 14, or else to a fixed default view at
        // zoom 5.
        val start = fix
        m.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                if (start != null)
                    CameraPosition.Builder().target(LatLng(start.latitude, start.longitude)).zoom(14.0).build()
                else
                    CameraPosition.Builder().target(LatLng(40.2, -3.7)).zoom(5.0).build()
            )
        )
        // Padding is applied here too, because arrange()'s posted call may have run before the map
        // existed.
        loadStyle()
        applyMapPadding()
    }

    // El relleno del mapa deja fuera el panel y la barra inferior.
    private fun applyMapPadding() {
        // In landscape the side column covers the left edge, and in portrait the top box covers
        // the top. The bottom bar always covers the bottom.
        val left = if (land) topBox.width else 0
        val top = if (land) 0 else topBox.height
        val bottom = bar.height
        // El botón de orientación queda justo debajo del panel.
        val p = orientBtn.layoutParams as FrameLayout.LayoutParams
        val wantTop = dp(10f) + top
        // Params are reassigned only when a margin changed, since setting layoutParams asks for a
        // new layout.
        if (p.topMargin != wantTop || p.marginEnd != dp(10f)) {
            p.topMargin = wantTop
            p.marginEnd = dp(10f)
            orientBtn.layoutParams = p
        }
        // Without a map only the button is placed. Map padding, attribution and logo wait for
        // onMapReady.
        val m = map ?: return
        // Con rumbo arriba y siguiendo, la posición se baja para ver más por delante.
        val below = root.height - top - bottom
        // With heading up and following, 40 % of the free height is added to the top padding so
        // the position sits lower on screen. For example, a root of 2000 px with a 600 px top and
        // a 170 px bar leaves 1230 px, which gives a 492 px shift.
        val shift = if (headingUp && follow && below > 0) (below * 0.4).toInt() else 0
        m.setPadding(left, top + shift, 0, bottom)
        // The attribution and the logo are moved clear of the side column and the bottom bar.
        m.uiSettings.setAttributionMargins(dp(4f) + left, 0, 0, dp(4f) + bottom)
        m.uiSettings.setLogoMargins(left + dp(4f), 0, 0, bottom + dp(4f))
    }

    private fun loadStyle() {
        val m = map ?: return
        // Cleared before loading, so a new failure installs the fallback again and the banner
        // reflects the new attempt.
        styleFailed = false
        m.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { s -> onStyle(s) }
        updateBanner()
    }

    private fun onStyle(s: Style) {
        // A style set with setStyle starts without the sources and layers added to the previous
        // one. All custom layers, the track, the members and the position are therefore drawn
        // again.
        style = s
        MapStyle.install(this, s)
        MapStyle.setTrack(s, nav?.track)
        drawMembers()
        drawPosition()
        // The track is framed only when there is no fix and the camera is not following. Otherwise
        // the camera keeps its current view.
        if (rawTrack != null) { if (fix == null && !follow) fitTrack() }
    }

    /**
     * Draws the position with its heading. The destination marker goes to the member being guided
     * to, or else to the track target unless the track is finished. Without a fix there is no
     * destination.
     */
    private fun drawPosition() {
        val s = style ?: return
        val me = fix
        val st = state
        MapStyle.setPosition(
            s,
            me?.latitude, me?.longitude,
            currentHeading(),
            // Destino: el compañero hacia el que se va o, si no, el objetivo en el track.
            if (me != null) goTarget()
                ?: st?.takeUnless { it.finished }?.let { doubleArrayOf(it.targetLat, it.targetLon) }
            else null
        )
    }

    private fun fitTrack() {
        val m = map ?: return
        val t = rawTrack ?: return
        // The bounds come from the largest and smallest latitude and longitude of the raw track
        // points.
        val bounds = LatLngBounds.from(t.lat.max(), t.lon.max(), t.lat.min(), t.lon.min())
        m.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, dp(40f)), 800)
    }

    private fun setFollow(on: Boolean, gesture: Boolean = false) {
        // Also repaints the follow button, and recomputes the padding unless a gesture is in
        // progress, because the heading-up shift depends on following.
        follow = on
        refreshButtons()
        if (!gesture) applyMapPadding()
        if (on) {
            val f = fix
            // Turning following on animates the zoom, so a far zoomed-out view jumps to zoom 15.
            if (f == null) toast(tr("Esperando al GPS…")) else moveCamera(f, true)
        }
    }

    // Con norte arriba y el mapa girado, el primer toque lo endereza; si no, cambia la orientación.
    private fun onOrientationTap() {
        // A missing map counts as bearing 0.
        val cur = map?.cameraPosition?.bearing ?: 0.0
        // A map within 1° of north counts as straight. Then the tap switches the mode. A rotated
        // map in north-up mode is only turned back to north.
        if (headingUp || map == null || abs(TrackMath.angleDiff(cur, 0.0)) <= 1.0) {
            setHeadingUp(!headingUp)
        } else {
            map?.easeCamera(CameraUpdateFactory.bearingTo(0.0), 400)
        }
    }

    private fun setHeadingUp(on: Boolean) {
        headingUp = on
        prefs.edit().putBoolean(P_HEADUP, on).apply()
        orientBtn.headingUp = on
        // Heading-up turns following on when a fix exists, because a rotating map only makes sense
        // centred on the position.
        if (on && !follow && fix != null) { follow = true; refreshButtons() }
        Toast.makeText(this, tr(if (on) "Mapa con rumbo arriba" else "Mapa con el norte arriba"),
            Toast.LENGTH_SHORT).show()
        applyMapPadding()
        val f = fix
        // A following camera is moved to the new bearing. Without following, turning heading-up
        // off only eases the bearing back to north.
        when {
            follow && f != null -> moveCamera(f)
            !on -> map?.easeCamera(CameraUpdateFactory.bearingTo(0.0), 500)
        }
    }

    // Posición, zoom y orientación en un solo movimiento de cámara.
    private fun moveCamera(f: Location, animateZoom: Boolean = false) {
        val m = map ?: return
        // A zoom step still in flight takes priority over the half-way zoom of the current
        // animation.
        val zoom = zoomGoal ?: m.cameraPosition.zoom
        // In heading-up mode the camera uses the current heading, or the last bearing it used when
        // none is known. Otherwise it always points north. Example: heading-up on, with the
        // heading known as 95°, gives bearing 95; with no heading known, the last bearing is kept.
        val bearing = if (headingUp) (currentHeading() ?: lastCamBearing) else 0.0
        lastCamBearing = bearing
        m.easeCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(f.latitude, f.longitude))
                    .zoom(if (animateZoom && zoom < 13.0) 15.0 else zoom)
                    .bearing(bearing)
                    .build()
            ),
            if (animateZoom) 700 else 900
        )
    }

    // ───────────────────────────── GPX ─────────────────────────────

    private fun pickGpx() {
        // ACTION_OPEN_DOCUMENT with an openable category returns a content URI that importGpx can
        // read through the content resolver.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is offered, because GPX files often carry a generic type. Gpx.parse
            // decides whether the content is usable.
            type = "*/*"
        }
        // Starting the picker throws when no app handles the intent, and that case is reported by
        // toast.
        try {
            startActivityForResult(i, REQ_GPX)
        } catch (e: Exception) {
            toast(tr("No hay ningún gestor de archivos"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results from any screen are ignored.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_GPX -> data?.data?.let { importGpx(it) }
            REQ_ZONES -> {
                // The bounds array is turned into from() order, north, east, south, west, so the
                // chosen zone fills the screen with a 30 dp margin.
                data?.getDoubleArrayExtra("bounds")?.let { b ->
                    setFollow(false)
                    // bounds = [sur, oeste, norte, este]
                    map?.easeCamera(CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.from(b[2], b[3], b[0], b[1]), dp(30f)), 800)
                }
            }
            // The account screen returns the path of a local GPX file and the route name, which is
            // used in place of the file's name.
            REQ_ACCOUNT -> data?.getStringExtra("gpx")?.let { file ->
                importGpx(Uri.fromFile(File(file)), data.getStringExtra("name"))
            }
            // After the group screen, a goTo chosen there is framed and guided to.
            REQ_GROUP -> GroupShare.goTo?.let { goToMember(it) }
        }
    }

    // Un enlace de grupo abre la pantalla de grupo; un GPX abierto o compartido se importa.
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // Group links are checked first. Any other view intent is then treated as a track file.
        if (intent.action == Intent.ACTION_VIEW) GroupAlerts.codeFromLink(intent.dataString)?.let { code ->
            intent.action = Intent.ACTION_MAIN
            openGroup(code)
            return
        }
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // From API 33 the typed getParcelableExtra overload is used, and the older untyped one
            // below it.
            Intent.ACTION_SEND ->
                if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            else -> null
        } ?: return
        importGpx(uri)
        // Se marca como atendida para no volver a importarla al recrear la actividad.
        intent.action = Intent.ACTION_MAIN
    }

    /**
     * Parses a GPX from a URI on a worker thread, saves a copy as the track to restore, and sets
     * it on the UI thread. then replaces the default name-and-length toast.
     */
    private fun importGpx(uri: Uri, forcedName: String? = null, then: (() -> Unit)? = null) {
        // Sin nombre forzado, se usa el del archivo como último recurso.
        val fromFile = if (forcedName == null)
            displayName(uri)?.removeSuffix(".gpx")?.removeSuffix(".GPX")
        else forcedName
        // Reading and parsing run off the UI thread. Only setting the track goes back to it.
        Thread {
            val text = try {
                // The whole file is read into memory before the size check. More than 60,000,000
                // bytes, an open failure or a null stream all give null, which leads to the
                // failure toast.
                contentResolver.openInputStream(uri)?.use { input ->
                    val bytes = input.readBytes()
                    // Se descartan archivos de más de 60 MB.
                    if (bytes.size > 60_000_000) null else String(bytes, Charsets.UTF_8)
                }
            } catch (e: Exception) { null }
            // A null result from Gpx.parse is shown with the same message as an unreadable file.
            val t = text?.let { Gpx.parse(it) }
            runOnUiThread {
                if (t == null) {
                    toast(tr("No se pudo leer el GPX (¿tiene puntos de track o de ruta?)"))
                    return@runOnUiThread
                }
                // The copy in internal storage is what restoreTrack reads on the next start. If
                // writing fails, the track still loads but is not restored later.
                try { File(filesDir, TRACK_FILE).writeText(text!!) } catch (e: Exception) { }
                // The name comes from the forced name first, then the name inside the GPX, then
                // the file name, then a generic label.
                val name = forcedName ?: t.name ?: fromFile ?: tr("Track")
                prefs.edit().putString(P_NAME, name).apply()
                setTrack(t, name, fit = true)
                if (then != null) then() else toast("$name · ${Ui.dist(t.lengthM)}")
            }
        }.start()
    }

    private fun restoreTrack() {
        val f = File(filesDir, TRACK_FILE)
        // Returns without starting a thread when no track has ever been saved.
        if (!f.exists()) return
        Thread {
            val t = try { Gpx.parse(f.readText()) } catch (e: Exception) { null }
            runOnUiThread {
                // A track set in the meantime, for example by an intent import that finished
                // first, is not replaced by the restored one.
                if (t != null && rawTrack == null) {
                    setTrack(t, prefs.getString(P_NAME, null) ?: t.name, fit = false)
                }
            }
        }.start()
    }

    private fun setTrack(t: Track?, name: String?, fit: Boolean) {
        // Passing null clears the track. Every dependent view, the navigation and the coverage
        // banner are then reset through the same path.
        rawTrack = t
        trackName = name
        finishedShown = false
        rebuildNav()
        if (t != null && fit) {
            setFollow(false)
            fitTrack()
        }
        // A download is offered only for newly imported tracks (fit true), not for tracks restored
        // at start.
        checkCoverage(alsoOffer = fit)
        updatePanel()
    }

    private fun rebuildNav() {
        // Progress sharing restarts from scratch. The group sees nothing until the user is on the
        // new track or direction.
        everOnTrack = false
        GroupShare.trackInfo = null
        val base = rawTrack
        // The nav gets the current mode right away. A reversed rawTrack copy is used when the
        // direction is inverted.
        nav = base?.let { TrackNav(if (reversed) it.reversed() else it).also { n -> n.mode = mode } }
        // Cleared so no target from the previous nav is drawn before navigate produces a new one.
        state = null
        style?.let { MapStyle.setTrack(it, nav?.track) }
        // Recomputes the state with the current fix, if any, so the panel does not wait for the
        // next location.
        navigate()
        drawPosition()
    }

    private fun clearTrack() {
        File(filesDir, TRACK_FILE).delete()
        prefs.edit().remove(P_NAME).apply()
        setTrack(null, null, fit = false)
    }

    private fun toggleMode() {
        mode = if (mode == NavMode.REJOIN) NavMode.FOLLOW else NavMode.REJOIN
        prefs.edit().putString(P_MODE, if (mode == NavMode.FOLLOW) "follow" else "rejoin").apply()
        // The mode is changed on the existing nav without a rebuild, so progress and onTrack carry
        // over.
        nav?.mode = mode
        refreshButtons()
        toast(
            if (mode == NavMode.FOLLOW)
                tr("Seguir el track: te guía por el track en orden; si te sales, te reengancha más adelante")
            else
                tr("Volver al track: la brújula apunta al punto del track más cercano")
        )
        navigate()
        updatePanel()
        drawPosition()
    }

    /**
     * Returns the first row's display name. It gives null when the cursor is empty or the query
     * returns null, and falls back to the last path segment when the query throws.
     */
    private fun displayName(uri: Uri): String? = try {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (e: Exception) { uri.lastPathSegment }

    // ───────────────────────────── GPS ─────────────────────────────

    private fun ensureLocation(explicit: Boolean = false) {
        // Only the missing permissions are requested. Once either is granted, location starts at
        // once. A rationale dialog comes before the system prompt, and explicit tells a user tap
        // apart from the automatic onStart call.
        val perms = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (hasLocationPermission()) { startLocation(); return }
        // Tras un "no", solo se vuelve a preguntar si lo pide el usuario.
        if (!permsAsking && (!permsDeclined || explicit)) {
            permsAsking = true
            dialog()
                .setTitle(tr("Permiso de ubicación"))
                .setMessage(tr(
                    "RM Track necesita la ubicación precisa para enseñar dónde " +
                        "estás en el mapa y guiarte hasta el track. La app no " +
                        "envía tu posición: se usa solo en el móvil.\n\n" +
                        "Ahora Android te lo preguntará."))
                .setCancelable(false)
                .setPositiveButton(tr("Continuar")) { _, _ ->
                    requestPermissions(perms.toTypedArray(), REQ_PERM)
                }
                .setNegativeButton(tr("Ahora no")) { _, _ ->
                    permsAsking = false
                    permsDeclined = true
                    toast(tr("Sin ubicación no se puede navegar hacia el track. Toca la línea del GPS cuando quieras darla"))
                    updatePanel()
                }
                .show()
        }
    }

    private fun hasLocationPermission() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun onGpsTapped() {
        if (!hasLocationPermission()) ensureLocation(explicit = true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERM) return
        permsAsking = false
        // Either grant is enough, since startLocation accepts fine or coarse permission.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            permsDeclined = false
            startLocation()
            return
        }
        permsDeclined = true
        toast(tr("Sin permiso de ubicación no se puede navegar hacia el track. Se da en Ajustes de Android → Aplicaciones → RM Track → Permisos"))
        updatePanel()
    }

    private fun startLocation() {
        // Returns when updates are already registered, so repeated onStart or permission results
        // do not add a second listener.
        if (lm != null) return
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val m = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // GPS is asked for every 1 s and the network provider every 5 s, both with no minimum
            // distance. Each is used only if the device has that provider, and GPS only with the
            // fine permission.
            if (m.allProviders.contains(LocationManager.GPS_PROVIDER) &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Updates are delivered on the main looper, so onLocation runs on the UI thread
                // like the rest of this class.
                m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locListener,
                    Looper.getMainLooper())
                // La última posición conocida solo sirve si aún no hay ninguna.
                val last = m.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (last != null && fix == null) onLocation(last, false)
            }
            // The network provider is registered even when GPS exists. onLocation then ignores its
            // points while a GPS fix is fresh.
            if (m.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f, locListener,
                    Looper.getMainLooper())
            }
            // Set only after registration succeeded. After a SecurityException, the next
            // startLocation call tries again.
            lm = m
        } catch (e: SecurityException) {
            toast(tr("Sin permiso de ubicación"))
        }
    }

    private fun stopLocation() {
        lm?.removeUpdates(locListener)
        lm = null
    }

    /**
     * Kept in a field so stopLocation can remove the same listener instance that was registered.
     */
    private val locListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) = onLocation(loc)
        // Enabling or disabling a provider only refreshes the panel. The next fix or the stale
        // timeout updates the GPS line.
        override fun onProviderEnabled(provider: String) = updatePanel()
        override fun onProviderDisabled(provider: String) = updatePanel()
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
    }

    private fun onLocation(loc: Location, fresh: Boolean = true) {
        // Un punto de red no sustituye a un fix GPS de hace menos de 10 s.
        val cur = fix
        // A network point is ignored while the current fix is a GPS fix younger than 10 s. For
        // example, with a GPS fix at t=0, a network point at t=4 s is dropped and one at t=12 s
        // replaces it. A last-known fix has fixAt 0, so it never blocks.
        if (loc.provider == LocationManager.NETWORK_PROVIDER && cur != null &&
            cur.provider == LocationManager.GPS_PROVIDER && System.currentTimeMillis() - fixAt < 10_000L
        ) return
        fix = loc
        // Last-known positions get fixAt 0, which makes them count as stale and keeps them out of
        // the GPS course.
        fixAt = if (fresh) System.currentTimeMillis() else 0L
        heading.lat = loc.latitude
        heading.lon = loc.longitude
        // El rumbo del GPS solo vale en movimiento y con puntos en vivo.
        if (fresh && loc.hasBearing() && loc.hasSpeed() && loc.speed > 1.5f) {
            // The course is taken only above 1.5 m/s, about 5.4 km/h. Below that, currentHeading
            // falls back to the compass once the course is 8 s old.
            gpsCourse = loc.bearing.toDouble()
            gpsCourseAt = fixAt
        }
        navigate()
        // Only live locations are passed to GroupShare. A last-known position from startLocation
        // is not shared.
        if (fresh) GroupShare.onLocation(loc)
        // A menos de 40 m del compañero se da por llegado.
        val dest = goTarget()
        // Closer than 40 m to the member being guided to counts as arrival. goTo is cleared, which
        // returns the compass and panel to the track.
        if (dest != null && fresh &&
            GroupAlerts.distanceM(loc.latitude, loc.longitude, dest[0], dest[1]) < 40.0) {
            toast(tr("Has llegado hasta %s", GroupShare.goTo ?: ""))
            GroupShare.goTo = null
            updateGroupBox()
        }
        updatePanel()
        drawPosition()
        if (follow) moveCamera(loc)
    }

    // Rumbo del GPS si es reciente; si no, el de la brújula.
    private fun currentHeading(): Double? =
        if (gpsCourseAt > 0 && System.currentTimeMillis() - gpsCourseAt < COURSE_HOLD_MS) gpsCourse
        else heading.headingDeg

    /**
     * Does nothing until there is both a fix and a nav. Missing speed or accuracy are passed as 0.
     */
    private fun navigate() {
        val f = fix ?: return
        val n = nav ?: return
        val s = n.update(f.latitude, f.longitude,
            if (f.hasSpeed()) f.speed.toDouble() else 0.0,
            if (f.hasAccuracy()) f.accuracy.toDouble() else 0.0)
        state = s
        // everOnTrack stays true once set, until rebuildNav clears it.
        if (s.onTrack) everOnTrack = true
        // Progreso en el track que se comparte con el grupo (en km).
        GroupShare.trackInfo = (
            if (everOnTrack && !s.finished && s.lengthM > 0.0) {
                // In reverse, progress is measured from the file's start. For example, a 10,000 m
                // track with 3,000 m done in reverse is shared as 7 km along out of 10 km.
                val along = if (reversed) s.lengthM - s.alongM else s.alongM
                TrackInfo(along / 1000, s.lengthM / 1000, s.distToTrackM)
            } else null
        )
        // The finish toast fires once. finishedShown stays set until a new track or a direction
        // change.
        if (s.finished && !finishedShown) {
            finishedShown = true
            toast(tr("Fin del track"))
        }
    }

    private fun onTick() {
        val hdg = currentHeading()
        // A null heading is passed through when neither a recent GPS course nor a compass value
        // exists.
        compass.headingDeg = hdg
        // La flecha apunta al compañero si se le está guiando; si no, al objetivo del track.
        val dest = goTarget()
        val f = fix
        // When guiding to a member with a known fix, the compass points at that member instead of
        // at the track target.
        compass.targetDeg = if (dest != null && f != null)
            GroupAlerts.bearingDeg(f.latitude, f.longitude, dest[0], dest[1])
        else state?.targetBearing
        // The on-track colour is never shown while guiding to a member.
        compass.onTrack = dest == null && state?.onTrack == true
        // Con rumbo arriba, la cámara solo gira si el rumbo cambia más de 6°.
        val me = fix
        // Below 6° of change the camera is left alone, which keeps heading-up from re-easing on
        // every small wobble. For example, going from a last bearing of 90° to 95° does not move
        // the camera, while 97° does.
        if (follow && headingUp && me != null && hdg != null
            && abs(TrackMath.angleDiff(hdg, lastCamBearing)) > 6.0) {
            moveCamera(me)
        }
        // The arrow is redrawn on every tick while a heading is known, so it turns smoothly
        // between location fixes.
        if (hdg != null) drawPosition()
    }

    /**
     * The branches apply in order: guiding to a member, then no track, then fix with state, then
     * searching. The GPS line below is built for every branch.
     */
    private fun updatePanel() {
        val t = rawTrack
        val f = fix
        val s = state
        // No fix, or a fix older than 10 s, counts as stale. Last-known fixes with fixAt 0 are
        // always stale.
        val stale = f == null || System.currentTimeMillis() - fixAt > 10_000L
        tBig.setTextColor(0xFFECE9E3.toInt())
        val dest = goTarget()
        if (dest != null && f != null) {
            val m = GroupShare.member(GroupShare.goTo)
            tLabel.text = tr("HACIA %s", m?.nick ?: "")
            tLabel.setTextColor(0xFFF2A000.toInt())
            tBig.text = Ui.dist(GroupAlerts.distanceM(f.latitude, f.longitude, dest[0], dest[1]))
            tLine1.text = tr("Rumbo %s", Ui.deg(GroupAlerts.bearingDeg(f.latitude, f.longitude, dest[0], dest[1])))
            // The member's age in seconds is shown in whole minutes, so 150 s reads as 2 min.
            tLine2.text = tr("Su última posición, de hace %d min", (m?.ageS ?: 0) / 60)
        } else if (t == null) {
            tLabel.text = tr("SIN TRACK")
            tLabel.setTextColor(0xFFA2A8B0.toInt())
            tBig.text = "—"
            tLine1.text = tr("Carga un GPX con el botón GPX")
            tLine2.text = tr("o una ruta de tu cuenta: ☰ → Mis rutas")
        } else if (f != null && s != null) {
            when {
                s.finished -> {
                    tLabel.text = tr("LLEGADA")
                    tLabel.setTextColor(0xFF4CD964.toInt())
                    tBig.text = tr("Fin del track")
                    tBig.setTextColor(0xFF4CD964.toInt())
                    tLine1.text = trackName ?: ""
                    tLine2.text = "km ${Ui.km1(s.alongM)} / ${Ui.km1(s.lengthM)}"
                }
                s.onTrack -> {
                    tLabel.text = tr("EN EL TRACK · QUEDAN")
                    tLabel.setTextColor(0xFF4CD964.toInt())
                    tBig.text = Ui.dist(s.remainingM)
                    tBig.setTextColor(0xFF4CD964.toInt())
                    tLine1.text = tr("Rumbo %s", Ui.deg(s.trackBearing))
                    tLine2.text = progressText(s)
                }
                else -> {
                    tLabel.text = tr(if (mode == NavMode.FOLLOW) "FUERA DEL TRACK" else "AL TRACK")
                    tLabel.setTextColor(0xFFF2A000.toInt())
                    tBig.text = Ui.dist(s.distToTrackM)
                    // In follow mode the rejoin target is named when it lies more than 20 m
                    // farther than the nearest track point. For example, 150 m to the track and a
                    // target 400 m away gives the rejoin text.
                    tLine1.text = if (mode == NavMode.FOLLOW && s.targetDistM > s.distToTrackM + 20)
                        tr("Rumbo %s · reenganche a %s", Ui.deg(s.targetBearing), Ui.dist(s.targetDistM))
                    else
                        tr("Rumbo %s al punto más cercano", Ui.deg(s.targetBearing))
                    tLine2.text = progressText(s)
                }
            }
        } else {
            tLabel.text = tr("BUSCANDO GPS…")
            tLabel.setTextColor(0xFFA2A8B0.toInt())
            tBig.text = "—"
            tLine1.text = trackName ?: tr("Track")
            tLine2.text = Ui.dist(t.lengthM) + (if (reversed) tr(" · sentido inverso") else "")
        }
        val gpsText = when {
            !hasLocationPermission() -> tr("GPS sin permiso: toca aquí para darlo")
            f == null -> tr("GPS: buscando señal…")
            stale -> tr("GPS: sin señal reciente")
            else -> buildString {
                // Accuracy is rounded to whole metres, and speed is converted from m/s to km/h, so
                // 4.2 m/s shows as 15 km/h.
                append("GPS ±").append(if (f.hasAccuracy()) "${f.accuracy.roundToInt()}" else "?").append(" m")
                if (f.hasSpeed()) append(" · ").append((f.speed * 3.6f).roundToInt()).append(" km/h")
            }
        }
        tGps.text = gpsText +
            (if (prefs.getBoolean(P_OFFLINE, false)) tr(" · sin conexión") else "")
        // The GPS line turns red whenever the fix is stale, including when there is no fix at all.
        tGps.setTextColor(if (stale) 0xFFE10600.toInt() else 0xFFA2A8B0.toInt())
    }

    private fun progressText(s: NavState): String =
        tr("%s · km %s / %s", tr(if (mode == NavMode.FOLLOW) "Seguir" else "Volver"),
            Ui.km1(s.alongM), Ui.km1(s.lengthM)) + (if (reversed) tr(" · inverso") else "")

    // ─────────────────────────── teselas offline ───────────────────────────

    private fun onZonesChanged() {
        // Only complete zones count as coverage. Zones still downloading show up only in the
        // planned rectangles.
        val complete = OfflineMaps.zones.filter { it.complete }.map { it.id }.toSet()
        if (complete != lastCompleteIds) {
            // Si ha llegado una zona completa nueva y el estilo había fallado, se reintenta.
            val onlyRemoved = lastCompleteIds.containsAll(complete)
            // onlyRemoved is true when no new complete zone appeared. For example, going from
            // {1,2} to {1} is a removal only, while {1} to {1,3} is not. A failed style is retried
            // only for a new zone.
            lastCompleteIds = complete
            if (!onlyRemoved && styleFailed) loadStyle()
            checkCoverage(coverageAsk)
        } else if (coverageAsk && OfflineMaps.loaded) {
            // Once the zones have loaded, a download offer held back earlier is made now even if
            // no zone changed.
            checkCoverage(true)
        }
        updateBanner()
        showSpaceAlert()
    }

    // El aviso de falta de espacio solo se muestra con la actividad en primer plano.
    private fun showSpaceAlert() {
        // Skipped while the activity is not in the foreground. onResume calls it again later.
        if (!resumed || isFinishing) return
        // Returns early when OfflineMaps has no space alert to show.
        val msg = OfflineMaps.takeSpaceAlert() ?: return
        dialog()
            .setTitle(tr("⚠ Sin espacio: descarga en pausa"))
            .setMessage(msg)
            .setPositiveButton(tr("Aceptar"), null)
            .setNeutralButton(tr("Mapas")) { _, _ -> openZones() }
            .show()
    }

    private fun checkCoverage(alsoOffer: Boolean) {
        // With no track, the uncovered length and any pending offer are dropped, and the banner is
        // refreshed.
        val t = rawTrack ?: run {
            uncoveredM = 0.0
            coverageAsk = false
            updateBanner()
            return
        }
        // Sin las zonas cargadas aún, se guarda la pregunta para más tarde.
        if (!OfflineMaps.loaded) {
            // The offer flag is OR-ed in, so an offer asked for earlier is not lost by a later
            // call that does not offer.
            coverageAsk = coverageAsk || alsoOffer
            return
        }
        coverageAsk = false
        // Covered rectangles come from complete zones. Planned ones also include zones still
        // downloading.
        val rects = OfflineMaps.coveredRects()
        val all = OfflineMaps.plannedRects()
        // The key combines the track object's identity with the rectangle counts and the offer
        // flag.
        val key = "${System.identityHashCode(t)}:${rects.size}:${all.size}:$alsoOffer"
        // An identical check is skipped unless a download offer is wanted, which always
        // recomputes.
        if (key == coverageKey && !alsoOffer) return
        coverageKey = key
        Thread {
            // Lo que falta con las zonas completas, y con las planificadas.
            val missing = Coverage.totalM(Coverage.uncovered(t, rects))
            // The second pass is skipped when both rectangle lists have the same size, and the
            // first result is reused.
            val planned = if (all.size == rects.size) missing
                else Coverage.totalM(Coverage.uncovered(t, all))
            runOnUiThread {
                // A result for a track that has since been replaced is thrown away.
                if (rawTrack !== t) return@runOnUiThread   // ya hay otro track
                uncoveredM = missing
                updateBanner()
                if (alsoOffer && planned > 0) {
                    // The offer is made only when even the planned zones leave part of the track
                    // uncovered. Auto mode downloads the saved width without asking.
                    if (prefs.getBoolean(P_AUTO, false)) downloadTrackMap(corridorKm(), auto = true)
                    else showCoverageDialog(planned)
                }
            }
        }.start()
    }

    // Anchura a cada lado del track para la descarga, en km.
    private fun corridorKm() = prefs.getFloat(P_RADIUS, 2f).toDouble()

    /**
     * Estimates the download off the UI thread, from the corridor around the track minus what is
     * already planned, then asks on the UI thread.
     */
    private fun showCoverageDialog(missingM: Double) {
        val t = rawTrack ?: return
        val km = corridorKm()
        Thread {
            val zone = Corridor.build(t, km * 1000, OfflineMaps.plannedRects())
            val bytes = Tiles.estimateBytes(Tiles.count(zone))
            runOnUiThread {
                if (rawTrack !== t || isFinishing) return@runOnUiThread
                // Share of the track without a map, clamped to 1..100. The 1.0 floor avoids
                // dividing by zero. For example, 1,234 m of 50,000 m gives 2 %, and 100 m gives 0,
                // which is raised to 1.
                val pct = (100 * missingM / maxOf(1.0, t.lengthM)).toInt().coerceIn(1, 100)
                // The checkbox value is saved whichever button closes the dialog.
                val auto = CheckBox(this).apply {
                    text = tr("Descargar siempre automáticamente al cargar un track")
                    setTextColor(0xFFECE9E3.toInt())
                    isChecked = prefs.getBoolean(P_AUTO, false)
                }
                val body = LinearLayout(this).apply {
                    setPadding(dp(20f), dp(4f), dp(20f), 0)
                    addView(auto)
                }
                dialog()
                    .setTitle(tr("Mapa sin descargar"))
                    .setMessage(tr(
                        "%s del track (%s %%) pasan por zonas sin mapa descargado. " +
                        "Sin conexión no verás el mapa en esos tramos (el track, tu " +
                        "posición y la brújula funcionan igual).\n\n" +
                        "¿Descargar ahora el mapa a lo largo del track? " +
                        "(%s a cada lado, ≈ %s; libre en el móvil: %s)",
                        Ui.dist(missingM), pct, fmtKm(km), Ui.size(bytes), Ui.size(OfflineMaps.freeBytes())))
                    .setView(body)
                    .setPositiveButton(tr("Descargar")) { _, _ ->
                        prefs.edit().putBoolean(P_AUTO, auto.isChecked).apply()
                        downloadTrackMap(km)
                    }
                    .setNeutralButton(tr("Otra anchura…")) { _, _ ->
                        prefs.edit().putBoolean(P_AUTO, auto.isChecked).apply()
                        showTrackDownloadDialog()
                    }
                    .setNegativeButton(tr("Ahora no")) { _, _ ->
                        prefs.edit().putBoolean(P_AUTO, auto.isChecked).apply()
                    }
                    .show()
            }
        }.start()
    }

    /**
     * Widths under 1 km are shown in metres, so 0.5 becomes "500 m" and 2.0 becomes "2 km".
     */
    private fun fmtKm(km: Double) = if (km < 1) "${(km * 1000).toInt()} m" else "${km.toInt()} km"

    // Elegir la anchura a cada lado del track y descargar su mapa.
    private fun showTrackDownloadDialog() {
        // Without a track, only a toast is shown.
        val t = rawTrack ?: return toast(tr("Primero carga un track"))
        // Corridor widths in km on each side of the track. Each option is sized on the worker
        // thread against the planned zones.
        val radios = doubleArrayOf(0.5, 1.0, 2.0, 5.0)
        Thread {
            val planned = OfflineMaps.plannedRects()
            val labels = radios.map { km ->
                val z = Corridor.build(t, km * 1000, planned)
                if (z.isEmpty()) tr("%s a cada lado · ya descargado", fmtKm(km))
                else tr("%s a cada lado · ≈ %s", fmtKm(km), Ui.size(Tiles.estimateBytes(Tiles.count(z))))
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // The saved width is preselected. When it is not one of the options, the third
                // option (2 km) is chosen.
                var sel = radios.indexOfFirst { it == corridorKm() }.let { if (it < 0) 2 else it }
                dialog()
                    .setTitle(tr("Descargar mapa del track"))
                    .setSingleChoiceItems(labels.toTypedArray(), sel) { _, w -> sel = w }
                    .setPositiveButton(tr("Descargar")) { _, _ ->
                        prefs.edit().putFloat(P_RADIUS, radios[sel].toFloat()).apply()
                        // The chosen width becomes the default for later offers and for auto
                        // downloads.
                        downloadTrackMap(radios[sel])
                    }
                    .setNegativeButton(tr("Cancelar"), null)
                    .show()
            }
        }.start()
    }

    /**
     * Sizes the corridor off the UI thread. An empty zone means everything is already planned.
     * Otherwise the space check runs before the download is created.
     */
    private fun downloadTrackMap(km: Double, auto: Boolean = false) {
        val t = rawTrack ?: return
        Thread {
            // Rectangles already planned are left out of the corridor, so existing downloads are
            // not fetched twice.
            val zone = Corridor.build(t, km * 1000, OfflineMaps.plannedRects())
            val bytes = if (zone.isEmpty()) 0L else Tiles.estimateBytes(Tiles.count(zone))
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // An empty zone shows a toast only when the user asked. Automatic runs stay
                // silent.
                if (zone.isEmpty()) {
                    // En automático no se avisa de que ya está todo descargado.
                    if (!auto) toast(tr("Ya tienes el mapa de todo el track"))
                    return@runOnUiThread
                }
                // The first callback opens the zones screen. The second runs only once the space
                // check lets the download go ahead.
                OfflineMaps.confirmDownloadSpace(this, bytes,
                    { openZones() },
                    {
                        val now = System.currentTimeMillis()
                        val trackLabel = tr("Track: %s", trackName ?: tr("sin nombre"))
                        // Track zones use kind "track", zooms 4 to 14 and the same style as the
                        // live map. Created and updated times are both set to now.
                        val meta = ZoneMeta(trackLabel, "track", zone, now, now,
                            Tiles.MIN_ZOOM, Tiles.MAX_ZOOM, "https://tiles.openfreemap.org/styles/liberty")
                        OfflineMaps.create(meta,
                            { toast(tr(if (auto) "Descargando automáticamente el mapa del track" else "Descargando el mapa del track") +
                                if (online()) "" else tr(" (empezará cuando haya conexión)")) },
                            { e -> toast(tr("No se pudo crear la descarga: %s", e)) })
                    })
            }
        }.start()
    }

    /**
     * Downloads exactly the visible rectangle, after a tile-count limit, a space check and a
     * naming dialog.
     */
    private fun downloadVisibleZone() {
        val m = map ?: return
        val b = m.projection.visibleRegion.latLngBounds
        // The visible bounds are turned into a Rect in south, west, north, east order.
        val rect = Rect(b.latitudeSouth, b.longitudeWest, b.latitudeNorth, b.longitudeEast)
        // Se cuentan las teselas antes de descargar.
        val n = Tiles.count(listOf(rect))
        val bytes = Tiles.estimateBytes(n)
        // More than 250,000 tiles is refused, with the estimated size shown.
        if (n > 250_000) {
            dialog()
                .setTitle(tr("Zona demasiado grande"))
                .setMessage(tr(
                    "Esta zona ocuparía ≈ %s. Acerca el mapa y descarga zonas " +
                    "más pequeñas (o descarga solo el mapa a lo largo del track).", Ui.size(bytes)))
                .setPositiveButton(tr("Vale"), null)
                .show()
            return
        }
        // Only NO_SPACE stops here. A TIGHT fit only adds a warning to the confirmation dialog.
        val check = OfflineMaps.spaceFor(bytes)
        if (check.fit == DownloadSpace.Fit.NO_SPACE) {
            dialog()
                .setTitle(tr("No hay espacio para descargar"))
                .setMessage(DownloadSpace.noSpaceText(check))
                .setPositiveButton(tr("Aceptar"), null)
                .setNeutralButton(tr("Mapas")) { _, _ -> openZones() }
                .show()
            return
        }
        // The default name adds the current date and time, and all of it is selected on focus so
        // typing replaces it.
        val name = EditText(this).apply {
            setText(tr("Zona ") + SimpleDateFormat("dd/MM/yyyy HH:mm", Ui.LOC).format(Date()))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSelectAllOnFocus(true)
        }
        val layout = LinearLayout(this).apply {
            setPadding(dp(20f), 0, dp(20f), 0)
            addView(name, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        dialog()
            .setTitle(tr("Descargar la zona de la pantalla"))
            .setMessage(
                tr("Con todo el detalle del mapa. Tamaño aproximado: %s (libre en el móvil: %s).",
                   Ui.size(bytes), Ui.size(check.freeBytes)) +
                (if (check.fit == DownloadSpace.Fit.TIGHT) "\n\n⚠ ${DownloadSpace.tightText(check)}" else "") +
                (if (bytes > 1_000_000_000) tr("\n\nEs mucho: mejor con wifi.") else "") +
                (if (!online()) tr("\n\nAhora no hay conexión: empezará cuando la haya.") else "")
            )
            .setView(layout)
            .setPositiveButton(tr("Descargar")) { _, _ ->
                val now = System.currentTimeMillis()
                // A blank name falls back to a generic label.
                val meta = ZoneMeta(
                    name.text.toString().ifBlank { tr("Zona") },
                    "zona", listOf(rect), now, now,
                    Tiles.MIN_ZOOM, Tiles.MAX_ZOOM, "https://tiles.openfreemap.org/styles/liberty"
                )
                OfflineMaps.create(meta,
                    { toast(tr("Descargando «%s»", it.meta.name)) },
                    { e -> toast(tr("No se pudo crear la descarga: %s", e)) })
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    // ──────────────────────────────── banda ────────────────────────────────

    // Banda de estado: descargas en curso, track sin mapa o estilo que no cargó.
    private fun updateBanner() {
        // Downloads in progress take priority over the uncovered-track warning, which takes
        // priority over the failed-style message.
        val jobs = OfflineMaps.downloading
        val (text, tap) = if (jobs.isEmpty()) {
            val t = rawTrack
            // Less than 50 m of uncovered track does not show the warning.
            if (t != null && uncoveredM > 50) {
                tr("⚠ %s del track sin mapa descargado · Tocar para descargar", Ui.dist(uncoveredM)) to
                    { showTrackDownloadDialog() }
            } else if (styleFailed) {
                tr("Sin mapa aquí: no hay conexión ni zona descargada · Tocar para reintentar") to
                    { loadStyle() }
            } else Pair<String?, (() -> Unit)?>(null, null)
        } else {
            // Only the first job is described. Others are counted as "+n", and progress is shown
            // as a whole percentage.
            val first = jobs.first()
            tr("⬇ Descargando mapa: %s · %s %% (%s)",
               first.meta.name, (first.progress * 100).toInt(), Ui.size(first.bytes)) +
                (if (jobs.size > 1) " · +${jobs.size - 1}" else "") +
                (if (first.error != null || !online()) tr(" · esperando conexión") else "") to
                { openZones() }
        }
        // The padding is recomputed only when the visibility actually changes, since the banner's
        // height changes the top box.
        if (text == null) {
            if (banner.visibility != View.GONE) {
                banner.visibility = View.GONE
                topBox.post { applyMapPadding() }
            }
        } else {
            banner.text = text
            // The tap action is replaced on every refresh, so it always matches the current text.
            banner.setOnClickListener { tap?.invoke() }
            if (banner.visibility != View.VISIBLE) {
                banner.visibility = View.VISIBLE
                topBox.post { applyMapPadding() }
            }
        }
    }

    /**
     * True only when there is an active network that reports internet capability.
     */
    private fun online(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network.
        val net = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(net)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun openZones() = startActivityForResult(Intent(this, ZonesActivity::class.java), REQ_ZONES)

    // ──────────────────────────────── menú ────────────────────────────────

    private fun showMenu() {
        // Groups keep the order they were first added in. The numeric IDs are passed to onMenu and
        // do not follow the display order.
        val g = LinkedHashMap<String, ArrayList<Pair<Int, String>>>()
        fun add(group: String, id: Int, text: String) =
            g.getOrPut(group) { ArrayList() }.add(id to text)

        // Track-only items are left out when no track is loaded.
        val hasTrack = rawTrack != null
        add(tr("Grupo"), 15, tr(if (GroupShare.inGroup) "Seguridad en grupo: tu grupo…" else "Seguridad en grupo…"))
        if (GroupShare.inGroup) {
            add(tr("Grupo"), 16, tr("🆘 Pedir ayuda al grupo"))
        }
        add(tr("Track"), 13, tr(if (Account.signedIn) "Mis rutas (las de tu cuenta)…" else "Mis rutas: entra con tu cuenta…"))
        add(tr("Track"), 17, tr("Crear ruta a un punto del mapa…"))
        if (hasTrack) {
            add(tr("Track"), 3, tr("Ver todo el track"))
            add(tr("Track"), 1, tr(if (reversed) "Volver al sentido original del track" else "Invertir el sentido del track"))
            add(tr("Track"), 10, tr("Quitar el track"))
        }
        add(tr("Mapa"), 2, tr("Rumbo arriba (el mapa gira con la marcha): %s", on(headingUp)))
        add(tr("Mapa"), 9, tr("Recargar el mapa"))
        if (hasTrack) {
            add(tr("Mapas sin conexión"), 4, tr("Descargar el mapa del track…"))
        }
        add(tr("Mapas sin conexión"), 5, tr("Descargar la zona de la pantalla…"))
        add(tr("Mapas sin conexión"), 6, tr("Mapas descargados…"))
        add(tr("Mapas sin conexión"), 8, tr("Descargar solo el mapa de cada track: %s", on(prefs.getBoolean(P_AUTO, false))))
        add(tr("Mapas sin conexión"), 7, tr("Modo sin conexión: %s", on(prefs.getBoolean(P_OFFLINE, false))))
        add(tr("Aplicación"), 12, tr("Mando Bluetooth…"))
        add(tr("Aplicación"), 14, tr("Idioma (Language)…"))
        add(tr("Aplicación"), 11, tr("Acerca de"))
        // The sheet hands back the chosen ID, which onMenu turns into an action.
        Ui.sheet(this, g) { onMenu(it as Int) }
    }

    private fun on(b: Boolean) = tr(if (b) "activado" else "desactivado")

    private fun onMenu(id: Int) {
        when (id) {
            1 -> {
                // The direction flag is persisted, and rebuildNav resets state and progress for
                // the new direction.
                reversed = !reversed
                prefs.edit().putBoolean(P_REV, reversed).apply()
                finishedShown = false
                rebuildNav()
                updatePanel()
                toast(tr(if (reversed) "Track en sentido inverso" else "Track en su sentido"))
            }
            2 -> setHeadingUp(!headingUp)
            3 -> {
                setFollow(false)
                fitTrack()
            }
            4 -> showTrackDownloadDialog()
            5 -> downloadVisibleZone()
            6 -> openZones()
            7 -> {
                // Offline mode forces MapLibre not to use the network. Passing null brings back
                // its own connectivity detection, and the style is reloaded in either case.
                val off = !prefs.getBoolean(P_OFFLINE, false)
                prefs.edit().putBoolean(P_OFFLINE, off).apply()
                // Sin conexión se fuerza a MapLibre a no usar la red; con conexión, detección automática.
                MapLibre.setConnected(if (off) false else null)
                toast(tr(if (off) "Modo sin conexión: el mapa solo usa las zonas descargadas" else "Modo con conexión"))
                loadStyle()
                updatePanel()
            }
            8 -> {
                val v = !prefs.getBoolean(P_AUTO, false)
                prefs.edit().putBoolean(P_AUTO, v).apply()
                toast(tr(if (v) "Al cargar un track se descargará solo su mapa" else "El mapa del track ya no se descarga solo"))
            }
            9 -> loadStyle()
            10 -> clearTrack()
            11 -> showAbout()
            12 -> startActivity(Intent(this, RemoteActivity::class.java))
            13 -> startActivityForResult(Intent(this, AccountActivity::class.java), REQ_ACCOUNT)
            14 -> chooseLanguage()
            15 -> openGroup()
            16 -> confirmSos()
            17 -> startPicking()
        }
    }

    // Se guarda el idioma, se aplica y se recrea la actividad.
    private fun chooseLanguage() {
        // A missing preference is looked up as an empty code, and an index not found falls back to
        // 0.
        val cur = L.CHOICES.indexOf(prefs.getString(P_LANG, null) ?: "").coerceAtLeast(0)
        dialog()
            .setTitle(tr("Idioma (Language)"))
            .setSingleChoiceItems(L.CHOICES.map(L::choiceName).toTypedArray(), cur) { d, w ->
                d.dismiss()
                // Picking the current language only closes the dialog.
                if (w != cur) {
                    prefs.edit().putString(P_LANG, L.CHOICES[w]).apply()
                    L.set(L.CHOICES[w])
                    // recreate brings back a saved state, so onCreate skips the intent and the
                    // account sync.
                    recreate()
                }
            }
            .setNegativeButton(tr("Cancelar"), null)
            .show()
    }

    private fun showAbout() {
        var version: String? = ""
        // A failed package lookup leaves an empty version string in the title.
        try { version = packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { }
        dialog()
            .setTitle("RM Track $version")
            .setMessage(
                tr("Navega hasta el track cuando te has perdido, o síguelo con la brújula.\n\n" +
                    "· ↩ Volver: la flecha apunta al punto del track más cercano.\n" +
                    "· ➜ Seguir: te guía por el track en orden; si te sales, te reengancha más adelante.\n" +
                    "· ◎: el mapa sigue tu posición.\n" +
                    "· Mapas: zonas descargadas para usar sin conexión.\n\n" +
                    "Roadbook Maker · roadbookmaker.com\n" +
                    "Mapa: © colaboradores de OpenStreetMap · teselas OpenFreeMap / OpenMapTiles.")
            )
            .setPositiveButton(tr("Vale"), null)
            .show()
    }

    // ────────────────────────────── mando BT ──────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Keys without a binding get default handling. Every event of a bound key is consumed.
        val b = Bindings.get(code) ?: return super.dispatchKeyEvent(event)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> when {
                event.repeatCount == 0 -> {
                    // A fresh press clears any long-press mark left over from the previous press
                    // of the same key.
                    firedLong.remove(code)
                    // Sin acción larga, la pulsación corta actúa al instante.
                    if (b.long == Action.NONE) {
                        perform(b.short); lastRepeat[code] = event.eventTime
                    }
                }
                // Held keys without a long action repeat their short action, but only repeatable
                // ones and no faster than every 350 ms.
                b.long == Action.NONE -> {
                    // Repetición al mantener: como mucho una acción cada 350 ms.
                    if (b.short.repeatable && event.eventTime - (lastRepeat[code] ?: 0) >= Bindings.REPEAT_MS) {
                        perform(b.short); lastRepeat[code] = event.eventTime
                    }
                }
                // La acción larga se dispara a los 600 ms, sin esperar a soltar.
                code !in firedLong && event.eventTime - event.downTime >= Bindings.LONG_PRESS_MS -> {
                    firedLong.add(code); perform(b.long)
                }
            }
            // For keys with a long action, everything is decided here or by the 600 ms repeat
            // branch above. A release after a long action already fired only clears the mark.
            // Otherwise a hold of 600 ms or more gives the long action, and a shorter one gives
            // the short action.
            KeyEvent.ACTION_UP -> if (b.long != Action.NONE) {
                if (code in firedLong) firedLong.remove(code)
                else perform(if (event.eventTime - event.downTime >= Bindings.LONG_PRESS_MS) b.long else b.short)
            }
        }
        return true
    }

    private fun perform(a: Action) {
        // Each action maps to an existing handler, so key presses behave the same as the matching
        // buttons and menu items.
        when (a) {
            Action.NONE -> {}
            Action.ZOOM_IN -> zoomBy(+1.0)
            Action.ZOOM_OUT -> zoomBy(-1.0)
            // Si ya está con rumbo arriba, vuelve a seguir la posición.
            Action.HEADING_UP -> if (!headingUp) setHeadingUp(true)
                                 else if (fix != null && !follow) setFollow(true)
            // North-up on a map that is already north-up only turns a rotated map back to north.
            Action.NORTH_UP -> if (headingUp) setHeadingUp(false)
                               else map?.easeCamera(CameraUpdateFactory.bearingTo(0.0), 400)
            Action.ORIENT_TOGGLE -> setHeadingUp(!headingUp)
            Action.CENTER -> setFollow(true)
            Action.MODE_TOGGLE -> toggleMode()
            // Contesta al aviso que se está mostrando.
            Action.GROUP_ACK -> groupShown?.let {
                if (it.mine && it.kind == GroupAlerts.Kind.PARADO) GroupShare.imOk()
                else GroupShare.ack(it.id, it.level)
            }
        }
    }

    private fun zoomBy(delta: Double) {
        val m = map ?: return
        // Steps add to the pending target, kept between 3 and 19. For example, three quick presses
        // from 12 aim at 15.
        val z = ((zoomGoal ?: m.cameraPosition.zoom) + delta).coerceIn(MIN_ZOOM, MAX_ZOOM)
        zoomGoal = z
        val me = fix
        // While following, the zoom is applied through moveCamera, so the position and bearing
        // stay in the same camera move.
        if (follow && me != null) {
            moveCamera(me)
        } else {
            m.easeCamera(CameraUpdateFactory.zoomTo(z), 250)
        }
    }

    /**
     * Preference keys, file names, zoom limits and request codes shared by the methods above.
     */
    companion object {
        const val PREFS = "rmtrack"
        const val TRACK_FILE = "track.gpx"
        const val P_MODE = "mode"
        const val P_REV = "reversed"
        const val P_NAME = "trackName"
        const val P_AUTO = "autoDownload"
        const val P_HEADUP = "headingUp"
        const val P_OFFLINE = "offline"
        const val P_RADIUS = "corridorKm"
        const val P_LANG = "language"
        const val P_RT_KIND = "routeToKind"
        const val P_RT_LEVEL = "routeToLevel"
        private const val ROUTE_FILE = "ruta-a-un-punto.gpx"
        private const val MIN_ZOOM = 3.0
        private const val MAX_ZOOM = 19.0
        /**
         * Request codes tell apart the results in onActivityResult and onRequestPermissionsResult.
         */
        private const val REQ_GPX = 1
        private const val REQ_PERM = 2
        private const val REQ_ZONES = 3
        private const val REQ_ACCOUNT = 4
        private const val REQ_GROUP = 5

        private const val COURSE_HOLD_MS = 8_000L  // rumbo GPS válido este tiempo tras medirlo

        // Se recuerda mientras viva el proceso que se negó el permiso de ubicación.
        private var permsDeclined = false

        /** A route type button: the chosen type goes into [chosenKind] and the dialog repaints. */
        @JvmStatic
        fun handleKindClick(chosenKind: Ref.ObjectRef<RouteTo.Kind>, kind: RouteTo.Kind, kindButtons: LinkedHashMap<RouteTo.Kind, TextView>,
                            levelButtons: LinkedHashMap<RouteTo.Level, TextView>, description: TextView,
                            chosenLevel: Ref.ObjectRef<RouteTo.Level>, activity: MainActivity, view: View): Any? {
            chosenKind.element = kind
            activity.paintRoute(kindButtons, levelButtons, description, kind, chosenLevel.element)
            return Unit
        }

        /** A difficulty button: the chosen level goes into [chosenLevel] and the dialog repaints. */
        @JvmStatic
        fun handleLevelClick(chosenLevel: Ref.ObjectRef<RouteTo.Level>, level: RouteTo.Level, kindButtons: LinkedHashMap<RouteTo.Kind, TextView>,
                             levelButtons: LinkedHashMap<RouteTo.Level, TextView>, description: TextView,
                             chosenKind: Ref.ObjectRef<RouteTo.Kind>, activity: MainActivity, view: View): Any? {
            chosenLevel.element = level
            activity.paintRoute(kindButtons, levelButtons, description, chosenKind.element, level)
            return Unit
        }
    }
}
