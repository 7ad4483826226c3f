/*
 * Builds one value with each of two builders and checks that every getter returns what was passed
 * in, that the long left unset reads back as 0, and that the second value holds the first by
 * reference.
 */
package com.google.firebase.installations.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Both builders give back the values they were given. */
public class BuildersTest {
    @Test
    public void entryAndTokenResultKeepTheirValues() {
        e token = e.d().a("token").a(e.b.OK).a();
        assertEquals(0L, token.b());
        assertEquals("token", token.a());
        assertSame(e.b.OK, token.c());
        // A builder given only 3600 returns it from b().
        assertEquals(3600L, e.d().a(3600L).a().b());

        d entry = d.f().a("uri").b("fid").c("refresh").a(token).a(d.b.BAD_CONFIG).a();
        assertEquals("uri", entry.a());
        assertEquals("fid", entry.b());
        assertEquals("refresh", entry.c());
        assertSame(token, entry.d());
        assertSame(d.b.BAD_CONFIG, entry.e());
    }
}
