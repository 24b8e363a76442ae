/*
 * Tests DName parsing and printing: commas and semicolons both separate parts, quoted values keep
 * their quotes and inner separators, backslash escapes are undone, unknown or numeric keys are
 * dropped, and malformed input is refused.
 */
package so.kernel.client.cert;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DNameTest {

    @Test
    void parsesRfc2253AndPrintsInKeywordOrder() {
        // The doubled comma gives an empty part, which is skipped.
        DName dn = new DName("C=PL, O=Org; CN=Jan Kowalski,, OU=\"Sales, North; East\"");
        assertEquals("Jan Kowalski", dn.get("CN"));
        assertEquals("\"Sales, North; East\"", dn.get("OU"));
        // Printing follows a fixed keyword order, not input order: C comes first in the input but
        // prints last.
        assertEquals("CN=Jan Kowalski,O=Org,OU=\"Sales, North; East\",C=PL", dn.getName());
        assertEquals("CN=Jan Kowalski\nO=Org\nOU=\"Sales, North; East\"\nC=PL", dn.getNameMultiLines());
        assertThrows(IllegalStateException.class, () -> dn.set("L", "City"));
    }

    @Test
    void unescapesValuesAndSkipsUnknownAndOidKeys() {
        DName dn = new DName("CN=a\\+b\\=c, O=\\\"q\\\", X=y, 2.5.4.3=z, OID.1.2.3=w, L=City");
        assertEquals("a+b=c", dn.get("CN"));
        assertEquals("\"q\"", dn.get("O"));
        assertNull(dn.get("X"));
        assertEquals("CN=a+b=c,L=City,O=\"q\"", dn.getName());

        DName escaped = new DName("CN=Jan\\, Jr., O=Acme\\; Co,L=a\\\\,C=PL");
        assertEquals("Jan, Jr.", escaped.get("CN"));
        assertEquals("Acme; Co", escaped.get("O"));
        assertEquals("PL", escaped.get("C"));
    }

    @Test
    void refusesMalformedNames() {
        // Each string breaks a different rule: no '=', an unescaped '+', an escaped plain letter,
        // a trailing backslash, an unclosed quote, and text after a closing quote.
        for (String bad : new String[] { "CN", "CN=a+b", "CN=a\\b", "CN=a\\", "CN=\"abc", "CN=\"a\"b\"" }) {
            assertThrows(IllegalArgumentException.class, () -> new DName(bad), bad);
        }
    }
}
