// Stand-in for the speech service behind NlsSpeech's wss URL, which can't be had here and which no
// served package replaces: a WebSocket server on this machine that speaks the same commands. It
// recognises no words; its texts are computed from the audio it receives (how long the voice
// lasted), and silence gives no sentence.
package standin

import java.net.InetAddress
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class Speech(private val tokens: Set<String>) {
    private val server = MockWebServer()

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the URL for zhaoxi.nls. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(Session(request.getHeader("X-NLS-Token") in tokens))
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "ws://127.0.0.1:${server.port}/ws/v1"
    }

    fun stop() = server.shutdown()

    private class Session(private val allowed: Boolean) : WebSocketListener() {
        private var task = ""
        private var sentence = 0
        private var sentences = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!allowed) {
                webSocket.send(event("TaskFailed", 40000001, "Gateway:ACCESS_DENIED:the token is not valid", null))
                webSocket.close(1000, "denied")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val header = JSONObject(text).getJSONObject("header")
            task = header.optString("task_id")
            when (header.optString("name")) {
                "StartTranscription" -> webSocket.send(event("TranscriptionStarted", 20000000, "OK", null))
                "StopTranscription" -> {
                    endSentence(webSocket)
                    webSocket.send(event("TranscriptionCompleted", 20000000, "OK", null))
                    webSocket.close(1000, "done")
                }
            }
        }

        /** 16-bit little-endian mono PCM at 16 kHz: a loud chunk adds to the sentence, a quiet one ends it. */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = bytes.toByteArray()
            var sum = 0.0
            for (i in 0 until data.size / 2) {
                val sample = (data[2 * i].toInt() and 0xff) or (data[2 * i + 1].toInt() shl 8)
                sum += sample.toDouble() * sample
            }
            val loud = data.size >= 2 && sqrt(sum / (data.size / 2)) > 300
            if (loud) {
                sentence += data.size / 2
                webSocket.send(event("TranscriptionResultChanged", 20000000, "OK", words(sentence)))
            } else endSentence(webSocket)
        }

        private fun endSentence(webSocket: WebSocket) {
            if (sentence == 0) return
            sentences++
            webSocket.send(event("SentenceEnd", 20000000, "OK", words(sentence) + "。"))
            sentence = 0
        }

        private fun words(samples: Int) = "一段%.1f秒的声音".format(samples / 16000.0)

        private fun event(name: String, status: Int, statusText: String, result: String?): String {
            val root = JSONObject().put("header", JSONObject().put("namespace", "SpeechTranscriber").put("name", name)
                .put("status", status).put("status_text", statusText).put("task_id", task)
                .put("message_id", java.util.UUID.randomUUID().toString().replace("-", "")))
            if (result != null) root.put("payload", JSONObject().put("index", sentences + 1).put("result", result))
            return root.toString()
        }
    }
}
