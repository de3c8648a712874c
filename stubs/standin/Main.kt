// Starts the stand-ins alone: the backend on the given port (default 8787) and the speech service
// on the next one, for a run of the app pointed at them with -Dzhaoxi.api and -Dzhaoxi.nls.
package standin

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8787
    val backend = Backend()
    println("backend  -Dzhaoxi.api=" + backend.start(port))
    println("speech   -Dzhaoxi.nls=" + Speech(backend.speechTokens).start(port + 1))
    Thread.currentThread().join()
}
