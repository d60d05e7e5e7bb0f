/*
 * Runs as a suspend project activity, so start is called for every project that opens, not once
 * per application.
 */
package cysara.license

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** 起動時にライセンスサービスを開始します。 */
class LicenseStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        LicenseService.getInstance().start()
    }
}
