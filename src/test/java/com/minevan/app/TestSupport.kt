package com.minevan.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.minevan.app.data.ApiService
import com.minevan.app.data.SessionRepository
import com.minevan.app.data.TicketsCache
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The replacement API server of stubs/, run as its README says, on a free port. */
class StubServer(vararg options: String) : AutoCloseable {
    private val lines = mutableListOf<String>()
    private val process: Process
    val baseUrl: String

    init {
        val root = File(System.getProperty("project.basedir") ?: ".")
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(listOf(java, "stubs/StubApiServer.java", "--port", "0") + options)
            .directory(root).redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        val first = reader.readLine() ?: error("stub server did not start")
        baseUrl = first.substringAfter("Listening on ").trim()
        check(baseUrl.startsWith("http://127.0.0.1:")) { "unexpected stub output: $first" }
        Thread { reader.forEachLine { synchronized(lines) { lines.add(it) } } }.apply { isDaemon = true }.start()
        System.setProperty("scanner.api.url", baseUrl)
    }

    private val taken = mutableMapOf<String, Int>()

    /** The newest sign-in code the server "emailed" to this address, read from its console. */
    fun codeFor(email: String): String {
        fun mails() = synchronized(lines) { lines.filter { it.startsWith("EMAIL to $email:") } }
        waitUntil { mails().size > (taken[email] ?: 0) }
        val all = mails()
        taken[email] = all.size
        return all.last().substringAfterLast(' ')
    }

    fun console() = synchronized(lines) { lines.toList() }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Another staff member's device: signs in on its own and calls the stub directly. */
class StubClient(private val server: StubServer, email: String = "other@example.com") {
    private val http = OkHttpClient()
    private var token = ""

    init {
        post("/api/mobile/auth/request-otp", """{"email":"$email"}""")
        val answer = post("/api/mobile/auth/verify-otp", """{"email":"$email","token":"${server.codeFor(email)}"}""")
        token = JSONObject(answer).getJSONObject("data").getString("accessToken")
    }

    fun post(path: String, json: String): String {
        val request = Request.Builder().url(server.baseUrl + path)
            .post(json.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $token")
            .build()
        return http.newCall(request).execute().use { it.body!!.string() }
    }
}

/** Runs the main looper a frame at a time and waits for background work until the condition holds. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

private val connectivity get() =
RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

/** Connects or disconnects the device's network, telling the registered callbacks. */
@Suppress("DEPRECATION")
fun setOnline(online: Boolean) {
    val shadow = shadowOf(connectivity)
    if (online) {
        shadow.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadow.setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadow.networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    } else {
        val lost = connectivity.activeNetwork
        shadow.setActiveNetworkInfo(null)
        shadow.networkCallbacks.forEach { it.onLost(lost!!) }
    }
}

/** Lets the camera screen start without asking. */
fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)

/** Lets the main looper's clock run on, e.g. past the splash. */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Clears what outlives a test in this JVM: the app's files, the one DataStore, and the view model
 * factory that lifecycle keeps for the first Application it saw.
 */
fun clearStoredState() = runBlocking {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    TicketsCache(RuntimeEnvironment.getApplication()).clearAll()
    val repository = SessionRepository(RuntimeEnvironment.getApplication())
    repository.clear()
    repository.setShowPastScanEvents(false)
}

/**
 * A test against a fresh stubs/ server and cleared storage. Activities it starts are destroyed at
 * its end, so that no view model of one test goes on working in the next.
 */
abstract class AppTest {
    protected lateinit var server: StubServer
    private val activities = mutableListOf<ActivityController<MainActivity>>()

    /** Options for the stub server. */
    protected open val serverOptions: Array<String> = emptyArray()

    @Before
    fun startServer() {
        server = StubServer(*serverOptions)
        clearStoredState()
    }

    @After
    fun stopAll() {
        closeActivities()
        server.close()
    }

    /** MainActivity as the host starts it. */
    fun launch(): Screen {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activities.add(controller)
        return Screen(controller.get())
    }

    /** Signs in through the app's own ApiService against the stub, as the sign-in screen does. */
    fun signIn(email: String = "staff@example.com") = runBlocking {
        val repository = SessionRepository(RuntimeEnvironment.getApplication())
        val api = ApiService(repository)
        repository.saveEmail(email)
        api.requestOtp(email).getOrThrow()
        api.verifyOtp(email, server.codeFor(email)).getOrThrow()
    }

    /** Ends the running activities, as when the app's process goes away. */
    fun closeActivities() {
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** MainActivity past its splash, signed in, with the first sync done. */
    fun launchSignedIn(): Screen {
        signIn()
        return launchAgain()
    }

    /** MainActivity past its splash with the session already stored. */
    fun launchAgain(): Screen {
        val screen = launch()
        advance(2_100)
        return screen.waitFor("Профиль")
    }
}

/** Compose's semantics tree of an activity (and of its latest dialog), read as a user sees it. */
class Screen(val activity: Activity) {
    private fun roots(): List<RootForTest> {
        val views = mutableListOf<View>(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { views.add(it) }
        val found = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest) found.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.forEach(::walk)
        return found
    }

    /** Draws the window (and a dialog over it) into a PNG; needs @GraphicsMode(NATIVE). */
    fun shoot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Without a surface no frame is drawn, so Compose's pending layout (lazy lists) runs here.
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        root.measureAndLayoutForTest()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all.add(node)
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        all
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text) }

    fun waitFor(text: String, timeoutMs: Long = 15_000) = apply {
        try {
            waitUntil(timeoutMs) { has(text) }
        } catch (e: IllegalStateException) {
            throw AssertionError("\"$text\" not shown; the screen shows ${texts()}", e)
        }
    }

    /** Hands a decoded barcode to the camera view, as its decoder thread does. */
    fun scan(text: String) = apply {
        fun find(view: View): BarcodeView? = view as? BarcodeView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val camera = checkNotNull(find(activity.window.decorView)) { "no camera view shown" }
        val handover = BarcodeView::class.java.getDeclaredField("resultCallback").apply { isAccessible = true }.get(camera) as Handler.Callback
        val result = BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)
        handover.handleMessage(Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The node nearest to the one showing this text, itself or an ancestor, that offers the action. */
    private fun <T> nearestWith(text: String, action: SemanticsPropertyKey<T>): T {
        waitFor(text)
        var node: SemanticsNode? = nodes().first { n -> n.texts().any { it.contains(text) } }
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        return checkNotNull(node) { "\"$text\" offers no ${action.name}" }.config[action]
    }

    /** Clicks the nearest clickable node around the one that shows this text. */
    fun click(text: String) = apply {
        nearestWith(text, SemanticsActions.OnClick).action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Flips the (only) switch shown. */
    fun toggle() = apply {
        nodes().single { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into the text field that shows this label or text. */
    fun type(label: String, value: String) = apply {
        nearestWith(label, SemanticsActions.SetText).action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
