package cysara.lang.format

/** Prefix state for a construct whose next statement is its body. */
internal enum class Header {
    NONE,
    /**
     * After the header keyword, the next token is expected to be its opening parenthesis.
     */
    EXPECT_PAREN,   // expecting the header's `(`
    IN_PAREN,       // inside the header's `(...)`
    TIMING,         // timing control
    /**
     * Inside the parentheses of a timing control such as `@(...)`.
     */
    IN_TIMING_PAREN,
    AFTER,          // header complete
}
