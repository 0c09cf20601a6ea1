/*
 * Sends JSON requests over HttpURLConnection to one fixed base address and turns any non-2xx reply
 * into an ApiError that carries a translated message. Callers run the blocking calls json or
 * download inside async. async runs the work on a small thread pool and hands the result or the
 * error back on the main looper. open builds each connection with the language, user-agent and
 * token; read collects the body and raises the error; json and download wrap both and always
 * disconnect. A 401 reply also calls Account.onUnauthorized before the error is thrown.
 */
package com.zalralio.track

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Thin JSON-over-HTTPS client for the backend API. The transport is
 * HttpURLConnection and anything network runs off the main thread via [async].
 */
object Api {
    /** The system property track.api (e.g. http://127.0.0.1:8080) points the app at another server. */
    val BASE: String = System.getProperty("track.api") ?: "https://track.example"

    /**
     * status is the HTTP code, or 0 when no response was read; body holds the server's detail
     * object if it sent one, otherwise the whole parsed error body.
     */
    class ApiError(val status: Int, message: String, val body: JSONObject? = null) : Exception(message)

    /**
     * At most two requests run at once, and further work waits in the pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /**
     * done always runs on the main thread. It gets the value and null, or null and an error. Any
     * exception that is not an ApiError (I/O, JSON parsing) becomes an ApiError with status 0 and
     * the translated no-connection text.
     */
    fun <T> async(work: () -> T, done: (T?, ApiError?) -> Unit) {
        pool.execute {
            val result = runCatching(work)
            main.post {
                val err = result.exceptionOrNull()
                done(result.getOrNull(), if (err != null) (err as? ApiError ?: ApiError(0, tr("Sin conexión con Roadbook Maker"))) else null)
            }
        }
    }

    /**
     * Textos que llegan del servidor en castellano y se muestran a la persona usuaria.
     * Se listan con [trLater] para que entren en la traducción; en los mensajes de error
     * se pasan por [tr].
     */
    private val SERVER_TEXTS = listOf(
        trLater("Inicia sesión para continuar"),
        trLater("No estás en ese grupo (o ya no existe)"),
        trLater("No hay ningún grupo con ese código"),
        trLater("Demasiados códigos equivocados. Espera un rato antes de volver a probar"),
        trLater("Solo quien creó el grupo puede cambiar sus avisos"),
        trLater("Todavía no hay cartografía de esa zona en Roadbook Maker"),
        trLater("No hay ruta con ese tipo y esa dificultad. Prueba otro nivel u otro punto"),
        trLater("La ruta tarda demasiado en calcularse. Prueba con un punto más cercano"),
        trLater("Has pedido muchas rutas seguidas. Espera unos minutos"),
    )

    /**
     * Cuando el usuario ha pedido el inglés, pide la API con `lang=en` para que devuelva el mensaje
     * ya traducido por el servidor. Jamás se manda "es": sin el parámetro vuelve en castellano y el
     * cliente lo pasa igual por [tr].
     */
    fun withLang(path: String): String {
        // The path is left alone when English is off, when it is outside /api/, or when it already
        // has a lang parameter. For example, "/api/g" becomes "/api/g?lang=en" and "/api/g?x=1"
        // becomes "/api/g?x=1&lang=en".
        if (!L.en || !path.startsWith("/api/") || "[?&]lang=".toRegex().containsMatchIn(path)) return path
        return path + (if (path.contains('?')) "&" else "?") + "lang=en"
    }

    private fun open(path: String, method: String): HttpURLConnection {
        val c = URL(BASE + withLang(path)).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Timeouts are in milliseconds: 15 s to connect and 60 s for each read.
        c.connectTimeout = 15000
        c.readTimeout = 60000
        c.setRequestProperty("User-Agent", "RM Track ${Account.appVersion}")
        c.setRequestProperty("Accept", "application/json")
        // The Authorization header is sent only while a token is present.
        Account.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        return c
    }

    private fun read(c: HttpURLConnection): ByteArray {
        val code = c.responseCode
        // Error replies come from errorStream, which can be null; that case reads as an empty
        // body.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        if (code !in 200..299) {
            val body = try { JSONObject(String(bytes)) } catch (_: Exception) { null }
            val detail = body?.opt("detail")
            // detail may be an object with a message, a plain string, or absent. A 500 with a
            // non-JSON body therefore gives tr("Error %s", 500).
            val msg = when (detail) {
                is JSONObject -> tr(detail.optString("message", tr("Error %s", code)))
                is String -> tr(detail)
                else -> tr("Error %s", code)
            }
            if (code == 401) Account.onUnauthorized()
            throw ApiError(code, msg, detail as? JSONObject ?: body)
        }
        return bytes
    }

    fun json(method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = open(path, method)
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before read asks for responseCode, which sends the
                // request.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val text = String(read(c))
            // A blank 2xx body yields an empty JSONObject instead of a parse error.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Streams a URL to [to] via a temp file renamed on success, so an interrupted
     * download leaves no half-written file at [to].
     */
    fun download(path: String, to: File) {
        val c = open(path, "GET")
        try {
            val code = c.responseCode
            if (code !in 200..299) read(c) // throws ApiError with the server detail
            // The temp file sits beside the target, with a ".part" suffix.
            val tmp = File(to.parentFile, to.name + ".part")
            c.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
            // If the rename fails, the existing target is deleted and the rename is tried once
            // more.
            if (!tmp.renameTo(to)) { to.delete(); tmp.renameTo(to) }
        } finally {
            c.disconnect()
        }
    }
}
