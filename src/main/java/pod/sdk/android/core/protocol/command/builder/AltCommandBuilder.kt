package pod.sdk.android.core.protocol.command.builder

/**
 * The encoder of POD_MAX. Nothing in its replies sets it apart from the other module pods.
 */
class AltCommandBuilder : VariantCommandBuilder()
