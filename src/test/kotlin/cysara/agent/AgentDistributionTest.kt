/*
 * Parses a registry JSON with one entry for each distribution kind (npx, a binary for the listed
 * platform, uvx) and checks what each becomes. The list plus BUILT_IN must come back equal from
 * encode and then decode, and AgentInstaller.newer must rank 2.10.0 above 2.9.1, which a plain
 * string comparison would not.
 */
package cysara.agent

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AgentDistributionTest {
    @Test
    fun `registry entries become distributions that survive storage`() {
        val kinds = AgentRegistry.parse(
            """{"agents":[
              {"id":"a","name":"A","version":"1.2.0","distribution":{"npx":{"package":"@scope/a-acp@1.2.0","args":["--acp"]}}},
              {"id":"b","name":"B","version":"2","distribution":{"binary":{"linux-x86_64":{"archive":"https://x/b.zip","sha256":"00","cmd":"./b"}}}},
              {"id":"c","name":"C","version":"3","distribution":{"uvx":{"package":"c"}}}
            ]}""",
            listOf("linux-x86_64"),
        )
        // The version suffix is split off the npx package name, so only the scoped name remains.
        assertEquals("@scope/a-acp", kinds[0].npx!!.packageName)
        assertEquals(listOf("--acp"), kinds[0].npx!!.args)
        assertEquals("./b", (kinds[1].distribution as AgentDistribution.Binary).cmd)
        assertTrue(kinds[2].distribution is AgentDistribution.Uvx)
        assertEquals(kinds + AgentKind.BUILT_IN, AgentRegistry.decode(AgentRegistry.encode(kinds + AgentKind.BUILT_IN)))
        assertTrue(AgentInstaller.newer("2.10.0", "2.9.1"))
    }
}
