package cysara.ep4ce6

import java.math.BigInteger
import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.jvm.internal.Ref

class Design(private val idx: Map<String, Int>) {
    companion object {
        fun parseWire(w: String): Triple<Int, Int, String> {
            // "X3Y5/a/b" gives (3, 5, "a/b"), since the last group takes every later slash; input
            // that does not match throws.
            val m = Regex("^X(\\d+)Y(\\d+)/(.*)$").find(w)!!
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3])
        }
    }

    /**
     * True when some element at the same x and y has a local phys_src entry of this kind whose
     * index equals this element's n.
     */
    private fun settingsLocalSrc(design: Design, le: M, kind: String): Boolean =
        design.les.any { o ->
            (o["phys_src"] as Map<Int, List<Any>>).values.any { s ->
                s[0] == "local" && s[2] == kind && s[1].i() == le["n"].i() && o["x"] == le["x"] && o["y"] == le["y"]
            }
        }

    /**
     * Builds the key from the five-element clk_buffer list; returns null if idx has no entry for
     * it.
     */
    private fun npSettingsCpNode(design: Design, cp: Any): Int? =
        cp.m()["clk_buffer"].l().let { c ->
            design.idx[Ep4ce6Db.key(c[0].s(), c[1].i(), c[2].i(), c[3].i(), c[4].i())]
        }

    // Previous slot: n - 1 in the same tile, or slot 15 of the tile at y + 1.
    private fun npSettingsPrev(loc: Map<Triple<Int, Int, Int>, M>, le: M): M? =
        loc[if (le["n"].i() != 0) Triple(le["x"].i(), le["y"].i(), le["n"].i() - 1) else Triple(le["x"].i(), le["y"].i() + 1, 15)]

    // Next slot: n + 1 in the same tile, or slot 0 of the tile at y - 1.
    private fun npSettingsNxt(loc: Map<Triple<Int, Int, Int>, M>, le: M): M? =
        loc[if (le["n"].i() < 15) Triple(le["x"].i(), le["y"].i(), le["n"].i() + 1) else Triple(le["x"].i(), le["y"].i() - 1, 0)]

    /**
     * With the default index, npSettingsK(2, "a") gives "MAC|a|-1|2".
     */
    private fun npSettingsK(inst: Int, tag: String, index: Int = -1): String = "MAC|$tag|$index|$inst"

    private fun npSettingsMeab(inst: Int, tag: String, index: Int = -1): String = "MEAB|$tag|$index|$inst"

    /**
     * The clock may be null, but ff must hold an "inv" set or the cast fails.
     */
    private fun npSettingsCk(le: M): Pair<String?, Boolean> =
        (le["ff"].m()["clk"] as String?) to (le["ff"].m()["inv"] as Set<*>).contains("clk")

    /**
     * Creates an empty per-tile map on first use, and slot order follows insertion.
     */
    private fun npSettingsSc(slotClk: LinkedHashMap<Pair<Int, Int>, LinkedHashMap<Int, Pair<String, Boolean>>>, xy: Pair<Int, Int>): LinkedHashMap<Int, Pair<String, Boolean>> =
        slotClk.getOrPut(xy) { LinkedHashMap() }

    // Applies f to a copy of the image's opt bytes and stores a new image built with that copy.
    private fun bitstreamOpt(img: Ref.ObjectRef<Bitgen.Image>, f: (ByteArray) -> Unit) {
        // Working on a copy leaves the old image's opt bytes untouched; cram and cff are shared
        // with the new image.
        val bs = img.element.opt.copyOf(); f(bs); img.element = Bitgen.Image(img.element.cram, img.element.cff, bs)
    }

    private fun loadSortByFirst(it: Triple<*, *, *>): Comparable<*> = it.first as Comparable<*>

    /**
     * The value is negated so an ascending sort orders by second, largest first.
     */
    private fun loadSortBySecondDescending(it: Triple<*, *, *>): Comparable<*> = -(it.second as Number).toInt()

    private fun loadSortByThird(it: Triple<*, *, *>): Comparable<*> = it.third as Comparable<*>

    // Clears bit 0 of opt byte 1 and sets bit 4 of opt byte 11.
    private fun bitstreamOptPatchByte1And11(it: ByteArray) {
        it[1] = (it[1] and 0xFE.toByte()); it[0x0B] = (it[0x0B] or 0x10)
    }

    // Sets bit 3 of opt byte 11.
    private fun bitstreamOptPatchByte11(it: ByteArray) {
        it[0x0B] = (it[0x0B] or 0x08)
    }

    private fun bitstreamOptClearBit(bit: Int, it: ByteArray) {
        // Bit 13 clears mask 0x20 in byte 1.
        val i = bit / 8; it[i] = (it[i].toInt() and (1 shl (bit % 8)).inv()).toByte()
    }

    // Holds a lazily linked value, or the linkage error to rethrow on every use.
    private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? = error?.let { throw it } ?: value

        companion object {
            val cells = java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(2)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // Only the first stored linkage is kept, so threads that race here all get the
                // same value or the same error.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)
            }

            fun site(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is java.lang.invoke.CallSite) throw ClassCastException()
                    // arguments[2] is the requested MethodType; the target must match it exactly
                    // because callers use invokeExact.
                    if (made.target.type() != arguments[2]) throw java.lang.invoke.WrongMethodTypeException()
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The bootstrap must take at least two parameters, with a Lookup first.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    // Passing the result through identity of the Class in arguments[2] casts it to
                    // that type, and a mismatch is wrapped like any other failure.
                    return java.lang.invoke.MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * A LinkageError cause is returned as is; otherwise the reflective exception maps to
             * the matching LinkageError.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                (thrown.cause as? LinkageError)?.let { return it }
                val error = when (thrown) {
                    is IllegalAccessException -> IllegalAccessError(thrown.message)
                    is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                    is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                    else -> IncompatibleClassChangeError(thrown.message)
                }
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            /**
             * Rethrows any throwable without declaring it, so checked exceptions pass through
             * unchanged.
             */
            fun <T : Throwable> pass(thrown: Throwable): T {
                @Suppress("UNCHECKED_CAST")
                throw thrown as T
            }
        }
    }

    // Type switch over BigInteger, Int, Long and List, linked on first use.
    private fun typeSwitchSite(p0: Any?, p1: Int): Int {
        var linked = CallSiteLinkage.cells.get(0)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                    0,
                    CallSiteLinkage.site(
                        switchBootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "typeSwitch",
                        typeSwitchSiteType(),
                        *arrayOf<Any?>(BigInteger::class.java, Int::class.javaObjectType, Long::class.javaObjectType, List::class.java),
                    ),
                    null,
                )
            } catch (error: LinkageError) {
                // The linkage error is cached in cell 0, so later calls rethrow it without trying
                // to link again.
                linked = CallSiteLinkage.keep(0, null, error)
            }
        }
        try {
            // invokeExact needs the exact (Object, int) -> Int shape that typeSwitchSiteType
            // declares.
            return (linked.get() as java.lang.invoke.CallSite).target.invokeExact(p0, p1) as Int
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    private fun switchBootstrapHandle(): java.lang.invoke.MethodHandle {
        var linked = CallSiteLinkage.cells.get(1)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                    1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        java.lang.runtime.SwitchBootstraps::class.java,
                        "typeSwitch",
                        switchBootstrapType(),
                    ),
                    null,
                )
            } catch (error: ReflectiveOperationException) {
                // A failed lookup is stored in cell 1 as a LinkageError, so every later call
                // rethrows it.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(1, null, error)
            }
        }
        return linked.get() as java.lang.invoke.MethodHandle
    }

    private fun switchBootstrapType(): java.lang.invoke.MethodType =
        java.lang.invoke.MethodType.methodType(
            java.lang.invoke.CallSite::class.java,
            java.lang.invoke.MethodHandles.Lookup::class.java,
            String::class.java,
            java.lang.invoke.MethodType::class.java,
            Array<Any>::class.java,
        )

    private fun typeSwitchSiteType(): java.lang.invoke.MethodType =
        java.lang.invoke.MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)
}
