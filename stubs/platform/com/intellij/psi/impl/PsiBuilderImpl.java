// Stand-in for the IntelliJ Platform: a PsiBuilder over the tokens of the language's own lexer.
// White space and comment tokens (from the ParserDefinition) are skipped for the parser and placed
// into the tree between the nodes; the markers' start/done events become the composite nodes.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.ErrorTreeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayList;
import java.util.List;

public class PsiBuilderImpl implements PsiBuilder {
    private final ParserDefinition definition;
    private final CharSequence text;
    private final Project project;
    private final TokenSet whitespace;
    private final TokenSet comments;
    private final List<IElementType> types = new ArrayList<>();
    private final List<Integer> starts = new ArrayList<>();
    private final List<Integer> ends = new ArrayList<>();
    /** Start and done events in order; a start event is the marker itself, a done event wraps it. */
    private final List<Object> events = new ArrayList<>();
    private int pos;

    public PsiBuilderImpl(ParserDefinition definition, Lexer lexer, CharSequence text, Project project) {
        this.definition = definition;
        this.text = text;
        this.project = project;
        this.whitespace = definition.getWhitespaceTokens();
        this.comments = definition.getCommentTokens();
        lexer.start(text, 0, text.length(), 0);
        int last = 0;
        while (lexer.getTokenType() != null) {
            int start = lexer.getTokenStart();
            int end = lexer.getTokenEnd();
            if (start > last) add(TokenType.BAD_CHARACTER, last, start);   // a gap the lexer skipped
            if (end <= start) {                                              // a lexer that stopped moving
                lexer.advance();
                continue;
            }
            add(lexer.getTokenType(), start, end);
            last = end;
            lexer.advance();
        }
        if (last < text.length()) add(TokenType.BAD_CHARACTER, last, text.length());
        skipWhitespace();
    }

    private void add(IElementType type, int start, int end) {
        types.add(type);
        starts.add(start);
        ends.add(end);
    }

    private boolean skipped(int index) {
        IElementType type = types.get(index);
        return type == TokenType.WHITE_SPACE || whitespace.contains(type) || comments.contains(type);
    }

    private void skipWhitespace() {
        while (pos < types.size() && skipped(pos)) pos++;
    }

    @Override
    public Project getProject() { return project; }

    @Override
    public CharSequence getOriginalText() { return text; }

    @Override
    public IElementType getTokenType() { return pos < types.size() ? types.get(pos) : null; }

    @Override
    public String getTokenText() {
        return pos < types.size() ? text.subSequence(starts.get(pos), ends.get(pos)).toString() : null;
    }

    @Override
    public int getCurrentOffset() { return pos < types.size() ? starts.get(pos) : text.length(); }

    @Override
    public void advanceLexer() {
        if (pos < types.size()) pos++;
        skipWhitespace();
    }

    @Override
    public IElementType lookAhead(int steps) {
        int i = pos;
        for (int n = 0; n < steps; n++) {
            if (i >= types.size()) return null;
            i++;
            while (i < types.size() && skipped(i)) i++;
        }
        return i < types.size() ? types.get(i) : null;
    }

    @Override
    public IElementType rawLookup(int steps) {
        int i = pos + steps;
        return i >= 0 && i < types.size() ? types.get(i) : null;
    }

    @Override
    public boolean eof() { return pos >= types.size(); }

    @Override
    public Marker mark() {
        StartMarker marker = new StartMarker(pos);
        events.add(marker);
        return marker;
    }

    @Override
    public void error(String message) { mark().error(message); }

    private final class StartMarker implements Marker {
        final int start;
        int end = -1;
        IElementType type;
        String error;
        boolean collapse;

        StartMarker(int start) { this.start = start; }

        @Override
        public Marker precede() {
            StartMarker marker = new StartMarker(start);
            events.add(events.indexOf(this), marker);
            return marker;
        }

        @Override
        public void drop() { events.remove(this); }

        @Override
        public void rollbackTo() {
            int i = events.indexOf(this);
            if (i >= 0) events.subList(i, events.size()).clear();
            pos = start;
        }

        @Override
        public void done(IElementType type) {
            this.type = type;
            this.end = pos;
            events.add(new DoneEvent(this));
        }

        @Override
        public void collapse(IElementType type) {
            collapse = true;
            done(type);
        }

        @Override
        public void error(String message) {
            this.error = message;
            done(TokenType.ERROR_ELEMENT);
        }
    }

    private static final class DoneEvent {
        final StartMarker marker;

        DoneEvent(StartMarker marker) { this.marker = marker; }
    }

    @Override
    public ASTNode getTreeBuilt() {
        if (events.isEmpty() || !(events.get(0) instanceof StartMarker)) {
            throw new IllegalStateException("the parser made no root marker");
        }
        StartMarker rootMarker = (StartMarker) events.get(0);
        FileElement root = new FileElement(rootMarker.type, definition);
        List<TreeElement> stack = new ArrayList<>();
        stack.add(root);
        int lex = 0;
        for (int e = 1; e < events.size(); e++) {
            Object event = events.get(e);
            if (event instanceof StartMarker) {
                StartMarker marker = (StartMarker) event;
                // An undone marker is passed over silently in this stub, where the platform
                // reports the markers as unbalanced.
                if (marker.end < 0) continue;     // never done: its tokens stay with the parent
                lex = flush(stack.get(stack.size() - 1), lex, marker.start);
                TreeElement node = marker.error != null ? new ErrorTreeElement(marker.error)
                        : new TreeElement(marker.type, null);
                stack.get(stack.size() - 1).addChild(node);
                stack.add(node);
            } else {
                StartMarker marker = ((DoneEvent) event).marker;
                if (marker == rootMarker) break;
                int end = marker.end;
                // trailing white space and comments stay outside the node
                while (end > Math.max(lex, marker.start) && skipped(end - 1)) end--;
                TreeElement node = stack.remove(stack.size() - 1);
                if (marker.collapse) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = lex; i < end; i++) sb.append(text, starts.get(i), ends.get(i));
                    TreeElement parent = stack.get(stack.size() - 1);
                    parent.removeChild(node);
                    parent.addChild(new TreeElement(marker.type, sb.toString()));
                    lex = Math.max(lex, end);
                } else {
                    lex = flush(node, lex, end);
                }
            }
        }
        // the root covers the whole text, leading and trailing white space included
        flush(root, lex, types.size());
        return root;
    }

    private int flush(TreeElement parent, int from, int to) {
        for (int i = from; i < to; i++) {
            parent.addChild(new TreeElement(types.get(i), text.subSequence(starts.get(i), ends.get(i)).toString()));
        }
        return Math.max(from, to);
    }
}
