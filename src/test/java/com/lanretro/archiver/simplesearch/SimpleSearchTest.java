/*
 * Checks how simple-search filters are translated. matches() parses a filter, rewrites it with
 * SimpleSearch's transform map from alias names into stored field names, and evaluates the result
 * with MessageEvaluator on an event map. The tests cover alias families, url given as text or
 * parts, email fields, and sourcetype mapped to product_name. The last test shows that lenient
 * transforming keeps fields it does not know.
 */
package com.lanretro.archiver.simplesearch;

import com.lanretro.archive.utils.Parser;
import com.lanretro.lib.parser.MessageEvaluator;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleSearchTest {
    private static final String SRC_IP = "connection.src_ip file.src_ip actor.file.src_ip device_ip";
    /**
     * SRC includes all of SRC_IP, and host below covers SRC and DST.
     */
    private static final String SRC = "connection.src_name file.src_name actor.file.src_name device_name " + SRC_IP;
    private static final String DST = "connection.dst_name connection.dst_ip";
    private static final String HASH = "file.sha2 actor.file.sha2 file.sha1 actor.file.sha1 file.md5 actor.file.md5";
    private static final String FROM = "email.header_from email.smtp_from";
    /**
     * Each entry is "names=fields": every space-separated name on the left stands for all the
     * space-separated fields on the right, so "src src_name=..." makes src and src_name
     * equivalent.
     */
    private static final String[] ALIASES = {"src src_name=" + SRC, "src_ip=" + SRC_IP, "dst dest dst_name=" + DST,
        "dst_ip dest_ip=connection.dst_ip", "host=" + SRC + " " + DST, "ip=" + SRC_IP + " connection.dst_ip",
        "file_hash file_hash_sha2=file.sha2 actor.file.sha2", "file_hash2 file_hash_sha1=file.sha1 actor.file.sha1",
        "file_hash3 file_hash_md5=file.md5 actor.file.md5", "file_hash_any=" + HASH, "action=event_id",
        "sender email_from=" + FROM};

    /** = matches when any aliased field (and no other) holds the value; negations when none does. */
    @Test
    void aliasesMatchAnyAndNegationsMatchNone() throws Exception {
        // Every field that any family names, used as the one field that holds the searched value.
        final String[] all = String.join(" ", SRC, DST, HASH, "event_id", FROM).split(" ");
        for (String family : ALIASES) {
            // own holds the fields the family covers.
            final List<String> own = List.of(family.split("=")[1].split(" "));
            for (String name : family.split("=")[0].split(" ")) {
                for (String field : all) {
                    // own.get(0) holds the non-matching "w" in every event, so an aliased field is
                    // present even when no field holds "v"; when field is own.get(0), the next put
                    // replaces "w".
                    final Map<String, Object> event = new HashMap<>(Map.of(own.get(0), "w"));
                    event.put(field, "v");
                    // For src_ip and field device_name the result is true; for src_ip and
                    // connection.src_name it is false, because that field is not in SRC_IP.
                    final boolean hit = own.contains(field);
                    assertEquals(hit, matches(name + " = 'v'", event), name + field);
                    // Each negation must be true only when no aliased field holds "v"; for src
                    // with field connection.src_ip, != is false even though connection.src_name
                    // holds "w".
                    for (String neg : List.of(" != 'v'", " not in ('v')", " not like 'v%'", " not match '^v'")) {
                        assertEquals(!hit, matches(name + neg, event), name + neg + field);
                    }
                }
            }
        }
    }

    /** url matches its text or its parts, with or without the scheme's default port. */
    @Test
    void urlMatchesTextAndParts() throws Exception {
        // parts stays mutable: Map.copyOf below copies it before port 443 is added, so hits.get(0)
        // has no port while hits.get(1), which holds parts itself, gets port 443.
        final Map<String, Object> parts = new HashMap<>(Map.of("scheme", "https", "host", "h", "path", "/p", "query", "q=1"));
        final List<Map<String, ?>> hits = List.of(Map.of("connection.url", Map.copyOf(parts)), Map.of("url", parts),
                Map.of("file.url.text", "https://h/p?q=1"), Map.of("url.text", "https://h:443/p?q=1"));
        // A url with a port of 8443 and no query.
        final Map<String, ?> other = Map.of("url", Map.of("scheme", "https", "host", "h", "port", 8443, "path", "/p"));
        parts.put("port", 443);
        // Both forms must match both the portless and the port-443 events, so port 443 counts the
        // same as no port for https.
        for (String url : List.of("https://h/p?q=1", "https://h:443/p?q=1")) {
            for (Map<String, ?> event : hits) {
                assertTrue(matches("url = '" + url + "'", event));
                assertFalse(matches("url != '" + url + "'", event));
            }
            // With the query removed, the url still lacks port 8443, so it must not match.
            assertFalse(matches("url = '" + url.replace("?q=1", "") + "'", other));
        }
        assertTrue(matches("url = 'https://h:8443/p'", other));
        // With no port, the url of hits.get(0) is taken as port 443, not 8443.
        assertFalse(matches("url = 'https://h:8443/p?q=1'", hits.get(0)));
        // A url with an unknown scheme and no port still matches its parts.
        assertTrue(matches("url = 'x://h/p'", Map.of("url", Map.of("scheme", "x", "host", "h", "path", "/p"))));
        // url.text is compared as written, even when it is not a well-formed url.
        assertTrue(matches("url = 'a b'", Map.of("url.text", "a b")));
    }

    /** email_address matches senders and recipients, email_to/receiver recipients; only = and != work. */
    @Test
    void emailFieldsTakeOnlyEqualsAndNotEquals() throws Exception {
        // Recipient fields, given as a single value or as a list in which one element matches.
        final List<Map<String, ?>> to = List.of(Map.of("email.header_reply_to", "a@x"),
                Map.of("email.header_to", List.of("b@x", "a@x")), Map.of("email.smtp_to", List.of("a@x")));
        for (String name : List.of("email_address", "email_to", "receiver")) {
            for (Map<String, ?> event : to) {
                assertTrue(matches(name + " = 'a@x'", event), name + event);
                assertFalse(matches(name + " != 'a@x'", event), name + event);
            }
            for (String from : FROM.split(" ")) {
                // Sender fields match only for email_address.
                assertEquals(name.equals("email_address"), matches(name + " = 'a@x'", Map.of(from, "a@x")), name + from);
            }
            for (String bad : List.of(" like 'a%'", " in ('a')")) {
                // The message gives the field, then the whole filter text.
                assertEquals("Unsupported operator for " + name + " field; only = and != are supported: " + name + bad,
                        assertThrows(SimpleExpressionException.class, () -> matches(name + bad, Map.of())).getMessage());
            }
        }
    }

    /** sourcetype 'icdx' is a null product_name and 'icdx: name' that product_name, also inside in (...). */
    @Test
    void sourcetypeMapsToProductName() throws Exception {
        final Map<String, ?> none = Map.of("n", 1);
        final Map<String, ?> foo = Map.of("product_name", "Foo");
        // 'icdx' alone matches an event with no product_name.
        assertTrue(matches("sourcetype = 'icdx'", none));
        assertFalse(matches("sourcetype = 'icdx'", foo));
        assertTrue(matches("sourcetype != 'icdx'", foo));
        // The "icdx: " prefix is matched without regard to case.
        assertTrue(matches("sourcetype = 'ICDX: Foo'", foo));
        assertTrue(matches("sourcetype = 'Foo'", foo));
        // Each event matches a different entry of the list: none matches 'icdx', foo matches
        // 'icdx: Foo' and bar matches 'bar'.
        for (Map<String, ?> event : List.of(none, foo, Map.of("product_name", "bar"))) {
            assertTrue(matches("sourcetype in ('icdx', 'icdx: Foo', 'bar')", event), event.toString());
        }
        assertFalse(matches("sourcetype not in ('icdx', 'bar')", none));
    }

    /** transformLenient keeps unknown fields as written and still rewrites known ones. */
    @Test
    void lenientKeepsUnknownFields() throws Exception {
        // action is rewritten to event_id, while the unknown bogus stays as written, and the
        // result prints in parentheses.
        assertEquals("(bogus = 1 and event_id != 'x')", TransformParseTree.transformLenient(
                SimpleSearch.getTransformMap(), Parser.parse("bogus = 1 and action != 'x'")).toString());
    }

    private static boolean matches(String filter, Map<String, ?> event) throws Exception {
        // The event is copied into a HashMap, so evaluate gets a mutable map even for the Map.of
        // events the tests build.
        return MessageEvaluator.evaluate(TransformParseTree.transform(SimpleSearch.getTransformMap(),
                Parser.parse(filter)), new HashMap<>(event));
    }
}
