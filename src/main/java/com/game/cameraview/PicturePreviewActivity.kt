/*
 * Shows a captured picture handed over through the companion's static pictureResult, cropped to a
 * fixed 516:326 band below a top margin, and lets the user confirm, cancel or share it. onCreate
 * works out the crop in picture pixels, then maps it onto the decoded bitmap inside the toBitmap
 * callback and stores the result in cropBitmap. onConfirm re-encodes cropBitmap as JPEG, lowering
 * quality until it fits maxBytes, writes it to the cache and returns its file Uri as the activity
 * result. Sharing writes the uncropped picture bytes to filesDir and sends them through a
 * FileProvider Uri.
 */
package com.game.cameraview

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.otaliastudios.cameraview.CameraLogger
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.PictureFormat
import java.io.ByteArrayOutputStream
import java.io.File

class PicturePreviewActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Byte limit read from the "maxBytes" extra; zero or below means the JPEG is never shrunk.
     */
    private var maxBytes: Int = 0
    /**
     * Set only by the toBitmap callback, so it stays null until decoding finishes, and again after
     * a failure; onConfirm needs it.
     */
    private var cropBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_picture_preview)
        val result = pictureResult
        // Started without a picture in the companion field, the activity closes at once.
        if (result == null) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.ok).setOnClickListener(this)
        findViewById<ImageView>(R.id.cancel).setOnClickListener(this)

        val imageView = findViewById<ImageView>(R.id.image)

        val delay = intent.getLongExtra("delay", 0)
        maxBytes = intent.getIntExtra("maxBytes", 0)

        // A portrait picture is handled as landscape: its sizes are swapped here and the bitmap is
        // turned -90 degrees later, so all crop maths uses landscape coordinates.
        val needRotate = result.size.width < result.size.height

        var picW = if (needRotate) result.size.height else result.size.width
        var picH = if (needRotate) result.size.width else result.size.height

        val metrics = resources.displayMetrics
        LOG.i("wpx=${metrics.widthPixels} hpx=${metrics.heightPixels} density=${metrics.density} xdpi=${metrics.xdpi} ydpi=${metrics.ydpi} densityDpi=${metrics.densityDpi} scaledDensity=${metrics.scaledDensity}")

        // Ratio of picture height to screen height
        val picScale = picH.toFloat() / metrics.heightPixels

        // The 80 dp and 20 dp margins are turned into screen pixels, then scaled into picture
        // pixels, and +0.5f rounds. Example: density 3, picH 1080, screen height 2160 gives
        // picScale 0.5, a top margin of 120 and a bottom margin of 30.
        val marginTopPx = (metrics.density * 80 * picScale + 0.5f).toInt()
        val marginBottomPx = (metrics.density * 20 * picScale + 0.5f).toInt()

        // Continuing the example: cropHeight is 1080 - 120 - 30 = 930 and cropWidth is 930 * 516 /
        // 326 ≈ 1472, which fits a picW of 1920, so offsetX ≈ 224.
        var cropHeight = picH - marginTopPx - marginBottomPx
        var cropWidth = cropHeight * 516f / 326f
        // A crop wider than the picture takes the picture's width, at the same ratio.
        if (cropWidth > picW) {
            cropWidth = picW.toFloat()
            cropHeight = (picW * 326f / 516f).toInt()
        }

        // Centres the crop horizontally.
        val offsetX = (picW - cropWidth) / 2
        // The band always starts right below the top margin, even when the width clamp has made it
        // shorter.
        val offsetY = marginTopPx

        LOG.i("pictureResult: size=${picW}x${picH} fmt=${result.format} datalen=${result.data.size} isSnapshot=${result.isSnapshot} delay=${delay} rotation=${result.rotation}")

        LOG.i("crop: cropWidth=${cropWidth} cropHeight=${cropHeight} offsetX=${offsetX} offsetY=${offsetY} picScale=${picScale} marginTopPx=${marginTopPx}")

        try {
            // The decoded bitmap is capped at 1920 on each side, so it can be smaller than picW x
            // picH; the try covers only this call.
            result.toBitmap(1920, 1920) {
                if (it != null) {
                    var bitmap = it
                    if (needRotate) {
                        LOG.i("rotate bitmap")
                        val matrix = Matrix()
                        matrix.postRotate(-90f)
                        // Filtered rotation, so the decoded bitmap's axes match the swapped picW
                        // and picH.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                    }
                    LOG.i("bitmap: size=${bitmap.getWidth()}x${bitmap.getHeight()} config=${bitmap.getConfig()} density=${bitmap.getDensity()} byteCount=${bitmap.getByteCount()} rowBytes=${bitmap.getRowBytes()}")
                    //缩放比例picW传感器宽度，picH传感器高度
                    val bitmapScale = bitmap.width.toFloat()/picW

                    // Crop values are in picture pixels; bitmapScale maps them onto the decoded
                    // bitmap, e.g. a picW of 4000 decoded at 1920 wide gives 0.48.
                    cropBitmap = Bitmap.createBitmap(bitmap, (offsetX*bitmapScale).toInt(), (offsetY*bitmapScale).toInt(), (cropWidth*bitmapScale).toInt(), (cropHeight*bitmapScale).toInt())
                    // Only the crop is kept, so the full decoded bitmap is released.
                    bitmap.recycle()
                    LOG.i("cropBitmap: size=${cropBitmap?.getWidth()}x${cropBitmap?.getHeight()} config=${cropBitmap?.getConfig()} density=${cropBitmap?.getDensity()} byteCount=${cropBitmap?.getByteCount()} rowBytes=${cropBitmap?.getRowBytes()}")
                    imageView.setImageBitmap(cropBitmap)
                }
            }
        } catch (e: Exception) {
            // On failure any crop is dropped and a green placeholder is shown, so onConfirm will
            // then do nothing.
            if (cropBitmap != null) {
                cropBitmap!!.recycle()
            }
            cropBitmap = null
            imageView.setImageDrawable(ColorDrawable(Color.GREEN))
            Toast.makeText(this, "Can't preview this format: " + result.format, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) {
            // The static picture survives recreation on rotation; it is cleared only when the
            // activity is really leaving.
            pictureResult = null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.share) {
            Toast.makeText(this, "Sharing...", Toast.LENGTH_SHORT).show()

            // Shares the original bytes, not the crop; any format other than JPEG or DNG throws.
            val result = pictureResult!!
            val extension: String
            when (result.format) {
                PictureFormat.JPEG -> extension = "jpg"
                PictureFormat.DNG -> extension = "dng"
                else -> throw RuntimeException("Unknown format.")
            }
            val picture = File(filesDir, "picture." + extension)
            CameraUtils.writeToFile(result.data, picture) { file ->
                if (file != null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/*"

                    // The Uri uses the authority packageName + ".provider", and the read grant
                    // lets the receiving app open the file.
                    val uri = FileProvider.getUriForFile(this,
                            packageName + ".provider", file)
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Error while writing file.", Toast.LENGTH_SHORT).show()
                }
            }

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.ok) {
            onConfirm()
        } else if (id == R.id.cancel) {
            onCancel()
        }
    }

    fun onConfirm() {
        // Does nothing until the preview crop has finished.
        val bitmap = cropBitmap ?: return
        val bit = ByteArrayOutputStream()
        // First try at full quality; with no limit this encoding is what gets written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bit)
        if (maxBytes > 0) {
            LOG.i("compress from ${bit.toByteArray().size} to ${maxBytes}")
            var quality = 90
            // Retries at 90, 80, and so on down to 0, at most ten more encodings; if even quality
            // 0 is over the limit, that last encoding is kept.
            while (bit.toByteArray().size > maxBytes && quality >= 0) {
                bit.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bit)
                quality -= 10
            }
        }
        // The millisecond timestamp gives each saved file its own name; the bytes are JPEG
        // whatever the picture's format.
        val file = File(cacheDir, System.currentTimeMillis().toString() + ".jpg")
        CameraUtils.writeToFile(bit.toByteArray(), file) {
            if (it != null) {
                val intent = Intent()
                // The caller gets the saved JPEG's file Uri under the "uri" key.
                intent.putExtra("uri", Uri.fromFile(it))
                setResult(RESULT_OK, intent)
                finish()
            } else {
                Toast.makeText(this, "Error while writing file.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun onCancel() {
        finish()
    }

    companion object {
        private val LOG = CameraLogger.create("PicturePreviewActivity")
        /**
         * Static hand-off: the caller must set this before starting the activity, since no picture
         * data travels in the Intent.
         */
        var pictureResult: PictureResult? = null
    }
}
