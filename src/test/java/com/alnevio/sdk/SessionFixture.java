/*
 * Gives each test a fresh client plus the session and cursor that open sets, and closes the client
 * after every test, which also ends any session still open.
 */
package com.alnevio.sdk;

import org.junit.jupiter.api.AfterEach;

/** A client per test with the session it opened and that session's message cursor. */
abstract class SessionFixture {
    final AlnevioClient client = StandIn.client();
    AlnevioSession session;
    MessageCursor cursor;

    void open(SessionOptions.Builder options) throws Exception {
        session = StandIn.await(client.openSession(options.build()));
        cursor = session.messages().cursor();
    }

    @AfterEach
    void closeClient() {
        client.close();
    }
}
