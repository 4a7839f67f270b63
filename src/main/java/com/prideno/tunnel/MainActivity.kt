/*
 * Hosts the single screen of a per-app VPN client, where the user picks launcher apps for the
 * tunnel, manages local trial and premium access, and installs updates. On creation it restores
 * the saved package selection, builds the whole view tree in code, lists launcher apps and checks
 * for an update on a background thread. The connect button drives a small in-memory state machine
 * that sends connect and disconnect intents to the VPN service, and access dates live in
 * SharedPreferences. The update flow runs from the dialog through DownloadManager and a runtime
 * receiver to a signature check, then to the system installer, and onResume retries the install
 * after the user grants install permission.
 */
package com.prideno.tunnel

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.FileProvider
import com.prideno.tunnel.beta.ElyBetaApiClient
import com.prideno.tunnel.update.AppUpdateChecker
import com.prideno.tunnel.update.UpdateInfo
import com.prideno.tunnel.vpn.HiddifyVpnService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Used both as the MIME type of the DownloadManager request and as the data type of the installer
 * intent, so the downloaded file and the install request agree.
 */
private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

class MainActivity : AppCompatActivity() {
    private lateinit var appsContainer: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var countText: TextView
    private lateinit var stateText: TextView
    private lateinit var connectButton: AppCompatButton
    private lateinit var glowView: View
    /**
     * Registered only while an update download is in flight; a new download replaces the old one,
     * and onDestroy drops it.
     */
    private var updateDownloadReceiver: BroadcastReceiver? = null
    /**
     * Starts at -1 so no real download matches it; the receiver also ignores any id of 0 or less
     * before comparing.
     */
    private var updateDownloadId: Long = -1L
    /**
     * Keeps the downloaded APK across the trip to the unknown-sources settings screen, so onResume
     * can retry the install; it is cleared once the installer is launched or the signature check
     * fails.
     */
    private var pendingInstallApkFile: File? = null

    /**
     * Holds only the "selected_packages" string set, which mirrors selectedPackages.
     */
    private val prefs by lazy { getSharedPreferences("ely_tunnel_selected_apps", Context.MODE_PRIVATE) }
    /**
     * Ties the result of the VPN consent activity back to onActivityResult.
     */
    private val vpnPermissionRequestCode = 7001
    /**
     * Holds the access keys: trial_used, trial_until_ms, premium_active, premium_until_ms and
     * beta_until_text.
     */
    private val accountPrefs by lazy { getSharedPreferences("ely_tunnel_account", Context.MODE_PRIVATE) }
    /**
     * Written only by downloadUpdateAndOpenInstaller, which records the pending post-update
     * version code, name and changelog there.
     */
    private val runtimePrefs by lazy { getSharedPreferences("ely_tunnel_runtime", Context.MODE_PRIVATE) }

    private fun nowMs(): Long = System.currentTimeMillis()

    /**
     * A missing key reads as 0, so a fresh install has no active trial.
     */
    private fun isTrialActive(): Boolean {
        val until = accountPrefs.getLong("trial_until_ms", 0L)
        return until > nowMs()
    }

    /**
     * The premium_active flag wins on its own, whatever premium_until_ms holds; the end time
     * counts only while the flag is false.
     */
    private fun isPremiumActive(): Boolean {
        if (accountPrefs.getBoolean("premium_active", false)) return true
        val until = accountPrefs.getLong("premium_until_ms", 0L)
        return until > nowMs()
    }

    private fun isAccessActive(): Boolean = isTrialActive() || isPremiumActive()

    private fun trialWasUsed(): Boolean = accountPrefs.getBoolean("trial_used", false)

    /**
     * Rounds up to whole hours, so any remaining fraction counts as a full hour: 1 ms left gives
     * 1, 3,600,000 ms gives 1, 3,600,001 ms gives 2, and a past time gives 0.
     */
    private fun hoursLeft(untilMs: Long): Long {
        val msLeft = untilMs - nowMs()
        if (msLeft <= 0L) return 0L
        return ((msLeft + 3_599_999L) / 3_600_000L)
    }

    /**
     * Formats with the device's default locale and time zone, for example 05.03.2025 14:07.
     */
    private fun formatAccessDateTime(untilMs: Long): String {
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        return sdf.format(Date(untilMs))
    }

    /**
     * Order matters: premium with a future end date shows that date; premium_active with a past or
     * zero end date still reports premium, only without a date; after that comes an active trial,
     * then a used trial, then the offer of a trial.
     */
    private fun accessStatusText(): String {
        val trialUntil = accountPrefs.getLong("trial_until_ms", 0L)
        val premiumUntil = accountPrefs.getLong("premium_until_ms", 0L)
        return when {
            isPremiumActive() && premiumUntil > nowMs() -> "Статус: Premium активен до ${formatAccessDateTime(premiumUntil)}"
            isPremiumActive() -> "Статус: Premium активен"
            isTrialActive() -> "Статус: Trial активен до ${formatAccessDateTime(trialUntil)}"
            trialWasUsed() -> "Статус: Trial уже использован. Нужен Premium."
            else -> "Статус: доступ не активен. Можно включить Trial 24 часа."
        }
    }

    /**
     * The trial can be taken only once: trial_used is set together with the end time, 24 × 60 × 60
     * × 1000 = 86,400,000 ms from now.
     */
    private fun activateTrialLocal() {
        if (trialWasUsed()) {
            stateText.text = "Trial уже использован"
            return
        }
        val until = nowMs() + 24L * 60L * 60L * 1000L
        accountPrefs.edit()
            .putBoolean("trial_used", true)
            .putLong("trial_until_ms", until)
            .apply()
        stateText.text = "Trial 24 часа активен. Можно подключаться"
    }

    private fun activatePremiumLocal() {
        // Thirty days are 2,592,000,000 ms, which is more than Int.MAX_VALUE (2,147,483,647), so
        // every factor is a Long literal to keep the product from overflowing.
        val until = nowMs() + 30L * 24L * 60L * 60L * 1000L
        accountPrefs.edit()
            .putBoolean("premium_active", true)
            .putLong("premium_until_ms", until)
            .apply()
        stateText.text = "Premium активен на 30 дней. Можно подключаться"
    }

    /**
     * Clears premium and the trial end time but keeps trial_used, so after a reset the trial
     * cannot be started again; the tunnel is also stopped because access is gone.
     */
    private fun resetLocalAccess() {
        accountPrefs.edit()
            .putBoolean("premium_active", false)
            .putLong("premium_until_ms", 0L)
            .putLong("trial_until_ms", 0L)
            .apply()
        stopRealVpn()
        // Set after stopRealVpn, because applyStateUi inside it would otherwise overwrite this
        // text.
        stateText.text = "Доступ сброшен"
    }

    /**
     * onConnectPressed ignores taps in CONNECTING and VERIFYING, starts from DISCONNECTED, and
     * stops from CONNECTED or ERROR.
     */
    private enum class TunnelState {
        DISCONNECTED,
        CONNECTING,
        VERIFYING,
        CONNECTED,
        ERROR
    }

    /**
     * One row of the app list; packageName is the key stored in the selection and used for
     * de-duplication.
     */
    private data class UiApp(
        val label: String,
        val packageName: String
    )

    /**
     * Loaded from prefs in onCreate and written back by saveSelected after every checkbox change.
     */
    private val selectedPackages = mutableSetOf<String>()
    /**
     * Filled once in onCreate; the search filters this list rather than querying the package
     * manager again.
     */
    private var allApps: List<UiApp> = emptyList()
    /**
     * Lives only in memory and starts as DISCONNECTED whenever the activity is created; it is not
     * read back from the service.
     */
    private var currentState: TunnelState = TunnelState.DISCONNECTED
    /**
     * Runs the delayed connection check on the main thread, where the views may be touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * buildUi must run first because the later calls use the lateinit views it assigns; the
     * selection is loaded before renderApps so the checkboxes come up already ticked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedPackages.addAll(prefs.getStringSet("selected_packages", emptySet()).orEmpty())
        buildUi()
        loadInstalledApps()
        renderApps()
        updateSelectionInfo()
        applyStateUi()
        checkForAppUpdate()
    }

    /**
     * A FrameLayout stacks a dimmed full-screen background image under a vertical column holding
     * the title, status text, app panel and a fixed 260 dp button area; the panel has weight 1, so
     * it takes whatever height is left.
     */
    private fun buildUi() {
        val root = FrameLayout(this)

        val bg = ImageView(this).apply {
            setImageResource(R.drawable.main_bg_ely)
            alpha = 0.68f
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(bg)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(16))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        val title = TextView(this).apply {
            text = "ElyTunnel"
            setTextColor(Color.rgb(11, 18, 32))
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_HORIZONTAL
            letterSpacing = 0.02f
        }

        val subtitle = TextView(this).apply {
            text = "Выберите приложения для туннеля Ely"
            setTextColor(Color.rgb(11, 18, 32))
            textSize = 14f
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(5), 0, 0)
        }

        stateText = TextView(this).apply {
            setTextColor(Color.rgb(11, 18, 32))
            textSize = 16f
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(8), 0, dp(8))
        }

        val appPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedDrawable(
                fillColor = Color.argb(132, 255, 255, 255),
                radiusDp = 24,
                strokeColor = Color.argb(80, 255, 255, 255),
                strokeDp = 1
            )
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }

        countText = TextView(this).apply {
            setTextColor(Color.rgb(11, 18, 32))
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }

        // Every keystroke calls renderApps, which rebuilds the visible list from allApps using the
        // current query.
        searchInput = EditText(this).apply {
            hint = "Поиск приложения"
            setHintTextColor(Color.argb(150, 11, 18, 32))
            setTextColor(Color.rgb(11, 18, 32))
            textSize = 15f
            background = roundedDrawable(Color.argb(150, 255, 255, 255), 18, Color.argb(55, 11, 18, 32), 1)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            isSingleLine = true
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderApps()
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }

        appsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // isFillViewport lets the app column stretch to the scroll height, so the "no apps"
        // message still sits in the panel when the list is short.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(appsContainer, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        appPanel.addView(countText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        appPanel.addView(space(10))
        appPanel.addView(searchInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        appPanel.addView(space(12))
        // A height of 0 with weight 1 makes the scroll view fill the panel below the counter and
        // the search field.
        appPanel.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val circleArea = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260))
        }

        // The glow is 132 dp wide with a 121 dp bottom margin, so its center sits at 121 + 66 =
        // 187 dp from the bottom, the same as the 126 dp button (124 + 63 = 187); it shows as a 3
        // dp colored ring around the button.
        glowView = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(dp(132), dp(132), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
                bottomMargin = dp(121)
            }
        }

        connectButton = AppCompatButton(this).apply {
            text = "Ely"
            textSize = 31f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            isAllCaps = false
            setPadding(0, 0, 0, 0)
            background = circleDrawable(Color.rgb(244, 246, 251))
            setOnClickListener { onConnectPressed() }
            layoutParams = FrameLayout.LayoutParams(dp(126), dp(126), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
                bottomMargin = dp(124)
            }
        }

        val accountButton = AppCompatButton(this).apply {
            text = "Аккаунт"
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = roundedDrawable(Color.rgb(74, 103, 133), 28)
            setOnClickListener { showAccountDialog() }
            layoutParams = FrameLayout.LayoutParams(dp(138), dp(48), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
                bottomMargin = dp(56)
            }
        }

        // Added before the connect button so the glow is drawn behind it.
        circleArea.addView(glowView)
        circleArea.addView(connectButton)
        circleArea.addView(accountButton)

        content.addView(title)
        content.addView(subtitle)
        content.addView(stateText)
        content.addView(appPanel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(space(8))
        content.addView(circleArea)
        root.addView(content)
        setContentView(root)
    }

    /**
     * The access length comes from result.days: for example 20 days gives 20 × 86,400,000 =
     * 1,728,000,000 ms from now. premium_active is also set to true, so isPremiumActive stays true
     * after that end time.
     */
    private fun activateBetaPremiumRemote() {
        stateText.text = "Активируем Beta Premium..."
        ElyBetaApiClient.activateBeta(this) { result ->
            if (result.ok) {
                val until = nowMs() + result.days * 24L * 60L * 60L * 1000L
                accountPrefs.edit()
                    .putBoolean("premium_active", true)
                    .putLong("premium_until_ms", until)
                    .putString("beta_until_text", result.betaUntilText)
                    .apply()
                stateText.text = "${result.message}. Можно подключаться"
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
            } else {
                // On failure nothing in accountPrefs changes; only the message is shown.
                stateText.text = result.message
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sends a fixed plain-text invitation through the system chooser, so the user picks the target
     * app.
     */
    private fun shareBetaTest() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Ely Access Beta")
            putExtra(
                Intent.EXTRA_TEXT,
                "Идёт закрытое тестирование Ely Access. Только для Android.\n\n" +
                    "Просим протестировать оба VPN-приложения:\n" +
                    "1. ElyVPN Classic — классический VPN на весь телефон.\n" +
                    "2. ElyTunnel — VPN с выбором приложений.\n\n" +
                    "Скачать:\nhttps://downloads.example\n\n" +
                    "Beta-код:\nELYBETA20\n\n" +
                    "Тестовый Premium-доступ: 20 дней.\n\n" +
                    "Приложения собирают только технические логи подключения, ошибок, Wi-Fi/4G, переподключений и статуса VPN.\n" +
                    "Не собираются сайты, история браузера, трафик, сообщения, файлы, пароли и личный контент."
            )
        }
        startActivity(Intent.createChooser(shareIntent, "Поделиться тестом Ely Access"))
    }

    /**
     * The input is sent as typed; an empty field is sent as an empty string, and the reply message
     * is shown both as a toast and in the status line.
     */
    private fun showFeedbackDialog() {
        val input = EditText(this).apply {
            hint = "Опишите проблему, пожелание или что проверить"
            minLines = 3
            isSingleLine = false
        }

        AlertDialog.Builder(this)
            .setTitle("Отзыв / пожелание")
            .setMessage("Напишите, что работает плохо, что улучшить или какая сеть была активна: Wi-Fi / 4G.")
            .setView(input)
            .setPositiveButton("Отправить") { _, _ ->
                val message = input.text?.toString().orEmpty()
                ElyBetaApiClient.sendFeedback(this, message) { result ->
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    stateText.text = result.message
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * The status line is read when the dialog opens and does not refresh while it stays open.
     */
    private fun showBetaToolsDialog() {
        val msg = """
            Закрытое тестирование Ely Access

            Beta-код: ELYBETA20
            Доступ: Beta Premium на 20 дней

            Можно:
            • активировать Beta Premium
            • поделиться тестом
            • отправить отзыв или пожелание

            ${accessStatusText()}
        """.trimIndent()

        AlertDialog.Builder(this)
            .setTitle("Beta тест")
            .setMessage(msg)
            .setPositiveButton("Активировать Beta") { _, _ -> activateBetaPremiumRemote() }
            .setNegativeButton("Поделиться") { _, _ -> shareBetaTest() }
            .setNeutralButton("Отзыв") { _, _ -> showFeedbackDialog() }
            .show()
    }

    /**
     * The three buttons lead to remote beta activation, the beta tools dialog and a local access
     * reset; the status line is computed at the moment the dialog opens.
     */
    private fun showAccountDialog() {
        val msg = """
            ElyTunnel Access · 1.0.15-beta

            Выборочный туннель для приложений:
            YouTube, Telegram и другие выбранные приложения идут через Ely.
            Банки, Госуслуги и остальные приложения остаются на обычном канале.

            Доступ:
            • Trial 24 часа без регистрации
            • Premium 299 ₽ / месяц
            • Premium 2400 ₽ / год
            • 1 устройство

            ${accessStatusText()}

            Восстановление:
            • Telegram-привязка будет основным способом восстановления Premium
            • Recovery-код оставим только как запасной вариант

            Beta-тест:
            • Beta-код ELYBETA20
            • Beta Premium на 20 дней
            • технические логи уже подключены
            • отзывы можно отправить прямо из приложения.
        """.trimIndent()

        AlertDialog.Builder(this)
            .setTitle("Аккаунт")
            .setMessage(msg)
            .setPositiveButton("Beta 20 дней") { _, _ -> activateBetaPremiumRemote() }
            .setNegativeButton("Тест / отзыв") { _, _ -> showBetaToolsDialog() }
            .setNeutralButton("Сброс") { _, _ -> resetLocalAccess() }
            .show()
    }

    /**
     * In DISCONNECTED, without active access the account dialog opens instead of connecting;
     * otherwise VpnService.prepare returns an intent only when the user still has to grant VPN
     * consent, and null when consent already exists, in which case the tunnel starts at once.
     */
    private fun onConnectPressed() {
        when (currentState) {
            TunnelState.DISCONNECTED -> {
                if (!isAccessActive()) {
                    showAccountDialog()
                    return
                }

                val prepareIntent = VpnService.prepare(this)
                if (prepareIntent != null) {
                    @Suppress("DEPRECATION")
                    startActivityForResult(prepareIntent, vpnPermissionRequestCode)
                } else {
                    startRealVpn()
                }
            }
            // Taps during these states are ignored, so repeated taps cannot start the service
            // twice while the delayed check is pending.
            TunnelState.CONNECTING -> Unit
            TunnelState.VERIFYING -> Unit
            TunnelState.CONNECTED,
            TunnelState.ERROR -> stopRealVpn()
        }
    }

    /**
     * Only an OK result for the VPN consent request starts the tunnel; a refusal leaves the state
     * DISCONNECTED.
     */
    @Deprecated("Deprecated in Android framework, OK for this simple VPN permission flow")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == vpnPermissionRequestCode && resultCode == Activity.RESULT_OK) {
            startRealVpn()
        }
    }

    /**
     * The state is set to CONNECTING and drawn before the service starts, so the button turns
     * yellow at once and the delayed check below has a state to test.
     */
    private fun startRealVpn() {
        currentState = TunnelState.CONNECTING
        applyStateUi()

        val intent = Intent(this, HiddifyVpnService::class.java).apply {
            action = HiddifyVpnService.ACTION_CONNECT
        }
        // startForegroundService requires API 26 or higher; the service has to call
        // startForeground soon after it starts.
        startForegroundService(intent)

        // After a fixed 1800 ms the state becomes CONNECTED if the service runs the core, else
        // ERROR; the state check drops the change if the user disconnected or the state moved on
        // in the meantime.
        mainHandler.postDelayed({
            if (currentState == TunnelState.CONNECTING) {
                currentState = if (HiddifyVpnService.isRunning) TunnelState.CONNECTED else TunnelState.ERROR
                applyStateUi()
            }
        }, 1800L)
    }

    /**
     * The state becomes DISCONNECTED at once, without waiting for the service; a still pending
     * 1800 ms check then finds the state is no longer CONNECTING and does nothing.
     */
    private fun stopRealVpn() {
        val intent = Intent(this, HiddifyVpnService::class.java).apply {
            action = HiddifyVpnService.ACTION_DISCONNECT
        }
        startService(intent)

        currentState = TunnelState.DISCONNECTED
        applyStateUi()
    }

    /**
     * One color per state tints both the button text and the glow; the glow uses the same RGB with
     * alpha 62 out of 255, for example CONNECTED gives argb(62, 65, 182, 73).
     */
    private fun applyStateUi() {
        val color = when (currentState) {
            TunnelState.DISCONNECTED -> Color.rgb(74, 103, 133)
            TunnelState.CONNECTING -> Color.rgb(184, 177, 90)
            TunnelState.VERIFYING -> Color.rgb(184, 177, 90)
            TunnelState.CONNECTED -> Color.rgb(65, 182, 73)
            TunnelState.ERROR -> Color.rgb(190, 80, 80)
        }

        stateText.setTextColor(Color.rgb(11, 18, 32))
        // This overwrites any message set earlier, so callers that want their own text set it
        // after calling this.
        stateText.text = when (currentState) {
            TunnelState.DISCONNECTED -> "Нажмите для подключения"
            TunnelState.CONNECTING -> "Подключение..."
            TunnelState.VERIFYING -> "Проверяем соединение..."
            TunnelState.CONNECTED -> "Подключено"
            TunnelState.ERROR -> "Timeout. Нажмите для отключения"
        }

        connectButton.setTextColor(color)
        glowView.background = glowDrawable(
            Color.argb(
                62,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            )
        )
    }

    /**
     * Runs the update lookup on a plain thread to keep it off the main thread, and does nothing
     * when the checker returns null, the APK URL is blank, or the remote version code is not
     * greater than the installed one; only the dialog hops back to the UI thread.
     */
    private fun checkForAppUpdate() {
        Thread {
            val update = AppUpdateChecker.checkTunnel() ?: return@Thread
            val currentVersionCode = getCurrentVersionCode()

            if (update.apkUrl.isBlank()) return@Thread
            if (update.latestVersionCode <= currentVersionCode) return@Thread

            runOnUiThread {
                showUpdateDialog(update, currentVersionCode)
            }
        }.start()
    }

    /**
     * forceUpdate changes only the negative button label and turns off back and outside-tap
     * dismissal; the negative button still closes the dialog.
     */
    private fun showUpdateDialog(update: UpdateInfo, currentVersionCode: Long) {
        val msg = buildString {
            append("Доступна новая версия ElyTunnel: ")
            append(update.versionName)
            append("\n\n")
            append(update.changelog)
            append("\n\nТекущая версия: ")
            append(currentVersionCode)
            append("\nНовая версия: ")
            append(update.latestVersionCode)
            append("\n\nНажмите «Обновить». ElyTunnel сам скачает APK и сразу откроет окно установки.")
        }

        AlertDialog.Builder(this)
            .setTitle("Обновление ElyTunnel")
            .setMessage(msg)
            .setPositiveButton("Обновить") { _, _ ->
                downloadUpdateAndOpenInstaller(update)
            }
            .setNegativeButton(if (update.forceUpdate) "Закрыть" else "Позже") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(!update.forceUpdate)
            .show()
    }

    /**
     * The post-update notice data is saved before the download starts. The file name carries the
     * version code, for example elytunnel-16.apk in the app's external Downloads folder, and an
     * old file with that name is deleted first; a failed delete is ignored.
     */
    private fun downloadUpdateAndOpenInstaller(update: UpdateInfo) {
        runtimePrefs.edit()
            .putLong("pending_post_update_notice_version_code", update.latestVersionCode.toLong())
            .putString("pending_post_update_version_name", update.versionName)
            .putString("pending_post_update_changelog", update.changelog)
            .apply()

        val apkFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "elytunnel-${update.latestVersionCode}.apk")

        runCatching {
            if (apkFile.exists()) {
                apkFile.delete()
            }
        }

        pendingInstallApkFile = apkFile

        // DownloadManager is a system service, so the non-null assertion relies on the platform
        // always providing it.
        val downloadManager = getSystemService(DownloadManager::class.java)!!
        val request = DownloadManager.Request(Uri.parse(update.apkUrl)).apply {
            setTitle("ElyTunnel ${update.versionName}")
            setDescription("Скачивание обновления ElyTunnel")
            setMimeType(APK_MIME_TYPE)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(apkFile))
        }

        // The receiver is registered before enqueue so a completion broadcast for this download
        // has a listener; the returned id becomes the only id it accepts.
        registerUpdateDownloadReceiver(downloadManager)
        updateDownloadId = downloadManager.enqueue(request)

        Toast.makeText(
            this,
            "Скачиваем обновление ElyTunnel. После скачивания откроется установка.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Any earlier receiver is removed first, so at most one stays registered and only the latest
     * download id is handled.
     */
    private fun registerUpdateDownloadReceiver(downloadManager: DownloadManager) {
        unregisterUpdateDownloadReceiver()

        updateDownloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Broadcasts arrive for every download in the system; anything other than the id
                // stored in updateDownloadId is ignored.
                if (completedId <= 0L || completedId != updateDownloadId) return
                handleUpdateDownloadCompleted(downloadManager, completedId)
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 the overload taking an export flag is used, with RECEIVER_NOT_EXPORTED;
        // older versions use the overload without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateDownloadReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(updateDownloadReceiver, filter)
        }
    }

    /**
     * Reads the final status of this download from DownloadManager. The return inside use leaves
     * the whole method when the cursor is empty. Statuses other than successful or failed do
     * nothing, and any exception from the query becomes one generic error toast.
     */
    private fun handleUpdateDownloadCompleted(downloadManager: DownloadManager, downloadId: Long) {
        val query = DownloadManager.Query().setFilterById(downloadId)
        runCatching {
            downloadManager.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) return
                val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                // A missing status column gives -1, which matches no branch, so nothing happens.
                val status = if (statusColumn >= 0) cursor.getInt(statusColumn) else -1
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Toast.makeText(this, "Обновление скачано. Открываем установку.", Toast.LENGTH_LONG).show()
                        pendingInstallApkFile?.let { installDownloadedApk(it) }
                    }
                    DownloadManager.STATUS_FAILED -> {
                        Toast.makeText(this, "Не удалось скачать обновление. Попробуйте ещё раз.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.onFailure {
            Toast.makeText(this, "Ошибка обработки скачанного обновления.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Checks run in a fixed order: the file exists, its signature matches the installed app,
     * install permission is granted, and only then the installer opens. Each failed check stops
     * here with its own toast.
     */
    private fun installDownloadedApk(apkFile: File) {
        if (!apkFile.exists()) {
            Toast.makeText(this, "Файл обновления не найден.", Toast.LENGTH_LONG).show()
            return
        }

        // A file that fails the check is deleted and forgotten, so onResume will not retry it.
        if (!isSignedLikeInstalledApp(apkFile)) {
            pendingInstallApkFile = null
            runCatching { apkFile.delete() }
            Toast.makeText(this, "Файл обновления не прошёл проверку подписи.", Toast.LENGTH_LONG).show()
            return
        }

        // The file is kept pending while the user visits the settings screen for this package;
        // onResume calls this method again once permission is granted.
        if (!canInstallPackages()) {
            pendingInstallApkFile = apkFile
            Toast.makeText(
                this,
                "Android попросит разрешить установку обновлений из ElyTunnel. После разрешения вернитесь в приложение.",
                Toast.LENGTH_LONG
            ).show()
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }

        pendingInstallApkFile = null
        // The authority is the package name plus ".fileprovider"; FileProvider.getUriForFile
        // throws when no provider with that authority covers the file's path.
        val apkUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            // The read grant lets the installer open the content URI, which a plain file URI
            // cannot give it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        runCatching {
            startActivity(intent)
        }.onFailure {
            Toast.makeText(this, "Не удалось открыть установку APK.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * PackageManager.canRequestPackageInstalls reports whether the user has allowed this app to
     * install packages.
     */
    private fun canInstallPackages(): Boolean {
        return packageManager.canRequestPackageInstalls()
    }

    /**
     * Returns true only when the APK has the same package name as this app and its signers cover
     * every signer of the installed copy; any missing data or exception gives false.
     */
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean = runCatching {
        val pm = packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return@runCatching false
            if (archive.packageName != packageName) return@runCatching false
            val archiveInfo = archive.signingInfo ?: return@runCatching false
            val installedInfo = pm.getPackageInfo(packageName, flags).signingInfo ?: return@runCatching false
            // With one signer the signing certificate history is compared, so an APK signed with a
            // rotated key still matches when the installed signer appears in that history; with
            // several signers the current signer set is used.
            val archiveSigners = if (archiveInfo.hasMultipleSigners()) {
                archiveInfo.apkContentsSigners
            } else {
                archiveInfo.signingCertificateHistory
            } ?: return@runCatching false
            val current = installedInfo.apkContentsSigners ?: return@runCatching false
            // An empty installed signer list gives false, because all would otherwise be true on
            // an empty list.
            current.isNotEmpty() && current.all { signer -> archiveSigners.any { it == signer } }
        } else {
            @Suppress("DEPRECATION")
            val flags = PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return@runCatching false
            if (archive.packageName != packageName) return@runCatching false
            @Suppress("DEPRECATION")
            val archiveSigners = archive.signatures ?: return@runCatching false
            @Suppress("DEPRECATION")
            val current = pm.getPackageInfo(packageName, flags).signatures ?: return@runCatching false
            // Before API 28 the counts must also match, so with no duplicate entries the two
            // signer sets must be equal, not just overlap.
            current.isNotEmpty() && archiveSigners.size == current.size &&
                current.all { signer -> archiveSigners.any { it == signer } }
        }
    }.getOrDefault(false)

    /**
     * longVersionCode from API 28 on; older versions widen the int versionCode so both paths
     * compare as Long against the update.
     */
    private fun getCurrentVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; runCatching swallows that,
     * and the field is cleared either way.
     */
    private fun unregisterUpdateDownloadReceiver() {
        val receiver = updateDownloadReceiver ?: return
        runCatching { unregisterReceiver(receiver) }
        updateDownloadReceiver = null
    }

    /**
     * Picks up a pending install after the user comes back from the unknown-sources settings
     * screen; nothing happens while permission is still missing or the file is gone.
     */
    override fun onResume() {
        super.onResume()
        val pending = pendingInstallApkFile
        if (pending != null && pending.exists() && canInstallPackages()) {
            installDownloadedApk(pending)
        }
    }

    /**
     * Unregisters the receiver before the activity goes away, so no broadcast reaches a destroyed
     * activity.
     */
    override fun onDestroy() {
        unregisterUpdateDownloadReceiver()
        super.onDestroy()
    }

    /**
     * Lists apps with a launcher activity and drops this app, entries with a blank label, any
     * package name containing "ely" in any letter case, and labels matching this product's own
     * names. One app with several launcher activities appears once, and the list is sorted by
     * lower-cased label.
     */
    private fun loadInstalledApps() {
        val pm = packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // MATCH_ALL also asks for components that default matching filters out, such as disabled
        // ones.
        allApps = pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
            .mapNotNull { resolveInfo ->
                val pkg = resolveInfo.activityInfo?.packageName ?: return@mapNotNull null
                val label = resolveInfo.loadLabel(pm)?.toString()?.trim().orEmpty()
                if (pkg == packageName) return@mapNotNull null
                if (label.isBlank()) return@mapNotNull null
                if (pkg.contains("ely", ignoreCase = true)) return@mapNotNull null
                if (label.contains("ElyVPN", ignoreCase = true)) return@mapNotNull null
                if (label.contains("Ely VPN", ignoreCase = true)) return@mapNotNull null
                if (label.contains("ElyTunnel", ignoreCase = true)) return@mapNotNull null
                if (label.contains("Ely Tunnel", ignoreCase = true)) return@mapNotNull null
                UiApp(label = label, packageName = pkg)
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
    }

    /**
     * Rebuilds every row from scratch on each call. The query is trimmed and lower-cased and
     * matches either the label or the package name, for example "gram" matches a package name
     * containing it even when the label does not.
     */
    private fun renderApps() {
        appsContainer.removeAllViews()
        val query = searchInput.text?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val filtered = if (query.isBlank()) {
            allApps
        } else {
            allApps.filter { app ->
                app.label.lowercase(Locale.ROOT).contains(query) ||
                    app.packageName.lowercase(Locale.ROOT).contains(query)
            }
        }

        // An empty result shows a single message row instead of an empty panel.
        if (filtered.isEmpty()) {
            appsContainer.addView(TextView(this).apply {
                text = "Приложения не найдены"
                setTextColor(Color.rgb(11, 18, 32))
                textSize = 15f
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(24), 0, dp(24))
            })
            return
        }

        filtered.forEach { app ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = roundedDrawable(Color.argb(112, 255, 255, 255), 18, Color.argb(40, 11, 18, 32), 1)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(8)
                }
            }

            val checkBox = CheckBox(this).apply {
                text = app.label
                setTextColor(Color.rgb(11, 18, 32))
                textSize = 16f
                // isChecked is set before the listener is attached, so building the rows does not
                // count as a change and does not trigger a save or a disconnect.
                isChecked = selectedPackages.contains(app.packageName)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedPackages.add(app.packageName) else selectedPackages.remove(app.packageName)
                    saveSelected()
                    updateSelectionInfo()
                    // Any change while not DISCONNECTED stops the tunnel, shows DISCONNECTED and
                    // asks for a new connection.
                    resetConnectionAfterAppListChange()
                }
            }

            val packageText = TextView(this).apply {
                text = app.packageName
                setTextColor(Color.argb(175, 11, 18, 32))
                textSize = 11f
                // The 42 dp left padding lines the package name up under the checkbox label rather
                // than under the box.
                setPadding(dp(42), 0, 0, 0)
            }

            row.addView(checkBox)
            row.addView(packageText)
            appsContainer.addView(row)
        }
    }

    /**
     * The tunnel only picks up a new app list on a fresh connection, so any running or failed
     * state is stopped; the message is set after stopRealVpn because applyStateUi inside it writes
     * the default text.
     */
    private fun resetConnectionAfterAppListChange() {
        if (currentState != TunnelState.DISCONNECTED) {
            stopRealVpn()
            stateText.text = "Список приложений изменён. Подключитесь заново"
        }
    }

    private fun updateSelectionInfo() {
        countText.text = "Выбрано приложений: ${selectedPackages.size}"
    }

    private fun saveSelected() {
        // toSet stores a snapshot copy, not the mutable set, so later edits to selectedPackages
        // reach storage only through the next save.
        prefs.edit().putStringSet("selected_packages", selectedPackages.toSet()).apply()
    }

    /**
     * The stroke is added only when both a color and a width above 0 are passed, so the
     * two-argument form gives a plain filled rounded rectangle.
     */
    private fun roundedDrawable(
        fillColor: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
        strokeDp: Int = 0
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(fillColor)
            if (strokeColor != null && strokeDp > 0) {
                setStroke(dp(strokeDp), strokeColor)
            }
        }
    }

    private fun circleDrawable(fillColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
        }
    }

    /**
     * Builds the same plain oval as circleDrawable, used for the translucent glow behind the
     * button.
     */
    private fun glowDrawable(fillColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
        }
    }

    /**
     * A full-width empty view used as vertical spacing in linear layouts.
     */
    private fun space(heightDp: Int): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp))
        }
    }

    /**
     * Truncates rather than rounds: at density 2.75, 22 dp gives 60.5, which becomes 60 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
