package cysara.blocks

import com.intellij.openapi.util.TextRange
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import kotlin.math.hypot
import kotlin.math.max

/**
 * Block geometry: where every box, row, slot mouth, note, button and text part sits, its size,
 * and where a dragged block may be dropped.
 *
 * Text is sized through [measure] and labelled through [label], so the canvas only paints the
 * result and wires mouse events to [Result.partAt] / [Result.dropNear].
 */
class BlockLayout(
    private val measure: (String) -> Double,
    private val label: (Label) -> String,
    private val width: Double = DEFAULT_WIDTH,
    private val children: (String) -> Child? = { null },
    private val expanded: Set<String> = emptySet(),
    private val placement: Placement = Placement(),
) {

    /** A place a dragged block can land: position [index] of [slot], at ([x], [y]). */
    class Drop(val slot: Slot, val index: Int, val x: Double, val y: Double)

    /** What a layout pass carries down: the bound file, the expansion path and the modules above
     *  it, the wrap width and the drops collected so far. */
    private class Scope(
        val file: BlockFile?,
        val foreign: Any?,
        val path: String,
        val modules: Set<String>,
        val wrap: Double,
        val drops: MutableList<Drop>,
    )

    /** The file and module an instance row expands into. */
    class Child(val file: BlockFile, val module: Block, val source: Any? = null)

    /** One laid-out box. [w] × [h], at absolute ([x], [y]), rows first then the body (modules). */
    class Box(
        val block: Block,
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        val rows: List<RowBox>,
        /** The module body, present for modules. */
        val body: Rectangle2D? = null,
        val pins: List<Pin> = emptyList(),
        /** A module's body cards: its frameless signals, then its framed groups. */
        val cards: List<Card> = emptyList(),
        val child: Box? = null,
        /** Non-null for boxes drawn from an expanded child's file. */
        val foreign: Any? = null,
        /** The module's placement key. */
        val key: String? = null,
        /** The least body size the module's content needs, measured from the body's top. */
        val minBody: Pair<Double, Double>? = null,
    ) {
        val bounds: Rectangle2D.Double get() = Rectangle2D.Double(x, y, w, h)
        val parts: List<Part> get() = rows.flatMap { it.parts } + pins.flatMap { it.parts }

        /** This box and every box nested inside it, depth-first. */
        fun all(): Sequence<Box> = sequence {
            yield(this@Box)
            for (child in children) yieldAll(child.all())
        }

        /** Nested boxes, in row order, slot order, then any expanded child's definition. */
        val children: List<Box>
            get() = rows.flatMap { it.mouth?.children ?: emptyList() } + cards.flatMap { it.boxes } +
                listOfNotNull(child)

        operator fun contains(p: Point2D): Boolean =
            p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h

        /** The innermost box (this one or a descendant) under [p], or null. */
        fun at(p: Point2D): Box? = children.firstNotNullOfOrNull { it.at(p) } ?: if (p in this) this else null

        /** The y where the header ends and the module body begins. */
        val headerBottom: Double get() = body?.y ?: (y + h)
    }

    /** One module body card: a declaration group with its main block, or a single signal. */
    class Card(
        val main: Block,
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        val boxes: List<Box>,
        val framed: Boolean = true,
        /** The module and the card's leading block: the card's identity when placed. */
        val key: String = "",
        /** The size the card's content needs. */
        val contentW: Double = w,
        val contentH: Double = h,
    ) {
        val bounds: Rectangle2D.Double get() = Rectangle2D.Double(x, y, w, h)
    }

    /** A port's label row, placed along the module body's left (inputs) or right edge. */
    class Pin(
        val input: Boolean,
        val parts: List<Part>,
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        /** The x of the body edge the pin sits on. */
        val edge: Double,
    )

    /** A laid-out file: its boxes, the places a drag can snap to, and the total size. */
    class Result(
        val boxes: List<Box>,
        val drops: List<Drop>,
        /** Comments anchored beside boxes, in box order. */
        val notes: List<Note>,
        val width: Double,
        val height: Double,
    ) {
        /** Every box, depth-first across the file and every nested slot. */
        val all: List<Box> = boxes.flatMap { it.all() }

        /** The innermost box under [p], or null. */
        fun boxAt(p: Point2D): Box? = boxes.firstNotNullOfOrNull { it.at(p) }

        /** The editable part under [p], or null. */
        fun partAt(p: Point2D): Part? = boxAt(p)?.parts?.firstNotNullOfOrNull { it.at(p) }

        /** The box laid out for [block], by identity. */
        fun boxOf(block: Block): Box? = all.firstOrNull { it.block === block }

        /** Every module card, depth-first across the file and nested slots. */
        val cards: List<Card> get() = all.flatMap { it.cards }

        /** Only the file's own modules, not those drawn inside expanded children. */
        val modules: List<Box> get() = all.filter { it.block.kind == BlockKind.MODULE && it.foreign == null }

        /** The topmost framed card under [p] among the file's own modules, or null. */
        fun cardAt(p: Point2D): Card? = modules.flatMap { it.cards }.lastOrNull { it.framed && p in it.bounds }

        /** The area covered by the top-level boxes and the notes, or null when there are none. */
        fun extent(): Rectangle2D? =
            (boxes.map { it.bounds as Rectangle2D } + notes.map { Rectangle2D.Double(it.x, it.y, it.w, it.h) })
                .reduceOrNull { acc, b -> acc.createUnion(b) }

        /** The nearest drop of [context] within [reach] of [corner]; only drops [allowed] accepts count. */
        fun dropNear(corner: Point2D, context: BlockContext, reach: Double, allowed: (Drop) -> Boolean = { true }): Drop? {
            // Only drops into a slot of the same context compete; the nearest is chosen first and
            // the reach test applied after, so a closer drop rejected by [allowed] never hides a
            // farther one that passes.
            val drop = drops.filter { it.slot.context == context && allowed(it) }
                .minByOrNull { hypot(it.x - corner.x, it.y - corner.y) }
            // The reach is a straight-line radius around the corner, not a box: with reach 40, a
            // drop 30 across and 30 down sits about 42.4 away and is ignored.
            return drop?.takeIf { hypot(it.x - corner.x, it.y - corner.y) <= reach }
        }
    }

    /** Lays out a whole file. */
    fun layout(file: BlockFile): Result {
        val drops = mutableListOf<Drop>()
        val scope = Scope(file, null, "", emptySet(), width, drops)
        val (boxes, height) = stack(file.root, MARGIN, MARGIN, scope, ROOT_GAP)
        val rects = boxes.flatMap { it.all() }
        val notes = rects.filter { it.foreign == null }.mapNotNull { note(it) }
        val right = (rects.map { it.x + it.w } + notes.map { it.x + it.w }).maxOrNull() ?: 0.0
        val bottom = (rects.map { it.y + it.h } + notes.map { it.y + it.h }).maxOrNull() ?: 0.0
        return Result(boxes, drops, notes, right + MARGIN, max(MARGIN + height, bottom) + MARGIN + DROP_ROOM)
    }

    /** Lays out a single block outside any file. */
    fun box(block: Block, x: Double, y: Double): Box =
        box(block, x, y, Scope(null, null, "", emptySet(), width, mutableListOf()))

    /** Stacks a slot's blocks top-down at column [x] and records every drop position along it. */
    private fun stack(slot: Slot, x: Double, y: Double, scope: Scope, gap: Double? = null): Pair<List<Box>, Double> {
        val boxes = mutableListOf<Box>()
        var cy = y
        slot.blocks.forEachIndexed { i, b ->
            // A top-level module with a saved frame lays out where it was placed.
            val moved = if (slot.owner == null && scope.foreign == null && b.kind == BlockKind.MODULE)
                // Only top-level, non-foreign modules read a saved frame; those boxes leave cy
                // untouched and record no drop of their own.
                placement.modules[Placement.moduleKey(b)] else null
            if (moved != null) {
                boxes.add(box(b, moved.x, moved.y, scope))
            } else {
                if (boxes.isNotEmpty() || i > 0) {
                    // The root stack passes ROOT_GAP and so ignores hats; nested stacks pass no
                    // gap and only separate a hat from its neighbours, so two plain blocks touch.
                    // Placed modules consume an index without advancing cy, hence the i > 0 test
                    // alongside boxes.isNotEmpty().
                    cy += gap ?: (if (b.kind.hat || slot.blocks[i - 1].kind.hat) SCRIPT_GAP else 0.0)
                }
                // A drop at index i sits at the top edge of block i, before it is laid out, so
                // dropping there inserts above that block.
                scope.drops.add(Drop(slot, i, x, cy))
                val box = box(b, x, cy, scope)
                boxes.add(box)
                cy += box.h
            }
        }
        // One more drop past the last block lets a drag append; an empty slot still gets this
        // single drop at its top.
        scope.drops.add(Drop(slot, slot.blocks.size, x, cy))
        return boxes to (cy - y)
    }

    /** One block: its rows, any slot mouths and an expanded child module; a module bound to a
     *  file is laid out by [module]. */
    private fun box(block: Block, x: Double, y: Double, scope: Scope): Box {
        // Modules reach their own layout only when a file is bound; without one they are drawn as
        // an ordinary block from their rows.
        if (block.kind == BlockKind.MODULE && scope.file != null) return module(block, x, y, scope)
        var cy = y + if (block.kind.hat) HAT else 0.0
        var w = if (block.kind.hat) HAT_WIDTH else MIN_WIDTH
        val signals = scope.file?.signals(block) ?: emptyMap()
        val toggle = expandable(block, scope)
        val rows = block.rows.mapIndexed { i, r ->
            // The toggle rides on the first row.
            val extra = if (i == 0 && toggle != null) listOf(toggleButton(toggle.first)) else emptyList()
            val (row, rowWidth) = row(block, r, x, cy, signals, scope, ARM, extra)
            w = max(w, rowWidth)
            cy += row.h + (row.mouth?.h ?: 0.0)
            row
        }
        // The bottom lip is added only when the last row opens a mouth, closing the C-frame under
        // it.
        if (rows.lastOrNull()?.mouth != null) cy += BOTTOM
        // Expanded, the child module is drawn inside its parent, so the parent grows by what it needs.
        var child: Box? = null
        if (toggle != null && toggle.first in expanded) {
            val (path, target) = toggle
            // Foreign identity is inherited downward: once inside an expanded child, deeper levels
            // keep the outermost source rather than each child's own file.
            val foreign = target.source ?: scope.foreign ?: target.file
            // Adding the child's module name to the path set stops a type from expanding inside
            // itself; a nameless module adds the empty string.
            val modules = scope.modules + (target.module.rows[0].fields.firstOrNull()?.text ?: "")
            // Nested children wrap narrower, at 80% of the parent's wrap but never below
            // MIN_CHILD: a 900 wrap gives 720, a 500 wrap gives 420. Their drops go to a fresh
            // list, so nothing inside an expansion becomes a target in this file.
            val nested = Scope(target.file, foreign, path, modules, max(MIN_CHILD, scope.wrap * 0.8), mutableListOf())
            // The child sits PAD in from the parent's left and 2 below the last row; the parent
            // then grows by its height plus PAD and widens to hold it with PAD on each side.
            child = module(target.module, x + PAD, cy + 2, nested)
            cy += child.h + PAD
            w = max(w, child.w + 2 * PAD)
        }
        return Box(block, x, y, w, cy - y, rows, child = child, foreign = scope.foreign)
    }

    /** One row: its parts left to right, then the slot mouth below it; returns the row and its width. */
    private fun row(
        block: Block,
        row: Row,
        x: Double,
        cy: Double,
        signals: Map<String, SignalInfo>,
        scope: Scope,
        arm: Double,
        extra: List<Part> = emptyList(),
    ): Pair<RowBox, Double> {
        val parts = (
            row.segments.map { segment(it, signals) } +
                listOfNotNull(declarationWidth(row, signals)) +
                (if (block.kind == BlockKind.DECLARATION || row.declaration != null) parameterValues(row, signals) else emptyList()) +
                extra
        )
        // A row with no parts takes no height; otherwise it is its tallest part plus ROW_PAD,
        // floored at MIN_ROW, e.g. a 22-high field gives max(36, 32) = 36.
        val h = if (parts.isEmpty()) 0.0 else max(MIN_ROW, parts.maxOf { it.h } + ROW_PAD)
        var px = x + PAD
        parts.forEach { p ->
            p.shift(px, cy + (h - p.h) / 2)
            px += p.w + GAP
        }
        // Subtracting GAP undoes the gap added after the final part; with no parts this gives 2 *
        // PAD - GAP.
        var w = px - GAP + PAD - x
        val mouth = row.slot?.let { slot ->
            val (boxes, height) = stack(slot, x + arm, cy + h, scope)
            Mouth(slot, x + arm, cy + h, max(MOUTH_MIN, height), boxes)
        }
        // A row with a mouth is at least wide enough to show the arm plus a 60-unit stub.
        if (mouth != null) w = max(w, arm + 60.0)
        return RowBox(h, parts, mouth) to w
    }

    /** The expansion path and child of a module instance row, or null when it cannot expand:
     *  no bound file, no type or name, a recursive type, too deep, or no child found. */
    private fun expandable(block: Block, scope: Scope): Pair<String, Child>? {
        if (block.kind != BlockKind.INSTANCE || scope.file == null) return null
        val type = block.fields.getOrNull(0)?.text ?: return null
        val name = block.fields.getOrNull(1)?.text ?: return null
        if (type in scope.modules) return null
        // Depth is counted from the slashes in the path: a path of n names has n - 1 slashes, so
        // at most MAX_DEPTH nested expansions are allowed.
        if (scope.path.count { it == '/' } >= MAX_DEPTH - 1) return null
        val target = children(type) ?: return null
        // Paths join instance names with '/', so sibling instances of the same type expand
        // independently.
        return (if (scope.path.isEmpty()) name else "${scope.path}/$name") to target
    }

    /** The button that expands or collapses the instance at [path]. */
    private fun toggleButton(path: String): Part {
        val text = text(PartKind.BUTTON, label(Label(if (path in expanded) "button.collapse" else "button.expand")), null)
        return Part(text.kind, text.text, null, text.w, text.h, toggle = path)
    }

    /** A module: its header rows on top, then a body with port pins on its edges and its
     *  content in cards. */
    private fun module(block: Block, x: Double, y: Double, outer: Scope): Box {
        /**
         * The module's own name joins the set before its rows lay out, so an instance row inside
         * it cannot expand into the same module.
         */
        val scope = Scope(outer.file, outer.foreign, outer.path, outer.modules + (block.rows[0].fields.firstOrNull()?.text ?: ""), outer.wrap, outer.drops)
        val file = scope.file
        val signals = file?.signals(block) ?: emptyMap()
        val isPort = { r: Row -> r.declaration?.label in PORT_LABELS }
        // Port rows become pins on the body's edges; the other rows without a slot form the header.
        val ports = block.rows.filter(isPort)
        val headerRows = block.rows.filter { it !in ports && it.slot == null }
        var dy = y + HAT
        var headerWidth = HAT_WIDTH
        val rows = headerRows.map { r ->
            val (row, rowWidth) = row(block, r, x, dy, signals, scope, ARM)
            headerWidth = max(headerWidth, rowWidth)
            dy += row.h
            row
        }
        val rowsBottom = dy
        val inRows = ports.filter { it.declaration?.label == "decl.input" }.map { modulePin(signals, it, true) }
        val outRows = ports.filter { it.declaration?.label != "decl.input" }.map { modulePin(signals, it, false) }
        /**
         * A pin column reserves its widest pin plus a 14-unit stub and a GAP; an empty column
         * reserves nothing.
         */
        val leftWidth = (inRows.maxOfOrNull { it.w } ?: 0.0).let { if (it > 0) it + PIN_STUB + GAP else 0.0 }
        val rightWidth = (outRows.maxOfOrNull { it.w } ?: 0.0).let { if (it > 0) it + PIN_STUB + GAP else 0.0 }
        val logic = block.slots.firstOrNull()
        val groups = BlockGroups.of(block)
        val moduleKey = Placement.moduleKey(block)
        // A module drawn inside an expanded child never reads saved placement.
        val placed = if (scope.foreign == null) placement.modules[moduleKey] else null
        // Cards fill rows left to right and wrap at the inner width.
        val innerX = x + leftWidth + 14
        /**
         * A saved width replaces the inherited wrap only when positive; the inner width then loses
         * both pin columns and padding but never drops below MIN_INNER.
         */
        val wrap = placed?.w?.takeIf { it > 0 } ?: scope.wrap
        val innerW = max(MIN_INNER, wrap - leftWidth - rightWidth - 2 * BODY_PAD)
        val items = groups.signals.map { ModuleItem(null, listOf(it), false) } +
            groups.cards.map { ModuleItem(it.main, it.declarations + it.main, framed = true) }
        // Each item is measured once against a scope whose drops are thrown away.
        val dry = Scope(scope.file, scope.foreign, scope.path, scope.modules, scope.wrap, mutableListOf())
        /**
         * Measuring at the origin with a throwaway drop list gives each item's natural size
         * without adding drops twice when the real pass runs below.
         */
        val spans = items.map { moduleContent(it, 0.0, 0.0, dry).second }
        /**
         * Keys are built from each item's main block, or its only block for a bare signal, and
         * prefixed with the module key so cards of different modules never share a saved frame.
         */
        val keys = Placement.cardKeys(items.map { it.main ?: it.blocks.first() }).map { "$moduleKey/$it" }
        var cx = innerX; var cy = rowsBottom + BODY_PAD; var rowH = 0.0
        var cardRight = innerX; var cardBottom = cy
        val cards = mutableListOf<Card>()
        items.forEachIndexed { i, card ->
            val (naturalW, naturalH) = spans[i]
            // Only framed cards of the file's own modules read saved frames; a saved size can
            // enlarge a card but never shrink it below its content.
            val keepH = scope.foreign == null && card.framed
            val saved = if (keepH) placement.cards[keys[i]] else null
            val w = max(naturalW, saved?.w ?: 0.0)
            val h = max(naturalH, saved?.h ?: 0.0)
            val px: Double; val py: Double
            if (saved != null) {
                // A saved card position is relative to the module's left edge and the body top,
                // and it bypasses the flow, so later unsaved cards ignore it when wrapping.
                px = x + saved.x; py = rowsBottom + saved.y
            } else {
                // Wrapping happens only when the card is not first on its line, so a card wider
                // than the inner width still takes a line of its own instead of looping.
                if (cx > innerX && cx + w > innerX + innerW) { cx = innerX; cy += rowH + BODY_PAD; rowH = 0.0 }
                px = cx; py = cy
                cx += w + BODY_PAD; rowH = max(rowH, h)
            }
            val anchor = card.main ?: card.blocks.first()
            val index = logic?.blocks?.indexOf(anchor) ?: -1
            // Each card anchored in the logic slot gets a drop at its top-left, letting a drag
            // insert before that card's block; foreign modules add none.
            if (logic != null && index >= 0 && scope.foreign == null) scope.drops.add(Drop(logic, index, px, py))
            val (boxes, _) = moduleContent(card, px, py, scope)
            cards.add(Card(anchor, px, py, w, h, boxes, card.framed, keys[i], naturalW, naturalH))
            cardRight = max(cardRight, px + w)
            cardBottom = max(cardBottom, py + h)
        }
        /**
         * The closing drop sits where the next flowed card would start, appending to the logic
         * slot.
         */
        if (logic != null && scope.foreign == null) scope.drops.add(Drop(logic, logic.blocks.size, cx, cy))
        val content = max(cy + rowH, cardBottom) + BODY_PAD
        // The body is never shorter than its content, either pin column or the body floor.
        val bottom = max(maxOf(content, pinsBottom(rowsBottom, inRows), pinsBottom(rowsBottom, outRows)), rowsBottom + MIN_BODY)
        /**
         * The natural width covers the right-most card, or the MIN_INNER strip, plus padding and
         * the output column, and never less than the header.
         */
        val narrow = max(max(cardRight, innerX + MIN_INNER) + BODY_PAD + rightWidth - x, headerWidth)
        // A saved size may grow the body but never shrink it below what the content needs.
        val h = max(bottom, rowsBottom + (placed?.h ?: 0.0))
        val w = max(narrow, placed?.w ?: 0.0)
        val right = x + w
        val pins = modulePlace(rowsBottom, x, right, inRows, true) + modulePlace(rowsBottom, x, right, outRows, false)
        val body = Rectangle2D.Double(x, rowsBottom, w, h - rowsBottom)
        /**
         * minBody records the unstretched size so a resize can be clamped to what the content
         * needs.
         */
        return Box(block, x, y, w, h - y, rows, body, pins, cards, foreign = scope.foreign, key = moduleKey,
            minBody = narrow to (bottom - rowsBottom))
    }

    /** Lays out one body item's blocks from ([ix], [iy]), returning the boxes and the item's
     *  content size. */
    private fun moduleContent(card: ModuleItem, ix: Double, iy: Double, s: Scope): Pair<List<Box>, Pair<Double, Double>> {
        // A framed card insets its content and leaves room for its grip strip on top.
        val pad = if (card.framed) CARD_PAD else 0.0
        var dy = iy + if (card.framed) CARD_GRIP else 0.0
        var right = ix + pad
        val boxes = card.blocks.mapIndexed { index, b ->
            if (index > 0 && b === card.main) dy += CARD_GAP
            val box = box(b, ix + pad, dy, s)
            dy += box.h
            // Right edge is taken over every nested box, so an expanded child inside a block
            // widens the card too.
            right = max(right, box.all().maxOf { it.x + it.w })
            box
        }
        // Size adds pad once more on each axis, giving padding on both sides: a 100-wide block in
        // a framed card measures 120 wide.
        return boxes to ((right - ix + pad) to (dy - iy + pad))
    }

    /** Where a pin list placed from [bodyTop] ends, padding included. */
    private fun pinsBottom(bodyTop: Double, pins: List<Pin>): Double =
        bodyTop + BODY_PAD + pins.sumOf { it.h + PIN_GAP } + BODY_PAD

    /** Places pins down one body edge: inputs along the left, the rest along the right. */
    private fun modulePlace(bodyTop: Double, x: Double, bodyRight: Double, pins: List<Pin>, input: Boolean): List<Pin> {
        var cy = bodyTop + BODY_PAD
        return pins.map { pin ->
            val px = if (input) x + PIN_STUB else bodyRight - PIN_STUB - pin.w
            var cx = px
            pin.parts.forEach { p -> p.shift(cx, cy + (pin.h - p.h) / 2); cx += p.w + GAP }
            // The pin keeps the edge x so the wire stub can be drawn from the body edge to the
            // label.
            Pin(if (input) true else false, pin.parts, px, cy, pin.w, pin.h, if (input) x else bodyRight)
                .also { cy += pin.h + PIN_GAP }
        }
    }

    /** One laid-out row; [mouth] is its slot box, null for a leaf. */
    class RowBox(val h: Double, val parts: List<Part>, val mouth: Mouth?)

    /** A row's open slot and the boxes stacked in it. */
    class Mouth(val slot: Slot, val x: Double, val y: Double, val h: Double, val children: List<Box>)

    /** A note beside a block, showing the block's comment text. */
    class Note(val block: Block, val x: Double, val y: Double, val w: Double, val h: Double, val text: String)

    /**
     * One placed, measured piece of a row.
     *
     * @property range the source span this piece edits
     * @property field the parsed field behind an input or dropdown
     * @property badge a width tag drawn at the piece's right end
     * @property declaration the declaration behind a signal part
     * @property toggle the drill path this piece expands when clicked
     */
    class Part(
        val kind: PartKind,
        val text: String,
        val range: TextRange?,
        val w: Double,
        val h: Double,
        val children: List<Part> = emptyList(),
        val field: Field? = null,
        val badge: String? = null,
        val declaration: Declaration? = null,
        val button: Button? = null,
        val toggle: String? = null,
    ) {
        var x = 0.0
            private set
        var y = 0.0
            private set
        fun shift(dx: Double, dy: Double) {
            x += dx
            y += dy
            children.forEach { it.shift(dx, dy) }
        }
        operator fun contains(p: Point2D) = p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h

        /** The editable piece under [p], searching nested reporters — or null. */
        fun at(p: Point2D): Part? {
            if (p !in this) return null
            // The piece itself answers only when no nested child claims the point and it is
            // editable: labels never, badges only when they carry a declaration, so clicks on a
            // plain width or value tag fall through to nothing.
            return children.firstNotNullOfOrNull { it.at(p) } ?: takeIf { kind != PartKind.LABEL && (kind != PartKind.BADGE || declaration != null) }
        }

        /** Whether [p] lies on a badge's tag at the piece's right end. */
        fun onTag(p: Point2D, tagWidth: Double, end: Double): Boolean =
            badge != null && p in this && p.x >= x + w - end - tagWidth
    }

    /** The visual kind of a part. */
    enum class PartKind { LABEL, INPUT, DROPDOWN, VARIABLE, REPORTER, BOOLEAN, BADGE, BUTTON }

    /** The part for one row segment. */
    private fun segment(s: Segment, signals: Map<String, SignalInfo>) = when (s) {
        is Label -> text(PartKind.LABEL, label(s), null)
        is Button -> text(PartKind.BUTTON, label(Label("button.${s.key}")), null).let { Part(it.kind, it.text, null, it.w, it.h, button = s) }
        is Field -> when (s.kind) {
            FieldKind.EDGE -> text(PartKind.DROPDOWN, label(Label("edge.${s.text}")), range = s.range, field = s)
            FieldKind.SIGNAL ->
                // A signal reference shows its compacted text, tagged with its width and declaration.
                text(PartKind.DROPDOWN, compact(s.text), range = s.range, field = s, badge = widthBadge(s.text, signals), declaration = declarationOf(s.text, signals))
            FieldKind.EXPR -> s.expr?.let { expr(it, s, signals) } ?: text(PartKind.INPUT, compact(s.text), range = s.range, field = s)
            FieldKind.NAME -> text(PartKind.INPUT, s.text, range = s.range, field = s)
            FieldKind.TEXT -> text(PartKind.INPUT, display(s.text), range = s.range, field = s)
        }
    }

    /** A width badge for a signal declaration row whose declared names all share one known
     *  width, or null. */
    private fun declarationWidth(row: Row, signals: Map<String, SignalInfo>): Part? {
        val declaration = row.declaration?.takeIf { it.label in BlockFile.SIGNAL_LABELS } ?: return null
        val names = BlockWidths.declare(declaration.label, declaration.keyword, declaration.text, emptyMap()).map { it.name }
        // The badge appears only when every declared name has one identical width; mixed or
        // unknown widths yield none.
        val widths = names.map { signals[it]?.width }.distinct().singleOrNull() ?: return null
        return text(PartKind.BADGE, label(Label("width.bits", listOf("$widths"))), null, declaration = declaration.takeIf { !it.fixedWidth })
    }

    /** Value badges for a row's name fields whose signal has a known value, unless the field
     *  after the name is already a plain number literal. */
    private fun parameterValues(row: Row, signals: Map<String, SignalInfo>): List<Part> {
        val fields = row.segments.filterIsInstance<Field>()
        return fields.mapIndexedNotNull { index, field ->
            if (field.kind != FieldKind.NAME) return@mapIndexedNotNull null
            val value = signals[field.text]?.value ?: return@mapIndexedNotNull null
            val host = fields.getOrNull(index + 1)?.takeIf { it.kind == FieldKind.EXPR } ?: return@mapIndexedNotNull null
            // A plain literal such as 8 or 1_000 already shows its value, so no badge repeats it.
            if (host.text.trim().matches(Regex("\\d[\\d_]*"))) return@mapIndexedNotNull null
            text(PartKind.BADGE, "= $value", null)
        }
    }

    /** The short width tag for a signal [ref], or null when it is one bit wide or unknown. */
    private fun widthBadge(ref: String, signals: Map<String, SignalInfo>) =
        BlockWidths.ofRef(compact(ref), signals)?.takeIf { it > 1 }?.let { label(Label("width.short", listOf("$it"))) }

    /** The declaration behind a plain (unindexed) signal reference, unless its width is fixed. */
    private fun declarationOf(ref: String, signals: Map<String, SignalInfo>): Declaration? {
        val path = compact(ref)
        // Indexed references such as a[3] never link to a declaration, since editing its width
        // there would be ambiguous.
        if ('[' in path) return null
        return signals[path]?.declaration?.takeIf { !it.fixedWidth }
    }

    /** The part for a field's expression — any [Expr] form composes, leaves and operators both. */
    private fun expr(e: Expr, field: Field, signals: Map<String, SignalInfo>): Part = when (e) {
        is Group -> expr(e.inner, field, signals)
        is Ref -> text(PartKind.VARIABLE, e.name, range = e.range, field = field, badge = widthBadge(e.name, signals), declaration = declarationOf(e.name, signals))
        is Literal -> text(PartKind.INPUT, e.text, range = e.range, field = field)
        is OtherExpr -> text(PartKind.INPUT, compact(e.text), range = e.range, field = field)
        is Unary -> compound(e, listOf(text(PartKind.LABEL, opLabel(e.op, true), null), expr(e.operand, field, signals)), field)
        is Binary -> compound(e, listOf(expr(e.left, field, signals), text(PartKind.LABEL, opLabel(e.op, false), null), expr(e.right, field, signals)), field)
        is Ternary -> compound(e, listOf(
            text(PartKind.LABEL, label(Label("op.if")), null), expr(e.condition, field, signals),
            text(PartKind.LABEL, label(Label("op.then")), null), expr(e.then, field, signals),
            text(PartKind.LABEL, label(Label("op.else")), null), expr(e.otherwise, field, signals),
        ), field)
    }

    private fun opLabel(op: String, unary: Boolean) = when {
        op == "&&" -> label(Label("op.and"))
        op == "||" -> label(Label("op.or"))
        op == "!" && unary -> label(Label("op.not"))
        op == "==" -> "="
        op == "!=" -> "≠"
        op == "<=" -> "≤"
        op == ">=" -> "≥"
        else -> op
    }

    private fun compound(e: Expr, children: List<Part>, field: Field?): Part {
        // Operands and operators sit side by side, centred on one line; a boolean gets wider caps.
        val rowHeight = max(26.0, children.maxOf { it.h } + 6)
        // Boolean parts get caps 4 wider than reporters, e.g. a 26-high row gives caps of 15
        // against 11.
        val cap = if (e.boolean) rowHeight / 2 + 2 else rowHeight / 2 - 2
        var cx = cap
        children.forEach { p -> p.shift(cx, (rowHeight - p.h) / 2); cx += p.w + INNER_GAP }
        val w = (cx - INNER_GAP) + cap
        return Part(if (e.boolean) PartKind.BOOLEAN else PartKind.REPORTER, "", e.range, w, rowHeight, children, field)
    }

    /** `text` as a part of [kind]; [field] makes it editable, [badge] and [declaration] tag it. */
    private fun text(
        kind: PartKind,
        text: String,
        range: TextRange?,
        field: Field? = null,
        badge: String? = null,
        declaration: Declaration? = null,
    ): Part {
        val rows = text.lines()
        // Badge text is measured at SMALL scale to match its smaller font.
        fun wide(line: String) = if (kind == PartKind.BADGE) measure(line) * SMALL else measure(line)
        val w = (rows.maxOf { wide(it) } + (badge?.let { badgeWidth(it) + 4 } ?: 0.0) +
            if (kind == PartKind.DROPDOWN) measure(ARROW) else 0.0)
        // A badge is a fixed-height tag.
        val h = if (kind == PartKind.BADGE) 18.0 else if (rows.size == 1) LEAF else rows.size * LINE + 6
        val pad = when (kind) { PartKind.LABEL -> 0.0; PartKind.BADGE -> 6.0; PartKind.BUTTON -> 8.0; PartKind.INPUT -> if (rows.size == 1) 9.0 else 6.0; else -> 9.0 }
        // Every part but labels and badges is at least 24 wide so it stays clickable when empty.
        val base = max(w + 2 * pad, if (kind in setOf(PartKind.LABEL, PartKind.BADGE)) 0.0 else 24.0)
        return Part(kind, text, range, base, h, field = field, badge = badge, declaration = declaration)
    }

    /** Width of a badge tag reading [text]. */
    fun badgeWidth(text: String) = measure(text) * SMALL + 8

    private fun note(box: Box): Note? {
        val full = box.block.note ?: return null
        // Long notes are cut to NOTE_CHARS including the ellipsis, so 28 characters are shown at
        // most.
        val text = if (full.length > NOTE_CHARS) full.take(NOTE_CHARS - 1) + "…" else full
        // Just right of the block, on its first line.
        val h = 22.0
        val w = measure(text) + 16
        val x = box.x + box.w + 12
        return Note(box.block, x, box.y + (if (box.block.kind.hat) HAT else 0.0) + 6, w, h, text)
    }

    /** A port row's pin, sized but not yet placed; inputs and outputs drop their leading segment. */
    private fun modulePin(signals: Map<String, SignalInfo>, r: Row, input: Boolean): Pin {
        // Inputs always drop their leading keyword segment, outputs only for decl.output, so inout
        // rows keep theirs.
        val labelled = r.segments.drop(if (input) 1 else if (r.declaration?.label == "decl.output") 1 else 0)
        val parts = labelled.map { segment(it, signals) } + listOfNotNull(declarationWidth(r, signals))
        val h = max(PIN_ROW, (parts.maxOfOrNull { it.h + 6 } ?: PIN_ROW))
        // Width adds the parts and the gaps between them; no parts gives zero, not a negative gap.
        val w = parts.sumOf { it.w } + GAP * (parts.size - 1).coerceAtLeast(0)
        return Pin(input, parts, 0.0, 0.0, w, h, 0.0)
    }

    companion object {
        /** Distance from the canvas origin to the first block. */
        const val MARGIN = 16.0
        /** Height added above a hat block's rows. */
        const val HAT = 18.0
        const val HAT_WIDTH = 110.0
        const val MIN_WIDTH = 60.0
        /** A row's height floor. */
        const val MIN_ROW = 36.0
        /** Vertical padding a row needs around its tallest field. */
        const val ROW_PAD = 10.0
        /** Horizontal padding from a row's left edge to its first field. */
        const val PAD = 8.0
        /** Gap between adjacent fields in a row. */
        const val GAP = 6.0
        /** Gap between the pieces of a compound expression. */
        const val INNER_GAP = 4.0
        /** Inset of a slot mouth from its parent's left edge — reads as a nested C-body. */
        const val ARM = 16.0
        /** Lowest a slot mouth may be: a drop target worth hitting. */
        const val MOUTH_MIN = 24.0
        /** The C-frame's bottom lip under the last mouth row. */
        const val BOTTOM = 20.0
        /** Height of a single-line part. */
        const val LEAF = 22.0
        /** Line height of a multi-line part. */
        const val LINE = 16.0
        /** Gap before or after a hat block in a stack. */
        const val SCRIPT_GAP = 16.0
        /** Gap between the blocks of the file's root stack. */
        const val ROOT_GAP = 32.0
        /** Longest note text shown before it is cut. */
        const val NOTE_CHARS = 28
        const val DEFAULT_WIDTH = 900.0
        /** Narrowest width a module's card area wraps at. */
        const val MIN_INNER = 240.0
        /** Narrowest a nested module child may be laid out into. */
        const val MIN_CHILD = 420.0
        /** Floor for a module body with nothing to seat. */
        const val MIN_BODY = 60.0
        /** Module body content inset from the frame. */
        const val BODY_PAD = 14.0
        /** Content inset inside a body card's frame. */
        const val CARD_PAD = 10.0
        /** Height of a framed card's grip strip. */
        const val CARD_GRIP = 18.0
        /** Gap above a card's main block when declarations precede it. */
        const val CARD_GAP = 10.0
        const val CARD_SPACING = 14.0
        /** Length of the wire stub from the body edge to a pin's label. */
        const val PIN_STUB = 14.0
        /** Minimum height of a pin row. */
        const val PIN_ROW = 28.0
        const val PIN_GAP = 4.0
        /** Deepest chain of expanded module instances. */
        const val MAX_DEPTH = 4
        private val PORT_LABELS = setOf("decl.input", "decl.output", "decl.inout")
        /** Size multiplier for badge text. */
        const val SMALL = 0.8333333333333334
        /** The suffix measured for a dropdown's arrow. */
        const val ARROW = " ▾"
        const val TAG_END = 7.0
        const val DROP_ROOM = 120.0
        private const val RAW_LINES = 6
        private const val RAW_CHARS = 64

        /** Trims [s] and collapses each whitespace run to one space. */
        fun compact(s: String): String = s.trim().replace(Regex("\\s+"), " ")

        /** A raw node's body: multi-line text stays lines behind a cap; a single line compacted. */
        fun display(s: String) = BlockEdits.normalize(s).lines()
            .map { it.trimEnd() }.filter { it.isNotBlank() }
            .let { lines ->
                if (lines.size == 1) compact(lines[0]) else lines
                    .take(RAW_LINES).map { if (it.length > RAW_CHARS) it.take(RAW_CHARS - 1) + "…" else it }
                    .let { if (lines.size > RAW_LINES) it + "…" else it }
                    .joinToString("\n").ifEmpty { " " }
            }
    }

}
