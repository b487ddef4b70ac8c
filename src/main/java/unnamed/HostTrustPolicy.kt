package unnamed

/**
 * The host's trust policy as read from the APK: the signed fields (fingerprint first), the Ed25519
 * host key (null when the policy names none) and the optional update URL.
 */
class HostTrustPolicy(
    @JvmField val fields: LinkedHashMap<String, String>,
    @JvmField val key: ByteArray?,
    @JvmField val url: String?,
) {
    companion object {
        /** Exactly the keys of the hashed policy text. */
        @JvmField
        val policyKeys: Set<String> =
            setOf("abi", "application_id", "channel", "flavor", "fptc_key", "schema", "strategy", "version_code")

        /** The fields a policy carries after parsing, in this order. */
        @JvmField
        val signedFields: List<String> =
            listOf("fingerprint", "application_id", "channel", "flavor", "version_code", "abi", "strategy")
    }
}
