/*
 * Stand-in for libsu's com.topjohnwu.superuser.Shell, which no registry here serves: the device's
 * root shell is played by a real shell of this machine (`su` where there is one, else `sh`), and
 * root is granted exactly when that shell runs as uid 0. Only the members the app calls exist.
 */
package com.topjohnwu.superuser

import java.io.File
import kotlin.concurrent.thread

/** 本机 shell 扮演设备的 root shell。 */
abstract class Shell {
    internal abstract val isRoot: Boolean

    /** 待执行的命令。 */
    class Job internal constructor(private val script: String) {
        fun exec(): Result = run(script)
    }

    /** 命令结果：输出按行拆分，退出码 0 为成功。 */
    class Result internal constructor(val out: List<String>, val err: List<String>, val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    companion object {
        private val binary: String by lazy {
            val su = System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, "su").canExecute() }
            if (su) "su" else "sh"
        }
        private var main: Shell? = null

        /** 取得（首次则创建）主 shell。 */
        @JvmStatic
        @Synchronized
        fun getShell(): Shell = main ?: object : Shell() {
            override val isRoot = run("id -u").out.firstOrNull()?.trim() == "0"
        }.also { main = it }

        /** 主 shell 是否为 root；尚无主 shell 时未知（null），与 libsu 相同。 */
        @JvmStatic
        fun isAppGrantedRoot(): Boolean? = main?.isRoot

        @JvmStatic
        fun cmd(vararg commands: String): Job = Job(commands.joinToString("\n"))

        private fun run(script: String): Result {
            // stdin is closed so a su that asks for a password fails instead of waiting.
            val p = ProcessBuilder(binary, "-c", script).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
            var err = emptyList<String>()
            val t = thread { err = p.errorStream.bufferedReader().readLines() }
            val out = p.inputStream.bufferedReader().readLines()
            val code = p.waitFor()
            t.join()
            return Result(out, err, code)
        }
    }
}
