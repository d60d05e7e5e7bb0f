/*
 * Provides a Swing panel for a serial port: pick a port and baud rate, connect, show incoming
 * bytes as UTF-8 text or hex, and send typed lines with a chosen line ending. The constructor lays
 * out the controls and wires the listeners. open() creates the connection, passing received() as
 * the byte callback and a close callback that runs on the EDT. The nullable connection field is
 * the shared state: update(), sendLine() and the connect button all branch on it. Incoming data is
 * decoded before the EDT hop, then appended on the EDT to a text area with a capped length.
 */
package cysara.serial

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import cysara.CysaraBundle
import cysara.core.SerialPorts
import cysara.core.SerialText
import cysara.core.Utf8Stream

/**
 * 串口监视器界面：选口 + 波特率、连接、收发区、UTF-8 / 16 进制显示。
 *
 * 由 [SerialToolWindowFactory] 挂到工具窗口中。
 */
class SerialMonitor : Disposable {

    private val ports = ComboBox<SerialPorts.Info>()
    /**
     * Editable so a rate not in the list can be typed; open() then gets a String instead of an
     * Int.
     */
    private val baud = ComboBox(SerialPorts.BAUD_RATES.toTypedArray()).apply {
        isEditable = true
        selectedItem = SerialPorts.DEFAULT_BAUD
    }
    private val connect = JButton(CysaraBundle.message("serial.connect"))
    private val refresh = JButton(AllIcons.Actions.Refresh).apply {
        toolTipText = CysaraBundle.message("serial.refresh")
    }
    private val hexView = JBCheckBox(CysaraBundle.message("serial.hex"))
    private val clear = JButton(CysaraBundle.message("serial.clear"))

    /** 收：只读，等宽显示 */
    private val output = JTextArea().apply {
        isEditable = false
        font = Font("Monospaced", Font.PLAIN, JBUI.scaleFontSize(12f))
        lineWrap = true
    }

    /** 发 */
    private val input = JBTextField().apply {
        emptyText.text = CysaraBundle.message("serial.input.hint")
    }
    private val ending = ComboBox(SerialText.LineEnding.entries.toTypedArray()).apply {
        selectedItem = SerialText.LineEnding.LF
        toolTipText = CysaraBundle.message("serial.ending")
    }
    private val send = JButton(CysaraBundle.message("serial.send"))
    private val status = JLabel(" ")

    /**
     * Non-null only between a successful open() and its close callback.
     */
    private var connection: SerialPorts.Connection? = null

    /** 收到字节的 UTF-8 流式解码器，每次连接时重建。 */
    private var decoder = Utf8Stream()

    val panel: JPanel

    init {
        val top = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0)).apply {
            add(JLabel(CysaraBundle.message("serial.port"))); add(ports); add(refresh)
            add(JLabel(CysaraBundle.message("serial.baud"))); add(baud)
            add(connect)
            add(hexView)
            add(clear)
        }
        val bottom = JPanel(BorderLayout(JBUI.scale(4), 0)).apply {
            add(input, BorderLayout.CENTER)
            val right = JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(4), 0)).apply {
                add(ending); add(send)
            }
            add(right, BorderLayout.EAST)
            add(status, BorderLayout.SOUTH)
        }
        panel = JPanel(BorderLayout()).apply {
            add(top, BorderLayout.NORTH)
            add(JBScrollPane(output), BorderLayout.CENTER)
            add(bottom, BorderLayout.SOUTH)
            border = JBUI.Borders.empty(4)
        }

        refresh.addActionListener { reloadPorts() }
        // Disconnect only calls close; the field is cleared and the controls reset later by the
        // close callback registered in open().
        connect.addActionListener { if (connection == null) open() else connection?.close(); }
        clear.addActionListener { output.text = "" }
        send.addActionListener { sendLine() }
        input.addActionListener { sendLine() }  // 回车 = 发送
        // Fills the port list and sets the initial, disconnected control state.
        reloadPorts()
        update()
    }

    private fun reloadPorts() {
        // Remembers the selected port name so that port stays selected after the list is rebuilt,
        // if it is still found.
        val current = (ports.selectedItem as? SerialPorts.Info)?.name
        val found = try {
            SerialPorts.list()
        } catch (e: Throwable) {
            status.text = e.message ?: e.toString()
            emptyList()
        }
        ports.removeAllItems()
        found.forEach(ports::addItem)
        found.firstOrNull { it.name == current }?.let { ports.selectedItem = it }
        if (found.isEmpty()) status.text = CysaraBundle.message("serial.none")
    }

    private fun open() {
        val info = ports.selectedItem as? SerialPorts.Info ?: return
        // A list entry arrives as an Int and a typed entry as a String; " 9600 " trims to 9600,
        // while "abc" or "0" is rejected below.
        val rate = (baud.selectedItem as? Int)
            ?: baud.selectedItem?.toString()?.trim()?.toIntOrNull()
        if (rate == null || rate <= 0) {
            status.text = CysaraBundle.message("serial.baud.invalid"); return
        }
        // 每次连接重建解码器。
        decoder = Utf8Stream()
        connection = try {
            SerialPorts.open(info.name, rate, ::received) {
                SwingUtilities.invokeLater {
                    connection = null
                    status.text = CysaraBundle.message("serial.closed", info.name)
                    update()
                }
            }
        } catch (e: Exception) {
            status.text = e.message ?: e.toString(); null
        }
        // Checked after the try, so a failed open keeps the error message set in the catch.
        if (connection != null) status.text = CysaraBundle.message("serial.connected", info.name, rate.toString())
        update()
    }

    /** 读线程回调：解码后追加到收区（受上限裁剪）。切入 EDT 操作 UI。 */
    private fun received(bytes: ByteArray) {
        // The hex choice is read when bytes arrive, so toggling it affects only later data.
        val text = if (hexView.isSelected) SerialText.hex(bytes) else decoder.decode(bytes)
        ApplicationManager.getApplication().invokeLater {
            output.append(text)
            // Keeps at most 200000 characters: at length 200050, the oldest 50 are removed.
            val cap = 200000
            val excess = output.document.length - cap
            if (excess > 0) output.document.remove(0, excess)
            output.caretPosition = output.document.length
        }
    }

    private fun sendLine() {
        // Does nothing while disconnected.
        val c = connection ?: return
        try {
            c.write(SerialText.outgoing(input.text, ending.selectedItem as SerialText.LineEnding))
            // Cleared only after write returns, so a failed send keeps the text for another try.
            input.text = ""
        } catch (e: Exception) {
            status.text = e.message ?: e.toString()
        }
    }

    /**
     * Port, baud and refresh are usable only while closed; input, ending and send only while open.
     */
    private fun update() {
        val open = connection != null
        connect.text = CysaraBundle.message(if (open) "serial.disconnect" else "serial.connect")
        ports.isEnabled = !open
        baud.isEnabled = !open
        refresh.isEnabled = !open
        input.isEnabled = open
        send.isEnabled = open
        ending.isEnabled = open
    }

    /**
     * Runs when the tool window content is disposed, closing any open connection.
     */
    override fun dispose() {
        connection?.close()
    }
}
