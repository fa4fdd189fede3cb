/*
 * Maps a service UUID to a PodUUID record that carries that same service UUID, two further UUIDs
 * and a device type. A caller holding a service UUID can look up which pod type it belongs to and
 * the other two UUIDs to use with it.
 */
package app.pod.uuid

import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.PodUUID
import java.util.UUID

/**
 * mapOf keeps the first position of a repeated key but the last value. So the map holds three
 * entries, and a lookup of 6e400001-b5a3-f393-e0a9-e50e24dcca9e parsed from either letter case
 * returns the POD_MAX record.
 */
object PodUUIDs {
    // POD_MAX uses the same service UUID as POD_X (UUIDs compare case-insensitively), so its entry replaces POD_X's
    val uuidMap: Map<UUID, PodUUID> = mapOf(
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to PodUUID(
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
            PivoDeviceType.POD_X
        ),
        UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb") to PodUUID(
            UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
            PivoDeviceType.POD
        ),
        UUID.fromString("4542CD57-475D-48AB-8CDD-0485AB26A860") to PodUUID(
            UUID.fromString("4542CD57-475D-48AB-8CDD-0485AB26A860"),
            UUID.fromString("E01BFD43-7BE9-45C2-8397-EA7A61C280D5"),
            UUID.fromString("96A3448B-8A38-48B4-A4E2-00A6318728FB"),
            PivoDeviceType.POD_REMOTE
        ),
        UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E") to PodUUID(
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
            PivoDeviceType.POD_MAX
        )
    )
}
