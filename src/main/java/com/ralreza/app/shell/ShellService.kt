package com.ralreza.app.shell

/**
 * Runs a command through `sh -c` and returns the exit code on the first line,
 * followed by the trimmed stdout and, if not blank, stderr.
 */
class ShellService : IShellService.Stub() {
    override fun exec(cmd: String): String {
        val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
        val out = p.inputStream.bufferedReader().use { it.readText() }
        val err = p.errorStream.bufferedReader().use { it.readText() }
        p.waitFor()
        val result = if (err.isBlank()) out else "$out\n$err"
        return "${p.exitValue()}\n${result.trim()}"
    }
}
