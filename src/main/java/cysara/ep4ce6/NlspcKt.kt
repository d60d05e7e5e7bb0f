@file:JvmName("NlspcKt")

package cysara.ep4ce6

import kotlin.math.max

/** Step used to bin values in [qcls]. */
const val Q = 5

/** category name of [d] rounded to the nearest multiple of [Q], never negative */
fun qcls(d: Double): String = "D${max(0, Math.rint(d / Q).toInt()) * Q}"
