/*
 * Guides installation of missing toolchain parts. notifyMissing posts a warning whose action calls
 * installAll, which runs one cancellable background task that installs the parts in order and
 * collects per-part failures. One atomic flag allows at most one run at a time and silences
 * warnings while it lasts. On finish the task clears the flag, posts either an error notice with a
 * retry or a success notice, then runs the listeners on the EDT.
 */
package cysara.settings

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.awt.Desktop
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import cysara.CysaraBundle
import cysara.core.DefaultProcessRunner
import cysara.core.ManagedPaths
import cysara.core.ToolchainPart
import cysara.core.ToolchainSetup

/**
 * 工具鏈導引：偵測到遺漏零件時通知、一鍵全裝（背景工作、逐項進度，
 * 可 cancel）、失敗項目可重試，完成後回呼。
 */
object ToolchainGuide {

    const val GROUP = "CYSARA Toolchain"
    /**
     * Claimed by the compareAndSet in installAll and cleared only in onFinished, so it stays true
     * for the whole task.
     */
    private val installing = AtomicBoolean(false)

    val isInstalling: Boolean get() = installing.get()

    // 安裝全部完成後的回呼，在 EDT 觸發。可登錄多個，以 removeListener 取消登錄。
    private val listeners = mutableListOf<() -> Unit>()
    /**
     * Listeners stay registered after firing, so every finished run calls all of them again.
     * Removal needs the same function instance that was added.
     */
    fun onInstalled(listener: () -> Unit): Boolean = synchronized(listeners) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit): Boolean = synchronized(listeners) { listeners.remove(listener) }

    fun notifyMissing(project: Project?, parts: List<ToolchainPart>) {
        // Warnings are skipped during a run, so an install in progress does not prompt again.
        if (parts.isEmpty() || installing.get()) return
        NotificationGroupManager.getInstance()
            .getNotificationGroup(GROUP)
            .createNotification(
                CysaraBundle.message("toolchain.missing.title"),
                CysaraBundle.message("toolchain.missing.text", parts.joinToString("、") { it.label }),
                NotificationType.WARNING,
            )
            .addAction(NotificationAction.createSimpleExpiring(CysaraBundle.message("toolchain.install.all")) {
                // The expiring action closes the notification once clicked, so the same warning
                // cannot start a second run; the flag in installAll would reject one anyway.
                installAll(project, parts)
            })
            .addAction(NotificationAction.createSimple(CysaraBundle.message("toolchain.open.settings")) {
                openSettings(project)
            })
            .notify(project)
    }

    fun openSettings(project: Project?) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, CysaraToolchainConfigurable::class.java)
    }

    fun installAll(project: Project?, parts: List<ToolchainPart>) {
        // The compareAndSet checks and claims the flag in one step, so two quick calls start at
        // most one task. An empty list returns without touching the flag.
        if (parts.isEmpty() || !installing.compareAndSet(false, true)) return
        object : Task.Backgroundable(project, CysaraBundle.message("toolchain.installing"), true) {
            /**
             * Filled on the background thread during run and read afterwards in onFinished.
             */
            private val failed = mutableListOf<Pair<ToolchainPart, String>>()
            private var cancelled = false
            override fun onCancel() {
                cancelled = true
            }
            override fun run(indicator: ProgressIndicator) {
                val settings = CysaraToolSettings.getInstance().tools
                // A cancel between parts leaves run through a non-local return; parts already
                // installed stay in place.
                parts.forEachIndexed { i, part ->
                    if (indicator.isCanceled) return
                    indicator.text = CysaraBundle.message("toolchain.installing.part", part.label, i + 1, parts.size)
                    // The fraction counts parts started so far: with 4 parts, the third (i = 2)
                    // sets 0.5, and the loop itself never reaches 1.0.
                    indicator.fraction = i.toDouble() / parts.size
                    // The two cancellation catches must come before the general one, or a cancel
                    // would be recorded as a part failure; either ends the run without trying the
                    // remaining parts.
                    try {
                        // Each part gets a new runner. Each output line replaces the secondary
                        // progress text, and cancellation is passed as a lambda that reads the
                        // indicator.
                        ToolchainSetup.install(part, settings, DefaultProcessRunner(),
                            output = { indicator.text2 = it },
                            cancellation = { indicator.isCanceled })
                    } catch (_: ProcessCanceledException) {
                        return
                    } catch (_: CancellationException) {
                        return
                    } catch (e: Exception) {
                        // Any other exception records the part with its message, or the
                        // exception's text when the message is null, and the loop goes on to the
                        // next part.
                        failed += part to (e.message ?: e.toString())
                    }
                }
            }
            override fun onFinished() {
                // Cleared first so that the retry action below, and later warnings, can start
                // another run.
                installing.set(false)
                val group = NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
                // A cancelled run reports no completion; the listeners still fire, since parts
                // installed before the cancel are in place.
                if (failed.isNotEmpty()) {
                    // Failures are reported even if the run was later cancelled; the success
                    // notice needs both no failures and no cancel.
                    group.createNotification(
                        CysaraBundle.message("toolchain.install.failed.title"),
                        failed.joinToString("\n") { (p, e) -> "${p.label}：$e" },
                        NotificationType.ERROR,
                    )
                        .addAction(NotificationAction.createSimpleExpiring(CysaraBundle.message("toolchain.install.retry")) {
                            // Retries only the failed parts, in their original order.
                            installAll(project, failed.map { it.first })
                        })
                        .addAction(NotificationAction.createSimple(CysaraBundle.message("tools.quartus.logs")) {
                            // Errors when opening the folder, such as a platform without desktop
                            // support, are swallowed by runCatching.
                            runCatching {
                                val desktop = Desktop.getDesktop()
                                // 日誌目錄可能尚未存在（新機、從沒寫過 log）— 先建，否則 open 拋 IOException。
                                desktop.open(ManagedPaths.logs.also { it.toFile().mkdirs() }.toFile())
                            }
                        })
                        .notify(project)
                } else if (!cancelled) {
                    group.createNotification(
                        CysaraBundle.message("toolchain.install.done"),
                        NotificationType.INFORMATION,
                    ).notify(project)
                }
                // 回呼在 EDT 觸發；先複製一份清單再逐一執行。
                ApplicationManager.getApplication().invokeLater {
                    val pending = synchronized(listeners) { listeners.toList() }
                    pending.forEach { it.invoke() }
                }
            }
        }.queue()
    }
}
