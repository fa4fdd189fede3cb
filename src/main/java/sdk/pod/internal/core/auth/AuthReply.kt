package sdk.pod.internal.core.auth

sealed class AuthReply {
    /** The pod's challenge: the two 32-bit values in the order the parsers pass them. */
    data class AuthChallenge(val first: Int, val second: Int) : AuthReply()
    object AuthAccepted : AuthReply()
    object AuthNoneState : AuthReply()
}
