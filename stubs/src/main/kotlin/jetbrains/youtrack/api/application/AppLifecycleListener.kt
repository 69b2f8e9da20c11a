// Stand-in for the host's application lifecycle callback: the start calls start() on each such bean.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()
    fun stop()
}
