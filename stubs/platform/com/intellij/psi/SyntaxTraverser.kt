// Stand-in for the IntelliJ Platform: a pre-order walk over a PSI subtree, root first.
package com.intellij.psi

class SyntaxTraverser<T> private constructor(
    private val source: () -> Sequence<T>,
) : Iterable<T> {

    fun filter(condition: (T) -> Boolean): SyntaxTraverser<T> = SyntaxTraverser { source().filter(condition) }

    override fun iterator(): Iterator<T> = source().iterator()

    fun toList(): List<T> = source().toList()

    companion object {
        @JvmStatic
        fun psiTraverser(root: PsiElement?): SyntaxTraverser<PsiElement> = SyntaxTraverser {
            sequence {
                if (root != null) {
                    val stack = ArrayDeque<PsiElement>()
                    stack.addLast(root)
                    while (stack.isNotEmpty()) {
                        val e = stack.removeLast()
                        yield(e)
                        val children = ArrayList<PsiElement>()
                        var child = e.firstChild
                        while (child != null) {
                            children.add(child)
                            child = child.nextSibling
                        }
                        for (i in children.indices.reversed()) stack.addLast(children[i])
                    }
                }
            }
        }
    }
}
