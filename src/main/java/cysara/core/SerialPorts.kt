/*
 * Lists serial ports and opens byte-stream connections to them through jSerialComm. list puts
 * ports with the WCH vendor id first, then sorts by path. open sets 8 data bits, 1 stop bit, no
 * parity and no flow control before opening, then wraps the port in a Connection. The Connection's
 * listener forwards received bytes to onData and closes the connection itself when the port
 * disconnects. close tears things down only once, removing the listener, closing the port and then
 * calling onClosed.
 */
package cysara.core

import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import java.io.IOException
import cysara.CysaraBundle

/** Serial port listing and connections backed by jSerialComm. */
object SerialPorts {
    data class Info(val name: String, val description: String, val vendorId: Int) {
        val isWch: Boolean get() = vendorId == WCH_VENDOR
        /**
         * A blank description, or one equal to the path, shows just the path; otherwise the result
         * reads like "COM3 — USB-SERIAL".
         */
        override fun toString(): String = if (description.isBlank() || description == name) name else "$name — $description"
    }

    const val WCH_VENDOR: Int = 0x1A86
    val BAUD_RATES: List<Int> = listOf(9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600)
    const val DEFAULT_BAUD: Int = 115200

    /**
     * Skips /dev/tty.* entries. A vendorID lookup that throws is recorded as -1, so that port is
     * not treated as WCH.
     */
    fun list(): List<Info> = SerialPort.getCommPorts()
        .filterNot { it.systemPortPath.startsWith("/dev/tty.") }
        .map { Info(it.systemPortPath, it.portDescription ?: "", runCatching { it.vendorID }.getOrDefault(-1)) }
        .sortedWith(compareByDescending<Info> { it.isWch }.thenBy { it.name })

    fun open(name: String, baud: Int, onData: (ByteArray) -> Unit, onClosed: () -> Unit): Connection {
        val port = SerialPort.getCommPort(name)
        port.setComPortParameters(baud, 8, 1, SerialPort.NO_PARITY)
        port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED)
        // A failed open throws, and no Connection or listener is created.
        if (!port.openPort()) throw IOException(CysaraBundle.message("serial.open.failed", name))
        return Connection(port, onData, onClosed)
    }

    class Connection(private val port: SerialPort, onData: (ByteArray) -> Unit, private val onClosed: () -> Unit) : AutoCloseable {
        val name: String get() = port.systemPortPath
        /**
         * Volatile so that write on one thread sees a close made on another.
         */
        @Volatile private var closed = false
        init {
            port.addDataListener(object : SerialPortDataListener {
                override fun getListeningEvents(): Int = SerialPort.LISTENING_EVENT_DATA_AVAILABLE or SerialPort.LISTENING_EVENT_PORT_DISCONNECTED
                override fun serialEvent(event: SerialPortEvent) {
                    // A disconnect goes through close, so onClosed fires just as for a user close.
                    if (event.eventType == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) { close(); return }
                    val n = port.bytesAvailable()
                    if (n <= 0) return
                    val buf = ByteArray(n)
                    val read = port.readBytes(buf, n)
                    // A short read is trimmed, so 10 bytes available with 6 read passes a 6-byte
                    // copy.
                    if (read > 0) onData(if (read == buf.size) buf else buf.copyOf(read))
                }
            })
        }
        fun write(bytes: ByteArray) {
            // Throws after close or when fewer bytes than requested were written.
            if (!closed && port.writeBytes(bytes, bytes.size) == bytes.size) return
            throw IOException(CysaraBundle.message("serial.write.failed", name))
        }
        /**
         * The lock and the flag keep a disconnect event and a user close from running onClosed
         * twice.
         */
        @Synchronized
        override fun close() {
            if (closed) return
            closed = true
            port.removeDataListener()
            port.closePort()
            onClosed()
        }
    }
}
