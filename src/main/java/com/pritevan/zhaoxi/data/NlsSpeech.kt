/*
 * Streams microphone audio to a speech-transcription service over a WebSocket and reports the
 * growing transcript on the main thread. start opens the microphone first, then fetches a token on
 * a background thread and opens the socket. Audio read before the service confirms the start is
 * queued, and is sent in order once it does. end either drops the session or asks the service to
 * finish and waits for its final results. The stopped flag is shared by end and fail so that only
 * the first of them tears the session down.
 */
package com.pritevan.zhaoxi.data

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class NlsSpeech(private val net: Net) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One task id per instance, sent in every command so that start and stop refer to the same
     * transcription; each message gets its own fresh id from id().
     */
    private val taskId = id()
    private var socket: WebSocket? = null
    private var recorder: AudioRecord? = null
    private var audioThread: Thread? = null
    /**
     * Set once by whichever of end or fail runs first; it also ends the microphone loop and stops
     * a late socket from starting.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Becomes true only on TranscriptionStarted; until then push queues audio in pending instead
     * of sending it.
     */
    private val opened = AtomicBoolean(false)
    private val pending = ArrayDeque<ByteArray>()
    private val textLock = Any()
    private var appKey = ""
    /**
     * committed holds finished sentences and partial the current sentence; both are guarded by
     * textLock, and the text shown is always committed followed by partial.
     */
    private var committed = ""
    private var partial = ""
    private var onText: (String) -> Unit = {}
    private var onFailure: (String) -> Unit = {}
    /**
     * Holds end's callback while a graceful stop is in flight; complete takes it and clears it.
     */
    private var completion: (() -> Unit)? = null

    fun start(onText: (String) -> Unit, onFailure: (String) -> Unit) {
        this.onText = onText
        this.onFailure = onFailure
        // The microphone is opened before any network call, so a denied permission fails at once
        // without fetching a token.
        if (!startAudio()) {
            fail("没有麦克风权限，请到系统设置里打开")
            return
        }
        Thread {
            try {
                val token = net.speechToken()
                val value = token.optString("token")
                val key = token.optString("appKey")
                if (value.isBlank() || key.isBlank()) {
                    fail("语音识别还没配置")
                    return@Thread
                }
                // If end or fail ran while the token was being fetched, no socket is opened.
                if (stopped.get()) return@Thread
                appKey = key
                val request = Request.Builder()
                    .url(System.getProperty("zhaoxi.nls") ?: "wss://nls-gateway-cn-shanghai.aliyuncs.com/ws/v1")
                    .header("X-NLS-Token", value)
                    .build()
                socket = client.newWebSocket(request, listener)
            } catch (e: ApiException) {
                val message = e.message.orEmpty()
                // ApiException messages are mapped by text: one mentioning unauthorized or login
                // gives a sign-in prompt, a blank one is treated as no network, and any other is
                // shown as it is.
                val value = when {
                    message.contains("unauthorized") || message.contains("登录") -> "请先登录后再使用语音输入"
                    message.contains("配置") -> "语音识别还没配置"
                    message.isBlank() -> "没有网络，语音识别需要联网"
                    else -> message
                }
                fail(value)
            } catch (e: Exception) {
                fail("没有网络，语音识别需要联网")
            }
        }.apply {
            name = "nls-token"
            start()
        }
    }

    fun end(discard: Boolean, done: () -> Unit) {
        // A repeated call, or a call after a failure, still gets its done callback posted, but
        // nothing else happens.
        if (!stopped.compareAndSet(false, true)) {
            main.post(done)
            return
        }
        stopAudio()
        val current = socket
        // With no started transcription there is nothing to drain, so the socket is cancelled and
        // done runs at once; discard also drops results that have not arrived yet.
        if (discard || current == null || !opened.get()) {
            current?.cancel()
            main.post(done)
            return
        }
        completion = done
        // The service answers StopTranscription with its last results and then
        // TranscriptionCompleted, which calls complete.
        current.send(command("StopTranscription"))
        // Fallback if TranscriptionCompleted does not arrive within 1600 ms; complete's lock keeps
        // done from running twice.
        main.postDelayed({ if (completion != null) complete() }, 1600)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // end may have run during the handshake, in which case the transcription is never
            // started.
            if (stopped.get()) {
                webSocket.cancel()
                return
            }
            webSocket.send(command("StartTranscription"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not JSON or has no header is ignored.
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return
            val header = root.optJSONObject("header") ?: return
            when (header.optString("name")) {
                "TranscriptionStarted" -> {
                    opened.set(true)
                    // Sends the audio captured while waiting for the start.
                    flush(webSocket)
                }
                "TranscriptionResultChanged" -> {
                    val result = root.optJSONObject("payload")?.optString("result").orEmpty()
                    // Each result replaces partial rather than adding to it, since it carries the
                    // whole sentence so far.
                    synchronized(textLock) { partial = result }
                    emit()
                }
                "SentenceEnd" -> {
                    val result = root.optJSONObject("payload")?.optString("result").orEmpty()
                    synchronized(textLock) {
                        // With committed "A." and partial "B", the text shown is "A.B"; a
                        // SentenceEnd with "B c." makes committed "A.B c." and partial empty.
                        if (result.isNotEmpty()) committed += result
                        partial = ""
                    }
                    emit()
                }
                "TranscriptionCompleted" -> complete()
                "TaskFailed" -> fail(reason(header))
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // After a stop, a dropped connection counts as completion so done still runs;
            // otherwise it is reported as a network error.
            if (stopped.get()) complete()
            else fail("没有网络，语音识别需要联网")
        }
    }

    private fun emit() {
        // The text is read under the lock and delivered to onText on the main thread.
        val current = synchronized(textLock) { committed + partial }
        main.post { onText(current) }
    }

    private fun startAudio(): Boolean {
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A value of zero or below means the device does not support this format.
        if (minimum <= 0) return false
        val current = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, CHUNK)
            )
        } catch (e: SecurityException) {
            return false
        }
        if (current.state != AudioRecord.STATE_INITIALIZED) {
            current.release()
            return false
        }
        try {
            current.startRecording()
        } catch (e: IllegalStateException) {
            current.release()
            return false
        }
        recorder = current
        audioThread = Thread {
            val buffer = ByteArray(CHUNK)
            // Ends when the session stops or when read returns zero or an error code.
            while (!stopped.get()) {
                val size = current.read(buffer, 0, buffer.size)
                if (size <= 0) break
                // Copied because the buffer is reused by the next read.
                push(buffer.copyOf(size))
            }
        }.apply {
            name = "nls-mic"
            start()
        }
        return true
    }

    private fun push(chunk: ByteArray) {
        val current = socket
        if (opened.get() && current != null) {
            // Drains anything still queued so chunks stay in capture order, under the queue's lock
            // so that a flush on the network thread cannot send its chunks after this one.
            synchronized(pending) {
                flush(current)
                current.send(chunk.toByteString())
            }
        } else {
            synchronized(pending) {
                pending.add(chunk)
                // Keep at most about three seconds of audio until the transcription starts.
                var size = pending.sumOf { it.size }
                // With 31 queued chunks (99200 bytes) against a 96000-byte limit, the oldest chunk
                // is dropped, leaving 30.
                while (size > CHUNK * 30 && pending.isNotEmpty()) {
                    size -= pending.removeFirst().size
                }
            }
        }
    }

    private fun flush(current: WebSocket) {
        synchronized(pending) {
            pending.forEach { current.send(it.toByteString()) }
            pending.clear()
        }
    }

    private fun stopAudio() {
        // Returns early when already stopped, so end, complete and fail can all call it.
        val current = recorder ?: return
        recorder = null
        try {
            current.stop()
        } catch (e: Exception) {
        }
        try {
            // Waits up to 500 ms for the mic thread to leave read before the recorder is released.
            audioThread?.join(500)
        } catch (e: InterruptedException) {
        }
        audioThread = null
        current.release()
    }

    private fun complete() {
        // Taken and cleared under one lock, so the network thread and the fallback cannot both
        // run done.
        val done = synchronized(this) { completion.also { completion = null } } ?: return
        stopAudio()
        // complete closes the socket with a normal close code, while fail cancels it outright.
        socket?.close(1000, "done")
        socket = null
        main.post(done)
    }

    private fun fail(message: String) {
        // Shares the stopped flag with end, so a failure after end, or a second failure, posts
        // nothing.
        if (!stopped.compareAndSet(false, true)) return
        stopAudio()
        socket?.cancel()
        socket = null
        main.post { onFailure(message) }
    }

    private fun command(name: String): String {
        val header = JSONObject()
            .put("message_id", id())
            .put("task_id", taskId)
            .put("namespace", "SpeechTranscriber")
            .put("name", name)
            .put("appkey", appKey)
        val root = JSONObject().put("header", header)
        // Only StartTranscription carries a payload: 16 kHz PCM, intermediate results, punctuation
        // and inverse text normalization.
        if (name == "StartTranscription") {
            root.put(
                "payload",
                JSONObject()
                    .put("format", "pcm")
                    .put("sample_rate", SAMPLE_RATE)
                    .put("enable_intermediate_result", true)
                    .put("enable_punctuation_prediction", true)
                    .put("enable_inverse_text_normalization", true)
            )
        }
        return root.toString()
    }

    private fun reason(header: JSONObject): String {
        val status = header.optInt("status")
        val text = header.optString("status_text").uppercase()
        return when {
            // Two specific status codes give the no-text message; otherwise the upper-cased
            // status_text is searched for access, token, app key or auth words.
            status == 40000004 || status == 40010007 -> "没有识别到文字"
            text.contains("ACCESS") || text.contains("TOKEN") ||
                text.contains("APPKEY") || text.contains("AUTH") -> "语音识别还没配置"
            else -> "语音识别失败"
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        /**
         * 16000 / 10 * 2 = 3200 bytes, which is 1600 16-bit mono samples, or 100 ms of audio.
         */
        private const val CHUNK = SAMPLE_RATE / 10 * 2
        /**
         * Shared by all instances; a read timeout of 0 disables the timeout, so long silences do
         * not close the socket, and pings are sent every 20 seconds.
         */
        private val client = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * A random UUID as 32 hex characters without dashes.
     */
    private fun id(): String = UUID.randomUUID().toString().replace("-", "")
}
