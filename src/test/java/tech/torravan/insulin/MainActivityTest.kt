/*
 * Robolectric tests that check how MainActivity drives its WebView: launch and deep-link routing,
 * link and error handling, back navigation, recreation, file choosing, camera permission and
 * downloads. Each test starts the activity, then calls the WebView's client objects directly with
 * stub requests, errors, chooser parameters and permission requests, and reads the outcome from
 * Robolectric shadows. Results from other activities and the permission dialog are fed back
 * through the activity shadow, so each test has to read the started intent before it answers it.
 */
package tech.torravan.insulin

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Origin the app treats as its own; tests that load it expect this exact string, trailing
     * slash included.
     */
    private val home = "https://webapp.example/"
    /**
     * Asset URL the activity loads when the main frame fails to load.
     */
    private val offline = "file:///android_asset/offline.html"
    private val app = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots, under the last test's cache folder, in a static map. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** Starts MainActivity the way Android does: the intent is resolved through the manifest. */
    private fun start(intent: Intent): ActivityController<MainActivity> {
        // The `!!` makes the test fail when no manifest entry matches the intent, and the next
        // line checks that the match is MainActivity.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * `requestedPermissions` is null when the manifest asks for nothing, so the `!!` turns that
     * case into a test failure.
     */
    private fun declares(permission: String) = permission in
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!

    private fun launcher() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    private fun launch() = launcher().get()
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
    /**
     * These accessors read state recorded by the WebView shadow: the last URL passed to loadUrl
     * and the clients the activity installed.
     */
    private val Activity.web get() = findViewById<WebView>(R.id.web)
    private val Activity.loaded get() = shadowOf(web).lastLoadedUrl
    private val Activity.client get() = shadowOf(web).webViewClient
    private val Activity.chrome get() = shadowOf(web).webChromeClient

    /**
     * Minimal main-frame GET request with a user gesture, enough for the client's URL checks;
     * `mainFrame` false stands for a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls the client's error callback as if the request had failed; the code and description are
     * fixed values that these tests do not inspect.
     */
    private fun fail(a: Activity, url: String, mainFrame: Boolean = true) =
        a.client.onReceivedError(a.web, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })

    private fun refresh(a: Activity) {
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The refresh listener is read by reflection from the private field and called directly,
        // which imitates a swipe without touch events.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun launcherLoadsHomeWithItsSettings() {
        val a = launch()
        println("MainActivity loaded ${a.loaded}")
        val settings = a.web.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.endsWith(" InsulinApp/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(home, a.loaded)
        assertTrue(declares(Manifest.permission.INTERNET))
    }

    @Test
    fun deepLinkLoadsAtLaunchAndWhileRunning() {
        val link = "https://m.webapp.example/log?day=1"
        val controller = start(view(link))
        assertEquals(link, controller.get().loaded)
        val info = app.packageManager.resolveActivity(view(home), 0)!!.activityInfo
        // A launch mode other than LAUNCH_MULTIPLE lets a second VIEW intent reach the running
        // instance through newIntent instead of a new activity.
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode)
        controller.newIntent(view("https://webapp.example/meals"))
        assertEquals("https://webapp.example/meals", controller.get().loaded)
    }

    @Test
    fun otherOriginsLoadHomeAtLaunchAndAreIgnoredWhileRunning() {
        for (other in listOf("http://webapp.example/x", "https://evilwebapp.example/x")) {
            // Built directly rather than through start, so the test does not depend on the
            // manifest resolving these URLs; plain http on the home host and a look-alike host
            // both count as foreign.
            val controller = Robolectric.buildActivity(MainActivity::class.java, view(other)).setup()
            assertEquals(home, controller.get().loaded)
            controller.newIntent(view(other))
            assertEquals(home, controller.get().loaded)
        }
    }

    @Test
    fun ownLinksStayAndOthersGoToTheSystem() {
        val a = launch()
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, request("https://sub.webapp.example/a")))
        // Returning true means the WebView does not load the URL; the next lines show it was
        // handed to the system as a VIEW intent while the page stayed on home.
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, request("https://shop.example/b")))
        val sent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://shop.example/b", sent.dataString)
        assertEquals(home, a.loaded)
    }

    @Test
    fun linkRules() {
        val a = launch()
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, request("about:blank")))
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, request("http://webapp.example/")))
        // With activity checking on, starting an intent that no activity handles throws, so the
        // true below shows that an unhandled scheme is still consumed without crashing.
        shadowOf(app).checkActivities(true)
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, request("market://details?id=x")))
    }

    @Test
    fun mainFrameErrorShowsOfflinePageAndRefreshGoesHome() {
        val a = launch()
        fail(a, home)
        assertEquals(offline, a.loaded)
        // Opening the asset fails if offline.html is missing from the package.
        app.assets.open("offline.html").close()
        refresh(a)
        assertEquals(home, a.loaded)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The spinner is set by hand to show that onPageFinished is what clears it.
        swipe.isRefreshing = true
        a.client.onPageFinished(a.web, home)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun offlineRules() {
        val a = launch()
        // A failed subresource leaves the page alone; only main-frame errors switch to the offline
        // page.
        fail(a, "https://webapp.example/pic.png", mainFrame = false)
        assertEquals(home, a.loaded)
        fail(a, home)
        a.web.loadUrl("https://webapp.example/again")
        // A second main-frame failure right after the offline page was shown leaves the loaded URL
        // as it is; the refresh then reloads the current page once, because it is not the offline
        // page, and a later failure shows the offline page again.
        fail(a, "https://webapp.example/again")
        assertEquals("https://webapp.example/again", a.loaded)
        refresh(a)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        fail(a, home)
        assertEquals(offline, a.loaded)
    }

    @Test
    fun backWalksWebHistoryThenFinishes() {
        val a = launch()
        // The shadow reports whatever history state is set here, so both branches of back handling
        // can be tested.
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun recreationRestoresThePageAndDestroyReleasesTheWebView() {
        val controller = launcher()
        val first = controller.get().web
        // Gives the first WebView a current page; after recreation the new activity loads that
        // page instead of home, and the old WebView must have been destroyed.
        shadowOf(first).pushEntryToHistory("https://webapp.example/meals")
        controller.recreate()
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals("https://webapp.example/meals", controller.get().loaded)
        val second = controller.get().web
        controller.pause().stop().destroy()
        assertTrue(shadowOf(second).wasDestroyCalled())
    }

    /**
     * Stub file-chooser parameters; only the accept types and the single or multiple mode vary
     * between tests.
     */
    private class Params(val types: Array<String>, val multiple: Boolean) : FileChooserParams() {
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /** What the page received; empty until the callback is called. */
    private class Answer { var uris: Array<Uri>? = emptyArray() }

    private fun choose(a: Activity, answer: Answer, types: Array<String> = arrayOf(), multiple: Boolean = false) =
        a.chrome.onShowFileChooser(a.web, { answer.uris = it }, Params(types, multiple))

    /**
     * The chooser wraps the content picker as EXTRA_INTENT and the camera intent as the first
     * initial intent, whose EXTRA_OUTPUT is the file the photo is written to.
     */
    private fun picker(chooser: Intent) = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    private fun shot(chooser: Intent) = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
        .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

    @Test
    fun fileChooserOffersPickerAndCameraAndReturnsThePick() {
        val a = launch()
        val answer = Answer()
        // The blank entry is skipped, so the picker's type is the PDF type that follows it.
        assertTrue(choose(a, answer, arrayOf(" ", "application/pdf")))
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(a.getString(R.string.pick_photo), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val get = picker(chooser)
        assertEquals(Intent.ACTION_GET_CONTENT, get.action)
        assertEquals("application/pdf", get.type)
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // The camera target is a content URI under the app's FileProvider authority in the shots
        // root, with a file name that starts with meal_.
        assertTrue(shot(chooser).toString().startsWith("content://tech.torravan.insulin.fileprovider/shots/meal_"))
        val picked = Uri.parse("content://media/1")
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer.uris)
    }

    @Test
    fun fileChooserResults() {
        val a = launch()
        val older = Answer()
        val multi = Answer()
        choose(a, older)
        choose(a, multi, multiple = true)
        // Opening a second chooser while one is pending answers the older callback with null
        // before the new chooser starts.
        assertNull(older.uris)
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        val get = picker(chooser)
        assertEquals("image/*", get.type)
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Several picks arrive as ClipData; the page receives them in item order.
        val clip = ClipData.newRawUri("", Uri.parse("content://media/1")).apply { addItem(ClipData.Item(Uri.parse("content://media/2"))) }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf("content://media/1", "content://media/2"), multi.uris!!.map { it.toString() })

        val camera = Answer()
        choose(a, camera)
        val second = shadowOf(a).nextStartedActivityForResult.intent
        val shot = shot(second)
        // An OK result with no data is taken as a camera shot, so the page receives the prepared
        // output URI.
        shadowOf(a).receiveResult(second, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(shot), camera.uris)

        val cancelled = Answer()
        choose(a, cancelled)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled chooser answers the page with null rather than leaving the callback pending.
        assertNull(cancelled.uris)

        val none = Answer()
        shadowOf(app).checkActivities(true)
        // When no activity can handle the chooser, onShowFileChooser returns false and the
        // callback already holds null.
        assertFalse(choose(a, none))
        assertNull(none.uris)
    }

    /**
     * Records what the activity does with a WebView permission request; granted stays null and
     * denied stays false until it is answered.
     */
    private class Request(private vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse("https://webapp.example/")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /** Answers the system's permission dialog. */
    private fun answerCamera(a: Activity, allow: Boolean) {
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (allow) 0 else -1))
        // The permission is granted in the shadow before the result is dispatched, so a permission
        // check made while the result is handled sees it.
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Sends the result under the key the activity result API uses for permission requests, so
        // the activity's registered callback receives it.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun cameraIsGrantedAfterAsking() {
        val a = launch()
        assertTrue(declares(Manifest.permission.CAMERA))
        val video = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        a.chrome.onPermissionRequest(video)
        // Nothing is granted while the system dialog is still open.
        assertNull(video.granted)
        answerCamera(a, allow = true)
        // Once the camera is allowed, every resource the page asked for is granted, audio
        // included.
        assertArrayEquals(video.resources, video.granted)
        val again = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // With the camera already granted, a new request is answered at once without another
        // dialog.
        a.chrome.onPermissionRequest(again)
        assertArrayEquals(again.resources, again.granted)
    }

    @Test
    fun cameraRefusalsAndOtherRequests() {
        val a = launch()
        val audio = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        a.chrome.onPermissionRequest(audio)
        // A request without video capture is denied at once.
        assertTrue(audio.denied)
        val cancelled = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        a.chrome.onPermissionRequest(cancelled)
        a.chrome.onPermissionRequestCanceled(cancelled)
        answerCamera(a, allow = false)
        // A request cancelled by the page before the dialog returns is neither granted nor denied,
        // and no toast appears.
        assertFalse(cancelled.denied)
        assertNull(ShadowToast.getLatestToast())
        val refused = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        a.chrome.onPermissionRequest(refused)
        answerCamera(a, allow = false)
        assertTrue(refused.denied)
        // A refusal denies the pending request and shows the need_camera message.
        assertEquals(a.getString(R.string.need_camera), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Fires the WebView's download listener with the URL, a user agent, an empty content
     * disposition, the PDF MIME type and a length of 10.
     */
    private fun download(a: Activity, url: String) =
        shadowOf(a.web).downloadListener.onDownloadStart(url, "agent", "", "application/pdf", 10)

    @Test
    fun downloadIsEnqueuedWithNameTypeAndCookies() {
        val a = launch()
        CookieManager.getInstance().setCookie(home, "session=abc")
        download(a, "https://webapp.example/files/report.pdf?week=2")
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", request.destination.lastPathSegment)
        assertTrue(request.destination.path!!.contains(Environment.DIRECTORY_DOWNLOADS))
        assertEquals("application/pdf", request.mimeType)
        // The cookies stored for the site are sent with the download request as a Cookie header.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        assertEquals(a.getString(R.string.downloading), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadRules() {
        val a = launch()
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        download(a, "http://webapp.example/plain.pdf")
        // Plain http downloads are not enqueued.
        assertEquals(0, manager.requestCount)
        download(a, "https://webapp.example/files/")
        // A URL with no file name gets a generated name of insulin_ followed by digits.
        assertTrue(shadowOf(manager.getRequest(0)).destination.lastPathSegment!!.matches(Regex("insulin_\\d+")))
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.deleteRecursively()
        // A file now stands where the Downloads folder should be, so the next enqueue fails; the
        // count stays at 1 and the failure message is shown.
        downloads.writeText("not a folder")
        download(a, "https://webapp.example/files/b.pdf")
        assertEquals(1, manager.requestCount)
        assertEquals(a.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }
}
