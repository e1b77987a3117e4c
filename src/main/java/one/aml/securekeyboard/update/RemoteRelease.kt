package one.aml.securekeyboard.update

/** Metadata of a published release. */
data class RemoteRelease(
    val version: String,
    val buildNumber: Int,
    val label: String,
    val file: String,
    val sizeBytes: Long,
    val sha256: String?,
    val publishedAt: String?,
    val changelog: List<String>,
)
