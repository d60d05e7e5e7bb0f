package cysara.qsf

import com.intellij.openapi.project.Project
import cysara.core.ProjectContext
import cysara.lang.DeclarationKind
import cysara.lang.VerilogModuleIndex
import kotlin.math.abs

/**
 * The top module's ports, parsed out of the source.
 */
object TopPorts {

  /** Returns null when the top module does not resolve. */
  fun of(project: Project, context: ProjectContext): List<TopPort>? {
    // With several modules of the top's name, the first found is used.
    val module = VerilogModuleIndex.findModules(project, context.definition.top).firstOrNull() ?: return null
    // A port whose last PORT declaration has no signature of its own inherits
    // direction and width from the port before it.
    var last = TopPort("", null, 1)
    return module.portNames.map { name ->
      val signature = module.declarations
          .lastOrNull { it.name == name && it.kind == DeclarationKind.PORT }?.signature.orEmpty()
      // The first port, if unsigned, inherits from the seed: no direction, width 1.
      last = if (signature.isNotBlank()) {
        // Only the first direction word counts; a signature without one yields a null direction.
        val dir = signature.split(' ').firstOrNull { it in DIRECTIONS }
        val hi = RANGE.find(signature)
        // Range order does not matter: [7:0] and [0:7] both give width 8.
        val width = hi?.let { abs(it.groupValues[1].toInt() - it.groupValues[2].toInt()) + 1 }
            ?: if (signature.contains('[')) null else 1   // a vector whose range we could not read
        TopPort(name, dir, width)
      } else {
        last.copy(name = name)      // bare reference: keep the inherited direction/width
      }
      last
    }
  }

  private val DIRECTIONS = setOf("input", "output", "inout")
  private val RANGE = Regex("""\[\s*(\d+)\s*:\s*(\d+)\s*]""")
}
