package com.selberix.jdbc.preparser2;

/**
 * The statement the token manager reads; token columns are offsets into buffer.
 */
class SimpleCharStream {
    /**
     * Kept exactly as passed; the token manager indexes it by column.
     */
    String buffer;

    SimpleCharStream(String buffer) {
        this.buffer = buffer;
    }
}
