/*
 * Exposes square avatar cropping and cleanup of the cropped files to JS. crop checks the URI
 * scheme and the square on the calling thread. It then prunes stale files and runs AvatarCropper
 * on the single worker thread. It resolves with the output file URI and its byte size. deleteFile
 * removes only files placed directly in the crop cache folder. invalidate stops the worker.
 */
package xyz.elrolin.huixuntong.avatar

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * 方形头像裁剪：在后台线程裁剪本地图片（file 或 content URI）中请求的
 * 方形区域，结果写入缓存目录。
 */
class AvatarCropModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String = NAME

  /**
   * One thread runs this module's crops in turn, so pruning and writing in the folder do not
   * overlap between its requests.
   */
  private val worker = Executors.newSingleThreadExecutor()

  private val folder by lazy { File(reactApplicationContext.cacheDir, FOLDER) }

  override fun invalidate() {
    worker.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun crop(
    sourceUri: String,
    x: Double,
    y: Double,
    side: Double,
    options: ReadableMap,
    promise: Promise,
  ) {
    val source = Uri.parse(sourceUri).takeIf { it.scheme == "file" || it.scheme == "content" }
    if (source == null) {
      promise.reject("unreadable", "Bad source")
      return
    }
    // Only lower bounds are checked: a side of 0.5 is rejected, but 1.9 passes and becomes 1 after
    // toInt below.
    if (side < 1.0 || x < 0.0 || y < 0.0) {
      promise.reject("unreadable", "Bad square")
      return
    }

    worker.execute {
      try {
        removeOldCrops()
        // Coordinates are truncated toward zero, so an x of 10.7 becomes 10. maxBytes and
        // maxPixels arrive from JS as doubles and are truncated to Long.
        val output = AvatarCropper(reactApplicationContext.contentResolver, folder)
          .crop(
            source,
            x.toInt(),
            y.toInt(),
            side.toInt(),
            AvatarCropper.Options(
              options.getInt("size"),
              options.getDouble("quality"),
              options.getDouble("maxBytes").toLong(),
              options.getDouble("maxPixels").toLong(),
            ),
          )
        promise.resolve(
          Arguments.createMap().apply {
            putString("uri", Uri.fromFile(output).toString())
            putDouble("size", output.length().toDouble())
          },
        )
      } catch (error: AvatarCropper.CropException) {
        promise.reject(error.code, error.message)
      } catch (error: IOException) {
        promise.reject("io", error.message)
      } catch (error: RuntimeException) {
        // The options map is read inside this try, so a RuntimeException raised while reading its
        // keys also ends up here.
        promise.reject("unreadable", error.message)
      } catch (error: OutOfMemoryError) {
        promise.reject("unreadable", "Out of memory")
      }
    }
  }

  @ReactMethod
  fun deleteFile(uri: String, promise: Promise) {
    val file = Uri.parse(uri).takeIf { it.scheme == "file" }?.path?.let(::File)
    promise.resolve(
      when {
        file == null -> false
        // Comparing canonical parents turns away paths that leave the crop folder, such as ones
        // using "..", and files in its subfolders. Both resolve false rather than rejecting.
        file.canonicalFile.parentFile != folder.canonicalFile -> false
        else -> file.delete()
      },
    )
  }

  private fun removeOldCrops() {
    // 删除超过一小时的旧裁剪结果。
    val cutoff = System.currentTimeMillis() - MAX_AGE_MS
    folder.listFiles()
      ?.filter { it.lastModified() < cutoff }
      ?.forEach(File::delete)
  }

  companion object {
    const val NAME = "HxtAvatarCrop"
    private const val FOLDER = "avatar-crop"
    private const val MAX_AGE_MS = 60L * 60L * 1000L
  }
}
