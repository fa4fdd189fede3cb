/*
 * Outcomes of a firmware update, each passed to OnOTAStatusListener.onFirmwareUpdateStatus.
 */
package sdk.pod.internal.core.update

enum class FirmwareUpdateStatus {
    INITIATED,
    INITIATION_FAILED,
    FILE_CHUNKS_RECEIVED,
    FILE_CHUNKS_NOT_RECEIVED,
    OTA_FAILED,
    ALL_FILE_CHUNKS_RECEIVED
}
