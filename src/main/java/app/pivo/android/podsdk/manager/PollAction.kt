package app.pivo.android.podsdk.manager

/**
 * Run once each polling period: writes the session command again with the last payload. It starts
 * no task of its own, unlike sendSessionData.
 */
internal class PollAction(private val manager: PivoDeviceManager) : () -> Unit {

    override fun invoke() {
        val builder = manager.commandBuilder ?: return
        val key = manager.sessionKey ?: return
        manager.connection?.write(builder.buildSessionCommand(key, manager.lastPayload, manager.mode))
    }
}
