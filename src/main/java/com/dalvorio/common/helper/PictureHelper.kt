/*
 * Lets the user pick an image from the camera, the system gallery or a file chooser, crops it with
 * the Crop library, and re-encodes the crop as a JPEG at one fixed output path. Callers start a
 * flow with openPhotoGraph or openSystemPicture and pass every activity result to onResult. A
 * picked or captured image starts a crop request, and the crop result is compressed to
 * photoOutPath, whose path is then returned. If the host is recreated, saveInstanceState and
 * recoverInstanceState carry the path across, onResult stores the next result, and onResume
 * replays it.
 */
package com.dalvorio.common.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.widget.Toast

import com.soundcloud.android.crop.Crop
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.dalvorio.common.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * 对获取图片的封装。
 * 可从系统文件管理器{@link #openSystemPicture}，系统图库{@link #openSystemPicture}，相机照相{@link #openPhotoGraph}。
 * 提供了对选择的图片进行裁切的操作。
 * @param activity
 * @param fragment 需要通过fragment填充裁切页面时传入
 * @param filePath 通过相机拍摄时图片保存路径
 * @param fileName 通过相机拍摄时图片名称
 */
class PictureHelper(private val activity: Activity, private val fragment: Fragment? = null, filePath: String,
                    fileName: String = System.currentTimeMillis().toString() + ".jpg") {

    /**
     * 最终作选择图片的位置
     */
    private var photoOutPath: String
    /**
     * Derived from photoOutPath; init and recoverInstanceState rebuild it together with tempUri so
     * both always refer to the same file.
     */
    private var photoOutFile: File
    /**
     * The content or file Uri handed to the camera as its output target.
     */
    private var tempUri: Uri

    /**
     * True unless makeDirs threw; when false, openPhotoGraph does nothing after permission is
     * granted.
     */
    private var isMakeDirs: Boolean = false

    /**
     * Set from the saved bundle; while true, the next onResult call stores its arguments instead
     * of processing them.
     */
    private var isActivityRecycle: Boolean = false
    /**
     * -100 is the sentinel for no stored result; onResume replays only when both codes differ from
     * it.
     */
    private var lastRequestCode = -100
    private var lastResultCode = -100
    /**
     * Intent of the stored result, replayed by onResume and then cleared.
     */
    private var data: Intent? = null

    /**
     * The path must be set before the file, and the file before the Uri and makeDirs, because each
     * step reads the previous field.
     */
    init {
        photoOutPath = filePath + fileName
        photoOutFile = File(photoOutPath)
        tempUri = getUri(activity, photoOutFile)
        isMakeDirs = makeDirs()
    }

    companion object {
        const val MIME_TYPE_IMAGE = "image/*"
        /**
         * Only RESULT_CANCELED counts as failure, so any other result code, including custom ones,
         * is treated as success in onResult.
         */
        const val RESULT_NONE = Activity.RESULT_CANCELED

        const val REQUEST_PHOTOGRAPH = 1
        const val REQUEST_SYSTEM_PICTURE = 2
        /**
         * Matches the Crop library's own request code so the crop activity's result is recognised
         * in onResult.
         */
        const val REQUEST_CROP = Crop.REQUEST_CROP

        /**
         * Bundle keys written by saveInstanceState and read by recoverInstanceState.
         */
        const val IS_ACTIVITY_RECYCLE = "is_activity_recycle"
        const val LAST_PHOTO_OUT_PATH = "old_photo_out_path"
    }

    /**
     * 打开照相
     */
    fun openPhotoGraph() {
        // Capture starts only when both camera and storage permissions are granted.
        AndPermission.with(activity)
                .runtime()
                .permission(arrayOf(Permission.CAMERA, Permission.WRITE_EXTERNAL_STORAGE))
                .onGranted { permissions ->
                    try {
                        if (isMakeDirs) {
                            val intent = Intent("android.media.action.IMAGE_CAPTURE")
                            // The camera writes straight to tempUri, so onResult checks the file
                            // rather than the result intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                            activity.startActivityForResult(intent, REQUEST_PHOTOGRAPH)
                        }
                    } catch (e: ActivityNotFoundException) {
                        // A missing camera app is only logged; the user sees no message.
                        e.printStackTrace()
                    }
                }.onDenied { permissions ->
                    Toast.makeText(activity, activity.getString(R.string.need_sd_card_and_photograph_permission), Toast.LENGTH_LONG).show()
                }.start()
    }

    /**
     * 打开系统图库或者文件管理器
     */
    fun openSystemPicture() {
        AndPermission.with(activity)
                .runtime()
                .permission(Permission.WRITE_EXTERNAL_STORAGE)
                .onGranted { permissions ->
                    if (!openGallery(REQUEST_SYSTEM_PICTURE) && !openFolder(REQUEST_SYSTEM_PICTURE)) {
                        Toast.makeText(activity, activity.getString(R.string.no_file_manager_and_gallery), Toast.LENGTH_LONG).show()
                    }
                }.onDenied { permissions ->
                    Toast.makeText(activity, activity.getString(R.string.need_sd_permission), Toast.LENGTH_LONG).show()
                }.start()

    }

    /**
     * 系统回调，返回最后处理好的图片位置
     * 在Activity或者Fragment回调时调用
     * @param requestCode
     * @param resultCode
     * @param data
     * @return 可以使用的图片位置
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): String? {
        // After recoverInstanceState, the first result is stored and null returned; onResume later
        // calls onResult again with this flag already cleared.
        if (isActivityRecycle) {
            isActivityRecycle = false
            lastRequestCode = requestCode
            lastResultCode = resultCode
            this.data = data
            return null
        }
        if (requestCode == REQUEST_SYSTEM_PICTURE && resultCode != RESULT_NONE) {
            // A null result intent or null data Uri makes crop return without doing anything.
            crop(data?.data)
        }
        if (requestCode == REQUEST_PHOTOGRAPH && resultCode != RESULT_NONE) {
            // Success is judged by the file existing at photoOutPath, because the camera wrote to
            // tempUri rather than returning data.
            if (photoOutFile.exists()) {
                crop(getUri(activity, photoOutFile))
            }
        }
        if (requestCode == REQUEST_CROP && resultCode != RESULT_NONE) {
            // Crop reports its destination under MediaStore.EXTRA_OUTPUT; for the file Uri built
            // in crop, path is the cache file path.
            val uri = data?.extras?.getParcelable<Uri>(MediaStore.EXTRA_OUTPUT)
            if (uri != null) {
                val path = uri.path
                // The cropped image is decoded from the crop destination and written over
                // photoOutPath, so the returned path points at the compressed JPEG, not the crop
                // file; if that file cannot be written, no path is returned.
                if (compress(getBitmap(path), photoOutPath)) return photoOutPath
            } else {
                // A crop result without an output Uri is reported as a format problem.
                Toast.makeText(activity, activity.getString(R.string.picture_format_error), Toast.LENGTH_LONG).show()
            }
        }
        // Gallery and camera results only launch a crop, so those calls return null too.
        return null
    }

    /**
     * 打开系统图库
     */
    private fun openGallery(requestCode: Int): Boolean {
        try {
            val intent = Intent(Intent.ACTION_PICK, null)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MIME_TYPE_IMAGE)
            activity.startActivityForResult(intent, requestCode)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }

    }

    /**
     * 打开文件管理器
     */
    private fun openFolder(requestCode: Int): Boolean {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = MIME_TYPE_IMAGE
            // Wrapped in a chooser with no title so the user can pick among content providers.
            val chooserIntent = Intent.createChooser(intent, null)
            activity.startActivityForResult(chooserIntent, requestCode)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }

    }

    /**
     * 图片裁切
     */
    private fun crop(uri: Uri?) {
        if (uri == null) {
            return
        }
        // A fixed name in cacheDir, so each crop overwrites the previous crop file.
        val destination = Uri.fromFile(File(activity.cacheDir, "cropPicture"))
        if (fragment != null) {
            // The fragment overload is used when a fragment was given; otherwise the crop is
            // started from the activity.
            Crop.of(uri, destination).start(activity, fragment)
        } else {
            Crop.of(uri, destination).start(activity)
        }
    }

    /**
     * 图片压缩保存
     */
    private fun compress(bitmap: Bitmap, filePath: String): Boolean {
        // If the target file cannot be created or opened, nothing is written and false is returned.
        val file: File
        val oStream: OutputStream
        try {
            file = File(filePath)
            // Returns false if the file already exists; FileOutputStream then truncates it, so an
            // earlier result is overwritten.
            file.createNewFile()
            oStream = FileOutputStream(file)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        val stream = ByteArrayOutputStream()
        try {
            // This first encode at quality 100 is only used to measure size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            // Size in whole KiB, e.g. 1,300,000 bytes gives 1269.
            val length = stream.toByteArray().size / 1024
            var ratio = 100
            // Larger encodings get lower quality: 1269 KiB falls in 1000..1499 and gives 65;
            // anything under 500 KiB keeps 100.
            ratio = when (length) {
                in 500..599 -> 95
                in 600..699 -> 90
                in 700..799 -> 85
                in 800..899 -> 80
                in 900..999 -> 70
                in 1000..1499 -> 65
                in 1500..1999 -> 60
                in 2000..2499 -> 55
                in 2500..Int.MAX_VALUE -> 50
                else -> 100
            }
            // The second encode writes the file at the chosen quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, ratio, oStream)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                oStream.flush()
                oStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                stream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // Reached whenever the target file could be opened.
        return true
    }

    /**
     * 在{@link Activity#onSaveInstanceState(Bundle outState)}时数据恢复状态
     */
    fun saveInstanceState(outState: Bundle?) {
        // Only the flag and path are saved; a result stored in lastRequestCode is not part of the
        // bundle.
        outState?.putBoolean(IS_ACTIVITY_RECYCLE, true)
        outState?.putString(LAST_PHOTO_OUT_PATH, photoOutPath)
    }

    /**
     * 在{@link Activity#onCreate(Bundle savedInstanceState)}恢复数据状态
     */
    fun recoverInstanceState(savedInstanceState: Bundle?): Boolean {
        // A null bundle means a fresh start, so nothing changes and false is returned.
        if (savedInstanceState != null) {
            isActivityRecycle = savedInstanceState.getBoolean(IS_ACTIVITY_RECYCLE)
            // Restoring the path lets the camera result check the same file the capture wrote to.
            photoOutPath = savedInstanceState.getString(LAST_PHOTO_OUT_PATH)
            photoOutFile = File(photoOutPath)
            tempUri = getUri(activity, photoOutFile)
            return true
        }
        return false
    }

    /**
     * onResume后调用
     * @return 获取用户最后选择的照片
     */
    fun onResume(): String? {
        // Both codes must have been stored by the deferred branch of onResult.
        if (lastRequestCode != -100 && lastResultCode != -100) {
            val path = onResult(lastRequestCode, lastResultCode, data)
            // Reset after replay so each stored result is handled only once.
            lastRequestCode = -100
            lastResultCode = -100
            data = null
            return path
        }
        return null
    }

    /**
     * @return 如果出现异常则返回false
     */
    private fun makeDirs(): Boolean {
        // An exception here, such as a null parent, yields false; the result of mkdirs itself is
        // not checked.
        return try {
            if (!photoOutFile.parentFile.exists()) {
                photoOutFile.parentFile.mkdirs()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 以RGB_565解码路径下的图片
     */
    private fun getBitmap(imgPath: String): Bitmap {
        // Decodes at full size in RGB_565, which uses two bytes per pixel and drops alpha.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inSampleSize = 1
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(imgPath, options)
    }

    /**
     * Falls back to "Unknown" if the package lookup fails.
     */
    private fun getAppPackageName(context: Context): String {
        return try {
            val packageInfo = context.packageManager
                    .getPackageInfo(context.packageName, 0)
            packageInfo.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }

    private fun getUri(activity: Activity, file: File): Uri {
        // From API 24 the Uri comes from FileProvider with authority package name plus
        // ".provider", which must match a provider declared in the app; older versions use a plain
        // file Uri.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(activity, getAppPackageName(activity) + ".provider", file)
        } else {
            Uri.fromFile(file)
        }
    }
}
