package com.pelroren.mobxscan.quasar.utils

import android.content.Context
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class LogFile(val context: Context) {

    /** Absolute path of the log file, resolved once at construction */
    val logFileName: String = getFileName()

    /** Builds the log file path within the app's files directory */
    private fun getFileName(): String {
        val dir = File(context.filesDir.absolutePath, "/Log")
        dir.mkdirs()

        // The directory is created only here, at construction. write() relies on it still existing
        // when it appends.
        return "${dir.absolutePath}/mobXscan.log" //Change name of log file here
    }

    /** Appends a timestamped message to the log file */
    fun write(message: String) {
        val file = File(logFileName)
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val timestamp = LocalDateTime.now().format(formatter)

        // appendText creates the file if it is missing. Timestamps are to the minute, so entries
        // in the same minute share one.
        file.appendText("[$timestamp] : $message\n")
    }

    /** Deletes the entire log file */
    fun clearLogs() {
        File(logFileName).delete()
    }

    /** Keeps only the most recent 20 lines in the log file */
    @Throws(IOException::class)
    fun trimLogs() {
        val file = File(logFileName)
        if (file.exists()) {
            val lines = file.readLines()
            if (lines.size > Max_Lines) {
                val trimmedLines = lines.takeLast(Max_Lines)
                file.writeText(trimmedLines.joinToString("\n", postfix = "\n"))
            }
        }
    }

    /** Returns the entire contents of the log file as a String */
    @Throws(IOException::class)
    fun readAll(): String {
        val file = File(logFileName)
        // A missing file reads as an empty string, so callers never see an error just because
        // nothing was logged yet.
        return if (file.exists()) file.readText() else ""
    }

    companion object{

        /** Maximum number of lines retained in the log */
        val Max_Lines = 20

    }

}
