package xyz.elrolin.huixuntong.scan

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** A QR code picture of the text, black on white with a quiet zone. */
fun qrBitmap(text: String, size: Int = 300): Bitmap {
  val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
  val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
  for (x in 0 until size) for (y in 0 until size) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
  return bitmap
}

/** The luminance (Y) plane of the same picture, as a camera frame carries it. */
fun qrLuminance(text: String, size: Int = 300): ByteArray {
  val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
  return ByteArray(size * size) { i -> if (matrix[i % size, i / size]) 0 else -1 }
}
