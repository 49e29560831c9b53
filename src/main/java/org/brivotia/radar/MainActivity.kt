/*
 * Hosts one full-screen WebView that loads a page from RADAR_HOST, passing the device language in
 * the query string, and connects that page to location permission, the camera and the image
 * picker. Location permission is requested at startup and kept in hasPermission, which the chrome
 * client reads when the page asks for geolocation. When the page opens a file chooser, its
 * callback is stored in fileUploads and a camera/gallery dialog appears. The chosen path starts an
 * activity, and onActivityResult hands the resulting URI back to the callback and clears it.
 * Denials, cancellations and non-OK results report null instead.
 */
package org.brivotia.radar

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Becomes true once fine or coarse location is granted and is never set back to false.
     */
    private var hasPermission: Boolean = false
    /**
     * Pending callback from the page's file chooser, or null when none is open; it is answered
     * with a value or null and then cleared.
     */
    private var fileUploads: ValueCallback<Array<Uri>>? = null
    /**
     * Prevents a second location request while one is outstanding; any permission result resets
     * it.
     */
    private var permissionsRequested = false
    /**
     * Absolute path of the last temp photo file; openCamera sets it, and onActivityResult reads it
     * again to rebuild the same content URI.
     */
    private var pathToFile: String = ""

    private val chromeClient = RadarWebChromeClient()
    private val viewClient = RadarWebViewClient()

    /**
     * Used when the camera button is chosen without CAMERA permission: a grant continues to the
     * camera, and a denial answers the pending chooser with null.
     */
    private val requestSinglePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                openCamera()
            } else {
                setReceivedValueToNull()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request does not block, so the page loads before the answer arrives and
        // hasPermission updates later.
        requestPermissions()

        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val radarView = WebView(this)

        // The page gets JavaScript, DOM storage, database, file and content access, geolocation,
        // and script-opened windows.
        radarView.settings.allowContentAccess = true
        radarView.settings.javaScriptEnabled = true
        radarView.settings.setGeolocationEnabled(true)
        radarView.settings.javaScriptCanOpenWindowsAutomatically = true
        radarView.settings.databaseEnabled = true
        radarView.settings.domStorageEnabled = true
        radarView.settings.allowFileAccess = true

        radarView.webViewClient = viewClient
        radarView.webChromeClient = chromeClient

        // Downloads are not kept in the WebView; the URL is handed to whichever app handles
        // ACTION_VIEW.
        radarView.setDownloadListener { url, _, _, _, _ ->
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        setContentView(radarView)

        // The language is the default locale's ISO code, so a German locale yields sr_language=de.
        radarView.loadUrl("https://$RADAR_HOST/fileadmin/radelkalender/sources/radar-app.php?sr_standalone=1&sr_origin=app&sr_platform=android&sr_language=" + Locale.getDefault().language)
    }

    private fun requestPermissions() {
        // Runtime permissions exist only from API 23; below that, nothing is requested and
        // hasPermission stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val checkPermissionCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            val checkPermissionFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            // Either location level is enough, but only fine location is requested when neither is
            // held.
            if (checkPermissionFine == PackageManager.PERMISSION_GRANTED || checkPermissionCoarse == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true
            } else {
                if (!permissionsRequested)
                {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
                    permissionsRequested = true
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                hasPermission = true
            }
        }
        // This reset sits outside the request-code check, so any permission result allows a later
        // location request.
        permissionsRequested = false
    }

    private fun showImageSelectionAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getString(R.string.image_selection_alert_title))
        builder.setMessage(this.getString(R.string.image_selection_alert_message))

        // The negative button opens the gallery and the positive button the camera; only back or
        // an outside touch cancels, and that answers the chooser with null.
        builder.setNegativeButton(
            this.getString(R.string.image_selection_alert_gallery_button)
        ) { dialog, which ->
            openGallery()
        }

        builder.setPositiveButton(
            this.getString(R.string.image_selection_alert_camera_button)
        ) { dialog, which ->
            if(hasCameraPermission()) {
                openCamera()
            } else {
                requestSinglePermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        builder.setCancelable(true)
        builder.setOnCancelListener { setReceivedValueToNull() }
        builder.show()
    }

    /**
     * Creates the temp file first and records its path, then passes its FileProvider URI as
     * EXTRA_OUTPUT so the camera writes the image there; if no file could be created, the chooser
     * gets null.
     */
    private fun openCamera() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            val photoFile: File? = createPhotoFile()
            photoFile?.also {
                pathToFile = it.absolutePath
                val photoURI = getPhotoUriFromCapturedImage()
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, FILE_CHOOSER_CAMERA_RESULT_CODE)
            } ?: setReceivedValueToNull()
        }
    }

    private fun openGallery() {
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Restricts the picker to images of any subtype.
            type = "image/*"
            startActivityForResult (
                this,
                FILE_CHOOSER_GALLERY_RESULT_CODE)
        }
    }

    private fun hasCameraPermission() = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun createPhotoFile(): File? {
        // createTempFile appends random digits to this yyyyMMdd_HHmmss prefix, so two photos taken
        // in the same second still get distinct names.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // If this app-specific Pictures directory is null, createTempFile falls back to the system
        // temp directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var file: File? = null
        try {
            file = File.createTempFile(timeStamp, ".jpg", storageDir)
        } catch (e : IOException) {
            Log.e("createPhotoFiled", "Creation Failed")
        }
        return file
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed activity answers the chooser with null.
        if(resultCode == RESULT_OK) {
            when(requestCode) {
                FILE_CHOOSER_CAMERA_RESULT_CODE -> {
                    // The URI is rebuilt from pathToFile rather than read from data, because the
                    // image was written to the EXTRA_OUTPUT location.
                    val result = arrayOf(getPhotoUriFromCapturedImage())
                    fileUploads?.onReceiveValue(result)
                    clearFileUploads()
                }
                FILE_CHOOSER_GALLERY_RESULT_CODE -> {
                    val result =
                        if (data == null || data.data == null) {
                            if(fileUploads != null) {
                                arrayOf<Uri?>(Uri.EMPTY)
                            } else null
                        } else {
                            arrayOf(data.data)
                        }
                    // The cast only relabels the Array<Uri?> built above; it does not check its
                    // contents.
                    @Suppress("UNCHECKED_CAST")
                    fileUploads?.onReceiveValue(result as Array<Uri>?)
                    clearFileUploads()
                }
                else -> setReceivedValueToNull()
            }
        } else {
            setReceivedValueToNull()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun getPhotoUriFromCapturedImage(): Uri {
        val photoFile: File = File(pathToFile)
        // The authority string must match a configured FileProvider, otherwise getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, "org.brivotia.RADar.fileProvider", photoFile)
    }

    /**
     * Passing null tells the WebView the chooser ended without a file, so the page can open it
     * again.
     */
    private fun setReceivedValueToNull() {
        fileUploads?.onReceiveValue(null)
        clearFileUploads()
    }

    private fun clearFileUploads() {
        fileUploads = null
    }

    inner class RadarWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback
        ) {
            // Location is allowed only when runtime permission is held and the origin's host
            // equals RADAR_HOST exactly, so a subdomain is refused; the false argument means the
            // answer is not remembered.
            callback.invoke(origin, hasPermission && Uri.parse(origin.orEmpty()).host == RADAR_HOST, false)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // An earlier unanswered callback is closed with null first, so it is not left pending
            // when replaced.
            if (fileUploads != null) {
                fileUploads?.onReceiveValue(null)
            }

            fileUploads = filePathCallback
            showImageSelectionAlert()
            // Returning true takes over the request, so the stored callback must be answered
            // later.
            return true
        }
    }

    inner class RadarWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Link navigations to any host load in this same WebView instead of an external
            // browser.
            view?.loadUrl(request?.url.toString())
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Only debuggable builds accept certificate errors
            if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                handler.proceed()
            } else {
                // The default handling cancels the load.
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    companion object {
        const val RADAR_HOST = "www.bike-campaign.example"
        /**
         * These codes tell the permission result and the two activity results apart in the
         * callbacks above.
         */
        const val LOCATION_PERMISSION_REQUEST = 9090
        const val FILE_CHOOSER_CAMERA_RESULT_CODE = 1337
        const val FILE_CHOOSER_GALLERY_RESULT_CODE = 7331
    }
}
