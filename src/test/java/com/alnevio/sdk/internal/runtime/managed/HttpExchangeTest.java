/*
 * Checks that a Content-Length body stream throws EOFException, instead of reporting a normal end,
 * when the wire closes early.
 */
package com.alnevio.sdk.internal.runtime.managed;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** G9: a download read through the proxy tunnel ends only where its Content-Length says. */
class HttpExchangeTest {

    @Test
    void aBodyCutShortOfItsContentLengthFails() throws Exception {
        // ISO-8859-1 gives one byte per character, so four body bytes arrive against ten declared.
        InputStream wire = new ByteArrayInputStream(
                "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabcd".getBytes(StandardCharsets.ISO_8859_1));
        InputStream body = HttpExchange.Head.readFinal(wire).bodyStream(wire);
        byte[] buffer = new byte[16];
        assertEquals(4, body.read(buffer, 0, buffer.length));
        // With six declared bytes still owed, both read forms must fail rather than return -1.
        assertThrows(EOFException.class, () -> body.read(buffer, 0, buffer.length));
        assertThrows(EOFException.class, body::read);
    }
}
