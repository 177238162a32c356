package com.pelroren.mobxscan.quasar.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * get info about android, app and supported camera APIs
 */
class SystemInfo(var activity: Activity) {
    /**
     * generate system info text
     */
    fun getSystemInfo():String{
        val lst = mutableListOf<String>()

        lst.add("-- ANDROID SYSTEM --")
        // find the name of the Build.VERSION_CODES constant matching the running SDK level
        val versionCodeField: Field? = Build.VERSION_CODES::class.java.fields.firstOrNull {
            // Static fields ignore the receiver passed to getInt. If two constants share a level,
            // whichever reflection lists first supplies the name. Only int fields are constants
            // (Robolectric adds an Object field of its own).
            it.type == Int::class.javaPrimitiveType && it.getInt(Build.VERSION_CODES::class) == Build.VERSION.SDK_INT
        }
        val versionCodeName: String = versionCodeField?.name ?: "UNKNOWN"
        lst.add("VERSION: "+ Build.VERSION.RELEASE+" ("+versionCodeName+") ")
        lst.add("SDK: "+ Build.VERSION.SDK_INT+" ")

        lst.add("\n-- APP --")
        // Throws NullPointerException when getAppVersion returns null, so any package lookup
        // failure aborts the whole report.
        val appVersion = getAppVersion(activity)!!
        lst.add("App Version Name: "+appVersion.versionName+" ")
        lst.add("App Version Number: "+appVersion.versionNumber+" ")
        lst.add("First install: "+appVersion.firstInstallDate+" ")

        lst.add("\n-- CAMERA SUPPORT --")
        lst.add("(B)ack (F)ront (E)xternal (?)error")

        val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraIds = cameraManager.cameraIdList
        // One line per camera id. With no cameras, only the legend follows the header.
        for (id in cameraIds) {
            lst.add(getCameraSupport(id))
        }

        return lst.joinToString("\n")
    }

    /**
     * get camera support
     */
    private fun getCameraSupport(cameraId:String):String{
        val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
        try {
            val cfg: CameraCharacteristics = cameraManager!!.getCameraCharacteristics(cameraId)
            // A missing hardware level throws here, and the catch turns that into the returned
            // line.
            val hardwareLevelCode: Int = cfg[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]!!
            val lensFacing = cfg.get(CameraCharacteristics.LENS_FACING)

            var lensTxt = "(?)"  // error
            // Null or any other value keeps "(?)".
            if ((lensFacing != null) && (lensFacing==CameraCharacteristics.LENS_FACING_FRONT)) lensTxt = "(F)"  // front
            if ((lensFacing != null) && (lensFacing==CameraCharacteristics.LENS_FACING_BACK)) lensTxt = "(B)"  // back
            if ((lensFacing != null) && (lensFacing==CameraCharacteristics.LENS_FACING_EXTERNAL)) lensTxt = "(E)"  // external (usb, ...)

            return when (hardwareLevelCode) {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "Camera  "+lensTxt+" "+cameraId+" has LIMITED Camera2 support"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "Camera  "+lensTxt+" "+cameraId+" has FULL Camera2 support"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "Camera "+lensTxt+" "+cameraId+" has LEGACY Camera2 support"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "Camera  "+lensTxt+" "+cameraId+" has LEVEL 3 Camera2 support"
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "Camera  "+lensTxt+" "+cameraId+" has EXTERNAL Camera2 support"
                else -> "Camera "+lensTxt+" "+cameraId+" has unknown Camera2 support?!"
            }
        }catch (e:Exception){
            e.printStackTrace()
            // A null message becomes the text "null".
            return e.message.toString()
        }
    }

    /**
     * data class for app version (name, number and first install date)
     */
    data class AppVersion(val versionName:String, val firstInstallDate:String, val versionNumber:Long)
    /**
     * get app version name, number and installation date
     */
    fun getAppVersion(context: Context): AppVersion? {
        return try {
            // API 33 added the PackageInfoFlags overload and deprecated the int flags form, so the
            // call is chosen by SDK level.
            val pi: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            else                                                                             context.packageManager.getPackageInfo(context.packageName, 0)
            // Locale.UK keeps the month abbreviation in English whatever the device locale is.
            val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK)
            // On API 28+ the long code puts versionCodeMajor in the upper 32 bits, so major 1 with
            // code 5 gives 4294967301.
            AppVersion(pi.versionName ?: "unknown", dateFormat.format(Date(pi.firstInstallTime)), PackageInfoCompat.getLongVersionCode(pi))
        } catch (e: Exception) {
            null
        }
    }
}
