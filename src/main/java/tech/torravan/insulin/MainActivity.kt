/*
 * Hosts a WebView locked to one https origin and its subdomains, sending every other link to an
 * outside app. onCreate configures the WebView, installs the navigation client and chrome client,
 * then loads a deep link, restored state or the home page. The page's file-picker and camera
 * requests each park one pending callback in a field until an activity-result launcher answers it.
 * The shared flag failed stops the offline fallback from looping until the user pulls to refresh.
 */
package tech.torravan.insulin

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File

/**
 * A lightweight native shell around the web app.
 *
 * The app is a WebView wrapper rather than a duplicate native UI. Native value:
 * cookie persistence, offline fallback, pull-to-refresh, camera access for meal
 * photos, file downloads, and handing external links to the system browser.
 */
class MainActivity : AppCompatActivity() {

    /**
     * HOST matches either exactly or as a suffix after a dot. The same test appears in isOwnOrigin
     * and in the navigation client.
     */
    private companion object {
        const val HOME = "https://webapp.example/"
        const val HOST = "webapp.example"
        const val OFFLINE = "file:///android_asset/offline.html"
    }

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout

    // Pending <input type=file> callback from the web page (file picker / camera).
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Set by buildChooser each time a picker is built. It serves as the result when the returned
     * Intent carries neither a single Uri nor clipData.
     */
    private var cameraShot: Uri? = null

    // Pending runtime-permission PermissionRequest from a getUserMedia() call.
    private var pendingCamera: PermissionRequest? = null

    /**
     * Answers the pending file-chooser callback once. If no callback is pending, the result is
     * dropped.
     */
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val cb = chooser ?: return@registerForActivityResult
        // Cleared before answering, so a later onShowFileChooser cannot hand a second value to the
        // same callback.
        chooser = null
        val data = r.data
        // A single Uri wins over clipData, and clipData wins over the camera file. For example,
        // three picked files give an array of three. A cancel, or an OK with nothing usable, gives
        // null, which tells the WebView the pick was dropped.
        val result: Array<Uri>? = if (r.resultCode == Activity.RESULT_OK) {
            val single = data?.data
            val clip = data?.clipData
            when {
                single != null -> arrayOf(single)
                clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                cameraShot != null -> arrayOf(cameraShot!!)
                else -> null
            }
        } else null
        cb.onReceiveValue(result)
        // The camera file is used for one picker only. The next buildChooser makes a fresh one.
        cameraShot = null
    }

    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val req = pendingCamera
        pendingCamera = null
        // A null here means onPermissionRequestCanceled cleared the request before the user
        // answered, so the result has nothing to act on.
        if (req == null) return@registerForActivityResult
        // Grants the same resource list the page asked for.
        if (granted) req.grant(req.resources) else {
            req.deny()
            Toast.makeText(this, R.string.need_camera, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipe = findViewById(R.id.swipe)
        web = findViewById(R.id.web)

        swipe.setColorSchemeColors(0xFF4A6CF7.toInt(), 0xFF8B5CF6.toInt(), 0xFFFF6B9D.toInt())
        swipe.setOnRefreshListener { reload() }

        configure(web)

        // Navigation + error handling ------------------------------------------------
        web.webViewClient = client
        web.webChromeClient = chrome

        // File downloads hand off to DownloadManager.
        web.setDownloadListener { url, _, _, mime, _ -> download(url, mime) }

        // Back navigates web history first, then exits the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // Restoring saved state keeps the page and its back history across recreation instead of
        // reloading home.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            // Deep-link support: a link to our host opens in place; otherwise load home.
            val opened = intent?.data?.takeIf { isOwnOrigin(it) }
            web.loadUrl(opened?.toString() ?: HOME)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data ?: return
        // Foreign links are ignored here, and the current page stays.
        if (isOwnOrigin(uri)) web.loadUrl(uri.toString())
    }

    private fun isOwnOrigin(uri: Uri): Boolean {
        val host = uri.host ?: return false
        // For example, webapp.example and a.webapp.example pass. otherwebapp.example fails,
        // because the suffix must follow a dot.
        return uri.scheme == "https" && (host == HOST || host.endsWith(".$HOST"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Persist cookies the moment we background.
        CookieManager.getInstance().flush()
    }

    private fun configure(w: WebView) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // The WebView stores cookies, including third-party ones. onPause flushes them and
        // download copies them.
        cm.setAcceptThirdPartyCookies(w, true)

        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // An https page may not pull any http subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Identify ourselves.
            userAgentString = "$userAgentString InsulinApp/1.0"
        }
        w.isVerticalScrollBarEnabled = true
        w.setBackgroundColor(0xFF4A6CF7.toInt())
    }

    private fun reload() {
        // Re-arms the offline fallback for the next main-frame error.
        failed = false
        // Reloading while the offline page is shown would only reload the asset, so home is loaded
        // instead. The url is null before anything has loaded.
        if (web.url == null || web.url == OFFLINE) web.loadUrl(HOME) else web.reload()
    }

    /**
     * Set on the first main-frame error and cleared only by reload(). This means an error on the
     * fallback page itself cannot load it again.
     */
    private var failed = false

    /** Only our origin stays in the WebView; everything else goes to the real browser. */
    private val client = object : WebViewClient() {
        // Returning false keeps the load in the WebView. A URL without a host also stays.
        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
            val url = req.url
            val host = url.host ?: return false
            if (url.scheme == "https" && (host == HOST || host.endsWith(".$HOST"))) return false
            try {
                // NEW_TASK opens the link in the handling app's own task.
                startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) { /* nothing installed */ }
            // Returns true even when no app could open the link, so the WebView never loads it.
            return true   // handled externally
        }

        override fun onPageFinished(v: WebView, url: String) {
            swipe.isRefreshing = false
        }

        override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
            // Errors on images or scripts are ignored. Only a failed page load switches to the
            // offline page.
            if (req.isForMainFrame && !failed) {
                failed = true
                swipe.isRefreshing = false
                v.loadUrl(OFFLINE)   // offline fallback page (bundled)
            }
        }
    }

    private val chrome = object : WebChromeClient() {
        // <input type=file> from the web page (file picker / camera capture hints).
        override fun onShowFileChooser(
            v: WebView, cb: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean {
            // Any earlier callback still waiting is answered with null first, since each callback
            // must be answered.
            chooser?.onReceiveValue(null)
            chooser = cb
            return try {
                pickFile.launch(buildChooser(params))
                true
            } catch (e: ActivityNotFoundException) {
                // If no picker app exists, the callback is cancelled right away and the field is
                // cleared so pickFile ignores it.
                chooser = null
                cb.onReceiveValue(null)
                false
            }
        }

        // getUserMedia() camera — gate on the runtime permission, then grant the
        // WebView request.
        override fun onPermissionRequest(request: PermissionRequest) {
            val cameraRequested = request.resources.any {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            // Requests that do not include video capture, such as audio-only ones, are denied.
            if (!cameraRequested) { request.deny(); return }
            runOnUiThread {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.resources)
                } else {
                    // Held until askCamera returns. The system permission dialog decides the
                    // WebView grant.
                    pendingCamera = request
                    askCamera.launch(Manifest.permission.CAMERA)
                }
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            // Dropping the request makes a late permission result do nothing.
            pendingCamera = null
        }
    }

    /** Build the system file picker, with a "take photo" option when available. */
    private fun buildChooser(params: WebChromeClient.FileChooserParams): Intent {
        val get = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        }
        val camera = mutableListOf<Intent>()
        // If no photo file can be made, the picker is offered without a camera entry, and
        // cameraShot becomes null.
        val shot = newPhotoUri()
        cameraShot = shot
        if (shot != null) {
            camera += Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, shot)
        }
        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, get)
            putExtra(Intent.EXTRA_TITLE, getString(R.string.pick_photo))
            if (camera.isNotEmpty()) {
                // The capture Intent is listed alongside the apps that answer GET_CONTENT.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, camera.toTypedArray())
            }
        }
    }

    private fun newPhotoUri(): Uri? = try {
        // The authority must match a FileProvider declared for this package. Any failure yields
        // null rather than an exception.
        val dir = File(cacheDir, "shots").apply { mkdirs() }
        // The millisecond timestamp gives each capture its own file name.
        val file = File(dir, "meal_${System.currentTimeMillis()}.jpg")
        FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    } catch (e: Exception) { null }

    private fun download(url: String, mime: String) {
        // Non-https download URLs are dropped without any message.
        if (!url.startsWith("https://")) return
        try {
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mime)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName(url))
                // DownloadManager does not share the WebView's cookie store, so the session cookie
                // is copied into the request by hand.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            // The toast only means the download was queued. DownloadManager's notification reports
            // completion.
            Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun downloadFileName(url: String): String =
        url.substringAfterLast('/').substringBefore('?').ifBlank { "insulin_${System.currentTimeMillis()}" }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) web.destroy()
        super.onDestroy()
    }
}
