package cysara.core

/** One chunk of interactive stepping gathered back in a single request. */
data class InteractiveStep(
    val cycles: Long,
    val total: Long,
    val finished: Boolean,
    val states: List<Pair<Long, Map<String, Long>>>,
)
