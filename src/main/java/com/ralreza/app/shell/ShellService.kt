package com.ralreza.app.shell

import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Runs a command through `sh -c` and returns the exit code on the first line,
 * followed by the trimmed stdout and, if not blank, stderr.
 */
class ShellService : IShellService.Stub() {
    /** 服务被移除时结束所在进程。 */
    override fun destroy(): Unit = exitProcess(0)

    override fun exec(cmd: String): String {
        val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
        // stderr is read on its own thread, so a full stderr pipe can't stall the command.
        var err = ""
        val errReader = thread { err = p.errorStream.bufferedReader().use { it.readText() } }
        val out = p.inputStream.bufferedReader().use { it.readText() }
        errReader.join()
        p.waitFor()
        val result = if (err.isBlank()) out else "$out\n$err"
        return "${p.exitValue()}\n${result.trim()}"
    }
}
