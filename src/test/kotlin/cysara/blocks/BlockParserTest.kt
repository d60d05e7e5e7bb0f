/*
 * Checks the Verilog block model on one counter module. BlockParser.parse turns text into a
 * BlockFile whose module Block holds rows, fields and slots. signals(m) derives widths and
 * parameter values, and BlockLayout places boxes for the canvas. BlockEdits.apply turns an edit op
 * into new source text, which is checked by parsing it again, so each edit step works on blocks
 * from a fresh parse of the text it changes.
 */
package cysara.blocks

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class BlockParserTest {
    /**
     * After trimIndent the always body's statements sit at eight spaces, and the insert check in
     * the round-trip test expects the new statement at that indentation.
     */
    private val source = """
        module counter #(parameter WIDTH = 8) (
            input clk,
            input rst_n,
            output reg [3:0] count, flag
        );
            reg [7:0] data; // the data register
            always @(posedge clk or negedge rst_n) begin
                if (!rst_n)
                    count <= 0;
                else
                    count <= count + 1;
            end
        endmodule
    """.trimIndent() + "\n"

    /**
     * single throws unless exactly one MODULE block sits at the file root.
     */
    private fun module(f: BlockFile) = f.root.blocks.single { it.kind == BlockKind.MODULE }
    /**
     * Takes the module's first slot as its body ListSlot; the cast throws if it is another slot
     * type.
     */
    private fun body(m: Block) = m.slots.first() as ListSlot

    @Test
    fun `a module parses into the rows and slots the editor renders`() {
        val f = BlockParser.parse(source)
        val m = module(f)
        assertEquals("counter", m.rows[0].fields[0].text)
        val header = assertIs<Button>(m.rows[0].segments.last()).header
        // paramsOpen and paramsClose are read as offsets into source around the parameter list, so
        // the text after "= " in that range is the default 8.
        assertEquals("8", source.substring(header.paramsOpen!!, header.paramsClose!!).substringAfter("= "))

        // Ports: one row per name, a leading direction label, the declaration for widths.
        val ports = m.rows.mapNotNull { it.declaration }.filter { it.label in setOf("decl.input", "decl.output") }
        // "count, flag" share one declaration yet give two rows, hence the two decl.output labels.
        assertEquals(listOf("decl.input", "decl.input", "decl.output", "decl.output"), ports.map { it.label })
        assertTrue(m.rows.filter { it.declaration in ports }.all { (it.segments[0] as Label).key == it.declaration!!.label })
        val signals = f.signals(m)
        assertEquals(4, signals.getValue("count").width)
        assertEquals(4, signals.getValue("flag").width)          // inherits output reg [3:0]
        assertEquals("output reg", signals.getValue("flag").declaration!!.inheritsWith)
        assertEquals(8, signals.getValue("data").width)
        // The parameter's value is a Long, so it is compared with 8L.
        assertEquals(8L, signals.getValue("WIDTH").value)

        // Body: a declaration (with its trailing comment as note) and the always block.
        val items = body(m).blocks
        assertEquals(listOf(BlockKind.DECLARATION, BlockKind.ALWAYS), items.map { it.kind })
        assertEquals("the data register", items[0].note)
        val always = items[1]
        assertEquals(listOf("posedge", "negedge"), always.fields.filter { it.kind == FieldKind.EDGE }.map { it.text })
        val statements = always.slots.single() as ListSlot
        // close is an offset into source at which the always body's "end" keyword begins.
        assertEquals("end", source.substring(statements.close, statements.close + 3))
        val branch = statements.blocks.single()
        assertEquals(BlockKind.IF, branch.kind)
        // The condition !rst_n parses to a Unary expression in the if's first field.
        assertIs<Unary>(branch.fields[0].expr)
        val then = assertIs<SingleSlot>(branch.rows[0].slot).blocks.single()
        assertEquals(BlockKind.NONBLOCKING, then.kind)
        assertTrue((then.rows[0].segments[0] as Label).key.startsWith("set."))
        assertEquals("count", then.fields.first { it.kind == FieldKind.SIGNAL }.text)
        // driven(always) must give only count, the one signal assigned in either branch.
        assertEquals(setOf("count"), BlockGroups.driven(always))

        // The layout the canvas paints: the module with its four port pins.
        val laidOut = BlockLayout({ it.length * 7.0 }, { it.key }).layout(f)
        // One pin for each of the four ports: clk, rst_n, count and flag.
        assertEquals(4, laidOut.boxOf(m)!!.pins.size)
        // A module placed below the flow still lies within the height the canvas scrolls over.
        val placed = BlockLayout({ it.length * 7.0 }, { it.key }, placement = Placement().withModule("counter", Placement.Frame(40.0, 900.0))).layout(f)
        val box = placed.boxOf(m)!!
        assertTrue(placed.height >= box.y + box.h, "${placed.height} < ${box.y + box.h}")
    }

    @Test
    fun `every palette template becomes a block`() {
        // Each template made for signals clk and led must parse, as a fragment in its context,
        // into a first block of the template's kind.
        for (t in BlockPalette.templates(listOf("clk", "led"), listOf("led"))) {
            val blocks = BlockParser.fragment(t.text, t.context)
            assertEquals(t.kind, blocks.firstOrNull()?.kind, t.text)
        }
    }

    @Test
    fun `edits round-trip through the text`() {
        val f = BlockParser.parse(source)
        val m = module(f)
        val always = body(m).blocks[1]
        val statements = always.slots.single()

        // Insert a palette block into the always body, after the if.
        val inserted = assertNotNull(BlockEdits.apply(f, BlockEdits.Insert("data <= 0;", BlockContext.STATEMENT, statements, 1)))
        assertTrue("            count <= count + 1;\n        data <= 0;\n    end" in inserted, inserted)
        val g = BlockParser.parse(inserted)
        // Offsets change with every edit, so each step parses the new text and looks its blocks up
        // again instead of reusing blocks from f.
        val after = (body(module(g)).blocks[1].slots.single()).blocks
        assertEquals(listOf(BlockKind.IF, BlockKind.NONBLOCKING), after.map { it.kind })

        // Move it before the if, then delete the if.
        val moved = assertNotNull(BlockEdits.apply(g, BlockEdits.Move(after[1], after[1].let { g.parentOf(it) }, 0)))
        val h = BlockParser.parse(moved)
        val reordered = body(module(h)).blocks[1].slots.single().blocks
        assertEquals(listOf(BlockKind.NONBLOCKING, BlockKind.IF), reordered.map { it.kind })
        val deleted = assertNotNull(BlockEdits.apply(h, BlockEdits.Delete(reordered[1])))
        assertEquals(listOf(BlockKind.NONBLOCKING), body(module(BlockParser.parse(deleted))).blocks[1].slots.single().blocks.map { it.kind })

        // A field edit, a width edit on an inherited port and a new parameter.
        val edge = always.fields.first { it.kind == FieldKind.EDGE }
        assertTrue("@(negedge clk" in BlockEdits.apply(f, BlockEdits.SetField(edge.range, "negedge"))!!)
        val flag = f.signals(m).getValue("flag").declaration!!
        // flag inherits "output reg [3:0]" from count, so giving it a new width splits the
        // declaration and repeats the direction and type before flag with [7:0].
        assertTrue("output reg [3:0] count, output reg [7:0] flag" in BlockEdits.apply(f, BlockEdits.SetWidth(flag, "8"))!!)
        val header = (m.rows[0].segments.last() as Button).header
        val withParameter = BlockEdits.apply(f, BlockEdits.AddParameter(header, "DEPTH = 4"))!!
        assertEquals(4L, BlockParser.parse(withParameter).let { it.signals(module(it)).getValue("DEPTH").value })
    }

    @Test
    fun `an empty file takes an inserted module at its end`() {
        // Empty source gives a root whose close offset is 0, which is where the FILE insert lands.
        val f = BlockParser.parse("")
        assertEquals(0, f.root.close)
        val text = BlockEdits.apply(f, BlockEdits.Insert("module m;\nendmodule", BlockContext.FILE, f.root, 0))!!
        assertEquals("m", BlockParser.parse(text).root.blocks.single().rows[0].fields[0].text)
    }
}
