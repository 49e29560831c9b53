/*
 * tests the activity's WebView wiring under Robolectric, with no browser or camera behind it. each
 * test starts the activity with chosen permissions already granted, takes its WebView as the first
 * child of the content frame, and calls the WebView's chrome and view clients directly. file
 * chooser answers land in `got` through the `page` callback, one entry per call and in order, so
 * tests compare whole sequences. permission answers go either through onRequestPermissionsResult
 * or through a result for the system permission screen's intent.
 */
package org.brivotia.radar

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * the default locale is saved when the test instance is built, so restoreLocale can undo the
     * languages set by startLoadsPageInDeviceLanguage.
     */
    private val locale = Locale.getDefault()
    private val got = mutableListOf<List<Uri>?>()
    /**
     * a null answer is recorded as null, and each array as a list, so cancelled and empty picks
     * stay distinguishable.
     */
    private val page = ValueCallback<Array<Uri>> { got += it?.toList() }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * grants on the application shadow, so it has to run before setup for the activity to see the
     * permissions while it is created.
     */
    private fun grant(vararg held: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*held)

    private fun start(vararg held: String): MainActivity {
        grant(*held)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // fails the test if the manifest stops declaring the location or camera permission.
        val declared = a.packageManager.getPackageInfo(a.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(declared.toList().containsAll(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)))
        return a
    }

    private fun web(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun fileInput(a: MainActivity): AlertDialog {
        // true means the activity kept the callback and owes it one answer; the chooser dialog is
        // then the latest dialog shown.
        assertTrue(web(a).webChromeClient!!.onShowFileChooser(web(a), page, null))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun click(d: AlertDialog, button: Int) {
        d.getButton(button).performClick()
        // idling runs the work the click posts to the main looper before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun prompt(a: MainActivity, site: String = "https://www.bike-campaign.example/"): Boolean {
        var allowed: Boolean? = null
        // the callback must run before the call returns, or allowed!! throws; retain is expected
        // false every time.
        web(a).webChromeClient!!.onGeolocationPermissionsShowPrompt(site) { origin, allow, retain ->
            assertEquals(site to false, origin to retain)
            allowed = allow
        }
        return allowed!!
    }

    @Test
    fun startLoadsPageInDeviceLanguage() {
        for (lang in listOf("de", "fr")) {
            Locale.setDefault(Locale(lang))
            val view = web(start())
            assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
            // with "de" the loaded URL must end in sr_language=de, then with "fr" in
            // sr_language=fr.
            assertTrue(shadowOf(view).lastLoadedUrl.endsWith("sr_language=$lang"))
        }
    }

    @Test
    fun locationPromptFollowsPermission() {
        val a = start()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(MainActivity.LOCATION_PERMISSION_REQUEST, asked.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // a denial and then a grant for the same request: the prompt follows the latest result
        // each time.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, prompt(a))
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, prompt(a))

        val held = start(ACCESS_COARSE_LOCATION)
        assertNull(shadowOf(held).lastRequestedPermission)
        assertEquals(true, prompt(held))
        assertEquals(false, prompt(held, "https://o/"))
    }

    @Test
    fun galleryHandsThePageThePickedImage() {
        val a = start()
        val picked = Uri.parse("content://media/1")
        // three rounds: OK with a URI gives [picked], OK without data gives [Uri.EMPTY], and a
        // cancelled pick gives null.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_OK to null, Activity.RESULT_CANCELED to null)) {
            val d = fileInput(a)
            val texts = listOf(d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!, d.findViewById(android.R.id.message)!!,
                d.getButton(BUTTON_NEGATIVE), d.getButton(BUTTON_POSITIVE)).map { it.text.toString() }
            assertEquals(listOf("Choose an image", "Pick an image from the gallery or take a photo with the camera?", "Gallery", "Camera"), texts)
            click(d, BUTTON_NEGATIVE)
            val started = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", started.action to started.type)
            shadowOf(a).receiveResult(started, result, data)
        }
        // cancelling the dialog itself also answers null, so four entries are expected.
        fileInput(a).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf(picked), listOf(Uri.EMPTY), null, null), got)
    }

    private fun takePhoto(a: MainActivity, pictures: File) {
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        // the activity names the output file in EXTRA_OUTPUT, and the file must exist before the
        // camera returns.
        val photo = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("org.brivotia.RADar.fileProvider", photo.authority)
        assertTrue(File(pictures, photo.lastPathSegment!!).exists())
        // RESULT_OK with no data still hands the page the URI from EXTRA_OUTPUT.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), got.last())
    }

    // answers the system's permission screen for the last request
    private fun answer(a: MainActivity, result: Int) {
        // Robolectric shows a permission request as a started activity for result, so the answer
        // is a result intent carrying the asked names and one result code.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(names, asked.getStringArrayExtra(names))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    // one activity: FileProvider caches its roots, and each test has its own files folder
    @Test
    fun cameraAsksForPermissionThenHandsThePageThePhoto() {
        val a = start()
        // denies the location request made at start, so the next started activity is the camera's
        // request.
        answer(a, PackageManager.PERMISSION_DENIED)
        val pictures = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        click(fileInput(a), BUTTON_POSITIVE)
        assertEquals(listOf(CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        answer(a, PackageManager.PERMISSION_DENIED)
        // a refused camera permission answers the open chooser with null.
        assertEquals(listOf(null), got)
        click(fileInput(a), BUTTON_POSITIVE)
        // no photo file is created while the permission is still missing.
        assertEquals(0, pictures.list()!!.size)
        grant(CAMERA)
        answer(a, PackageManager.PERMISSION_GRANTED)
        takePhoto(a, pictures)

        // with the permission now held, the camera starts without a request.
        click(fileInput(a), BUTTON_POSITIVE)
        takePhoto(a, pictures)
    }

    @Test
    fun secondFileInputGivesTheFirstNull() {
        val a = start()
        fileInput(a)
        fileInput(a)
        // a second chooser answers the first callback with null; the second stays open, so only
        // one entry is recorded.
        assertEquals(listOf(null), got)
    }

    @Test
    fun downloadOpensViewer() {
        val a = start()
        // the arguments are URL, user agent, content disposition, MIME type and content length.
        shadowOf(web(a)).downloadListener.onDownloadStart("https://o/r.pdf", "", "", "application/pdf", 1)
        val viewer = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://o/r.pdf"), viewer.action to viewer.data)
    }

    @Test
    fun linksStayInTheWebView() {
        val view = web(start())
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://o/next")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the activity handles the link by loading it into the same WebView.
        assertTrue(view.webViewClient.shouldOverrideUrlLoading(view, link))
        assertEquals("https://o/next", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun tlsErrorsPassOnlyWhenDebuggable() {
        val a = start()
        val view = web(a)
        var answer = ""
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        // an untrusted certificate error with no certificate attached; the same handler is reused,
        // so answer holds the last decision.
        val error = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://o")
        view.webViewClient.onReceivedSslError(view, handler, error)
        assertEquals("cancel", answer)
        // the flag is flipped on the running activity's application info, so the second error sees
        // a debuggable app.
        a.applicationInfo.flags = a.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        view.webViewClient.onReceivedSslError(view, handler, error)
        assertEquals("proceed", answer)
    }
}
