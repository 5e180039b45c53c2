/*
 * Starts the stand-in for the app's unreachable backend (stubs/backend/BackendStub.java) once per test JVM and
 * points the app at it: a Robolectric TestEnvironmentLifecyclePlugin (listed in src/test/resources/META-INF/services),
 * so it runs before every Robolectric test and before any test code. The server runs in a JVM of its own (a JDK
 * HTTPS server inside the Robolectric JVM dies on Conscrypt), with its stdin a pipe kept open for this JVM's life:
 * when this JVM ends, the server sees EOF and exits. Its state lives in System properties, so the sandboxes'
 * copies of this class share one server; when backend.url is already set (a server started by hand, its trust
 * store given as backend.truststore / backend.truststorePassword) nothing is started.
 * The server's later output (the OTPs it "sends", what it records) is forwarded to System.out and kept for tests.
 */
package com.cytevan.host

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class BackendPlugin : TestEnvironmentLifecyclePlugin {

    override fun onSetupApplicationState() = start()

    companion object {
        private const val LINES = "backend.lines"

        @JvmStatic
        fun start() {
            // On a device Retrofit posts its callbacks to the main looper because the VM is Dalvik (a -D is ignored).
            System.setProperty("java.vm.name", "Dalvik")
            if (System.getSecurityManager() == null) System.setSecurityManager(ProcessExit)
            val props = System.getProperties()
            synchronized(props.computeIfAbsent("backend.lock") { Any() }!!) {
                if (System.getProperty("backend.url") != null) {
                    for ((from, to) in listOf("backend.truststore" to "javax.net.ssl.trustStore",
                            "backend.truststorePassword" to "javax.net.ssl.trustStorePassword"))
                        if (System.getProperty(to) == null) System.getProperty(from)?.let { System.setProperty(to, it) }
                    return
                }
                val stubs = System.getProperty("backend.stubs") ?: File(System.getProperty("user.dir"), "stubs").path
                val java = File(System.getProperty("java.home"), "bin/java").path
                val process = ProcessBuilder(java, "-cp", gsonJar(), File(stubs, "backend/BackendStub.java").path)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start()
                props["backend.process"] = process   // holds the stdin pipe open
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                val out = process.inputStream.bufferedReader()
                val said = HashMap<String, String>()
                while (said.size < 3) {
                    val line = out.readLine()
                        ?: throw IllegalStateException("The backend stand-in ended before it started (exit ${process.waitFor()})")
                    if (line.startsWith("backend.") && '=' in line) said[line.substringBefore('=')] = line.substringAfter('=')
                }
                System.setProperty("javax.net.ssl.trustStore", said.getValue("backend.truststore"))
                System.setProperty("javax.net.ssl.trustStorePassword", said.getValue("backend.truststorePassword"))
                val lines = CopyOnWriteArrayList<String>()
                props[LINES] = lines
                Thread({
                    out.forEachLine {
                        println(it)
                        lines.add(it)
                        if (lines.size > 500) lines.removeAt(0)
                    }
                }, "backend-stand-in-output").apply { isDaemon = true }.start()
                System.setProperty("backend.url", said.getValue("backend.url"))
            }
        }

        /**
         * On a 401/403 the app's client (RestClient) ends its process, which on a device only ends the app. Here
         * the process is the whole test run: a call still going when its test ended (its session gone by then)
         * would end every test after it. So an exit from the client's threads is refused, and that call fails.
         */
        private object ProcessExit : SecurityManager() {
            // Nullable parameters: no Kotlin null check, so no class loads while classes load.
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkPermission(perm: java.security.Permission?, context: Any?) {}
            override fun checkExit(status: Int) {
                if ((Thread.currentThread().name as java.lang.String).startsWith("OkHttp"))
                    throw SecurityException("The app asked to end its process (status $status) from ${Thread.currentThread().name}")
            }
        }

        /** The jar of Gson on this class path, which the server needs too. */
        private fun gsonJar(): String {
            System.getProperty("backend.gson")?.let { return it }
            com.google.gson.Gson::class.java.protectionDomain?.codeSource?.location
                ?.takeIf { it.protocol == "file" && it.path.endsWith(".jar") }?.let { return File(it.toURI()).path }
            val url = ClassLoader.getSystemClassLoader().getResource("com/google/gson/Gson.class")
                ?: com.google.gson.Gson::class.java.getResource("Gson.class")
                ?: throw IllegalStateException("Gson is not on the class path")
            return File(URI(url.toString().removePrefix("jar:").substringBefore("!/"))).path
        }

        /** The server's output lines since it started (the most recent 500). */
        @JvmStatic
        fun lines(): List<String> = (System.getProperties()[LINES] as? List<*>)?.map { it.toString() } ?: emptyList()

        /** The last OTP the server printed for this e-mail (sign-in or wallet), waiting up to timeoutMs for a first one. */
        @JvmStatic
        @JvmOverloads
        fun lastOtp(email: String, timeoutMs: Long = 2000): String? {
            val prefix = "OTP for ${email.trim().lowercase()}: "
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                lines().lastOrNull { it.startsWith(prefix) }?.let { return it.removePrefix(prefix) }
                if (System.currentTimeMillis() > end) return null
                Thread.sleep(20)
            }
        }
    }
}
