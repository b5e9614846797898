package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** E11: a user logs in through EnvironetLoginModule against the Niagara server; a wrong password is refused. */
class LoginTest extends EvoTestBase {

    @Test
    void userLogsInAndWrongPasswordIsRefused() throws Exception {
        assertEquals(200, call("admin", "admin", "GET", "/points", "application/json", null).statusCode());
        assertEquals(401, call("admin", "wrong", "GET", "/points", "application/json", null).statusCode());
    }
}
