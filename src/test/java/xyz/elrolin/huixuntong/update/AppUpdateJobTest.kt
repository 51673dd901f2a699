package xyz.elrolin.huixuntong.update

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import xyz.elrolin.huixuntong.JsSide
import xyz.elrolin.huixuntong.standin.AppUpdateService
import xyz.elrolin.huixuntong.standin.StandInServer
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest

/** The signed policy, then download (whole and resumed), verify and install. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateJobTest {
  private lateinit var server: StandInServer
  private val app = RuntimeEnvironment.getApplication()

  @Before fun start() { server = StandInServer().start() }

  @After fun stop() { server.close() }

  /** The certificate that signed the stand-in's APK (build/link-resources.sh). */
  private fun signer(): Signature {
    val store = KeyStore.getInstance("PKCS12")
    File(StandInServer.HOME, "keys/app-signing.p12").inputStream().use { store.load(it, "standin".toCharArray()) }
    return Signature(store.getCertificate("app").encoded)
  }

  private fun signedBy(signature: Signature): SigningInfo =
    Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signature)) }

  /**
   * The host's part: the phone's package manager reports the installed app and the APK as signed.
   * The downloaded APK's package and version are Robolectric's own parse of those bytes; only the
   * signer, which it cannot read from a v2-signed archive, is added.
   */
  private fun phoneKnowsSigner(apk: ByteArray) {
    val pm = shadowOf(app.packageManager)
    val installed = pm.getInternalMutablePackageInfo(app.packageName)
    installed.signatures = arrayOf(signer())
    installed.signingInfo = signedBy(signer())
    val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    val archive = app.packageManager.getPackageArchiveInfo(AppUpdateService.BUILT_APK.path, 0)!!.apply {
      signatures = arrayOf(signer()); signingInfo = signedBy(signer())
    }
    pm.setPackageArchiveInfo(File(app.cacheDir, "apk-updates/$sha.apk").absolutePath, archive)
  }

  @Test
  fun checkThenDownloadVerifyAndInstall() {
    val apk = AppUpdateService.BUILT_APK.readBytes()
    phoneKnowsSigner(apk)
    val js = JsSide()
    val main = JsSide.launchMain()

    server.appUpdates.publish(apk, "1.0.2", 102)
    assertEquals("upToDate", js.call("HxtAppUpdate", "check"))
    server.appUpdates.corruptSignatures(true)
    server.appUpdates.publishBuiltApk()
    assertEquals("failed", js.call("HxtAppUpdate", "check"))
    server.appUpdates.corruptSignatures(false)
    assertEquals("required", js.call("HxtAppUpdate", "check"))
    val state = js.call("HxtAppUpdate", "getState") as JavaOnlyMap
    assertEquals("1.0.3", state.getString("version"))
    assertEquals(103.0, state.getDouble("versionCode"), 0.0)

    // Part of the APK is already here: the download resumes with a Range request.
    val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    File(app.cacheDir, "apk-updates").mkdirs()
    File(app.cacheDir, "apk-updates/$sha.partial").writeBytes(apk.copyOf(200_000))

    // Without the install permission, the unknown-sources screen comes first.
    js.host.callMethod("HxtAppUpdate", "proceed")
    JsSide.until { js.events.any { it.first == "HxtAppUpdate.state" && (it.second as JavaOnlyMap).getString("phase") == "permissionRequired" } }
    assertEquals("bytes=200000-", server.appUpdates.ranges.single())
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:xyz.elrolin.huixuntong", settings.dataString)

    // Permission granted, back in the app: the installer gets the APK through the FileProvider.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    main.pause().resume()
    JsSide.until { (js.call("HxtAppUpdate", "getState") as JavaOnlyMap).getString("phase") == "installing" }
    val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
    assertEquals("application/vnd.android.package-archive", install.type)
    assertEquals("content://xyz.elrolin.huixuntong.apk-updates/apk_updates/$sha.apk", install.data.toString())
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    app.contentResolver.openInputStream(install.data!!)!!.use { assertTrue(it.readBytes().contentEquals(apk)) }

    // A later policy may not lower the versionCode.
    server.appUpdates.publish(apk, "1.0.2", 102)
    assertEquals("failed", js.call("HxtAppUpdate", "check"))
  }
}
