// Stand-in for the IntelliJ Platform: a set of element types.
package com.intellij.psi.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
    public static final TokenSet EMPTY = new TokenSet(Collections.emptySet());

    private final Set<IElementType> types;

    private TokenSet(Set<IElementType> types) { this.types = types; }

    public static TokenSet create(IElementType... types) {
        return new TokenSet(new LinkedHashSet<>(Arrays.asList(types)));
    }

    public boolean contains(IElementType type) { return type != null && types.contains(type); }

    @Override
    public String toString() { return types.toString(); }
}
