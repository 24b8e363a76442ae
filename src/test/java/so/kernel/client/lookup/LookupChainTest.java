/*
 * Checks that a RestrictedLookupChain restricts each field by the values of the fields before it,
 * and how single and multi column restrictions accept or order rows. Rows are plain maps read
 * through Row. The chain helper adds one DataField per value, so a field's index is its position
 * among the arguments. Each chain test calls init before it reads any restriction.
 */
package so.kernel.client.lookup;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import so.kernel.core.DataField;

class LookupChainTest {

    /**
     * Arguments alternate column name and value. A column not given reads as null through
     * HashMap.get, and an odd count throws on kv[i + 1].
     */
    static Row row(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m::get;
    }

    /**
     * PL_KRK matches both columns, PL_GDN only the country and DE_KRK only the city, so a
     * restriction on the country alone can be told from one on both columns.
     */
    static final Row PL_KRK = row("country", "PL", "city", "Krakow");
    static final Row PL_GDN = row("country", "PL", "city", "Gdansk");
    static final Row DE_KRK = row("country", "DE", "city", "Krakow");

    static RestrictedLookupChain chain(Object... values) {
        RestrictedLookupChain chain = new RestrictedLookupChain(
                new SimpleController(new String[] { "countries", "cities", "streets" }, new String[] { "country", "city" }),
                new HashMap<String, TableModel>());
        for (Object v : values) {
            DataField field = new DataField("f");
            field.tryToSetContent(v);
            chain.addField(field);
        }
        return chain;
    }

    /**
     * A field with no restriction counts as allowing every row; field 0 never has one in these
     * tests.
     */
    static boolean allows(RestrictedLookupChain chain, int field, Row row) {
        Restrict r = chain.getField(field).getRestrict();
        return r == null || r.allow(row);
    }

    @Test
    void initNestsEqRestrictsOnEarlierValues() {
        // The first field is unrestricted, the second keeps PL rows, and the third keeps only rows
        // that are PL and Krakow. Init returns the field it was given, here the one holding
        // "Main".
        RestrictedLookupChain chain = chain("PL", "Krakow", "Main");
        assertEquals("Main", chain.init(chain.getField(2)).getContent());
        assertEquals("streets", chain.getField(2).getLookupId());
        assertNull(chain.getField(0).getRestrict());
        assertTrue(allows(chain, 1, PL_KRK) && allows(chain, 1, PL_GDN));
        assertFalse(allows(chain, 1, DE_KRK));
        assertTrue(allows(chain, 2, PL_KRK));
        assertFalse(allows(chain, 2, PL_GDN));
        assertFalse(allows(chain, 2, DE_KRK));
    }

    @Test
    void emptyValueMakesLaterFieldsDenyAll() {
        // A blank "  " counts as empty. Field 1 still gets the PL restriction, but the field after
        // the blank one gets the shared AllDenyRestrict.
        RestrictedLookupChain chain = chain("PL", "  ", "Main");
        chain.init(chain.getField(0));
        assertTrue(allows(chain, 1, PL_KRK), "an empty city still offers the cities of PL");
        assertFalse(allows(chain, 1, DE_KRK));
        assertSame(AllDenyRestrict.getInstance(), chain.getField(2).getRestrict());

        chain = chain(null, "Krakow", "Main");
        chain.init(chain.getField(0));
        assertNull(chain.getField(0).getRestrict());
        assertSame(AllDenyRestrict.getInstance(), chain.getField(1).getRestrict());
        assertSame(AllDenyRestrict.getInstance(), chain.getField(2).getRestrict());
    }

    @Test
    void selectRestrictsTheNextField() {
        RestrictedLookupChain chain = chain(null, null, null);
        chain.init(chain.getField(0));
        assertFalse(allows(chain, 1, PL_KRK));

        // choosing a value is a select
        ((DataField) chain.init(chain.getField(0))).tryToSetContent("PL");
        // Setting "PL" on the field that init returned restricts field 1 without another init call
        // on it.
        assertTrue(allows(chain, 1, PL_GDN));
        assertFalse(allows(chain, 1, DE_KRK));

        ((DataField) chain.init(chain.getField(1))).tryToSetContent("Krakow");
        assertTrue(allows(chain, 2, PL_KRK));
        assertFalse(allows(chain, 2, PL_GDN) || allows(chain, 2, DE_KRK));

        ((DataField) chain.init(chain.getField(0))).tryToSetContent("");
        assertSame(AllDenyRestrict.getInstance(), chain.getField(1).getRestrict());
    }

    @Test
    void singleColumnRestrictTakesCompareOrTestPath() {
        // BETWEEN "G" and "K": "Krakow" sorts after "K", so compare is positive; "Berlin" and a
        // row without a city are expected to compare negative.
        SColumnRestrict sorted = new SColumnRestrict("city", Comparison.BETWEEN, "G", "K");
        assertTrue(sorted.wantSort());
        assertTrue(sorted.allow(PL_GDN));
        assertTrue(sorted.compare(PL_KRK) > 0);
        assertTrue(sorted.compare(row("city", "Berlin")) < 0);
        assertTrue(sorted.compare(row()) < 0);

        Object key = new Object();
        SColumnRestrict unsorted = new SColumnRestrict("id", Comparison.EQ, key);
        assertFalse(unsorted.wantSort());
        // The same key instance passes, while a new Object, equal only to itself, is refused.
        assertTrue(unsorted.allow(row("id", key)));
        assertFalse(unsorted.allow(row("id", new Object())));
        // A nested restriction under AllDenyRestrict refuses a row that its own column test would
        // accept.
        assertFalse(new SNestedColumnRestrict(AllDenyRestrict.getInstance(), "id", Comparison.EQ, key).allow(row("id", key)));
    }

    @Test
    void multiColumnRestrictTestsEveryColumn() {
        SCmpColumnRestrict both = new SCmpColumnRestrict(new String[] { "country", "city" }, Comparison.EQ,
                new Object[] { "PL", "Krakow" }, null);
        assertTrue(both.allow(PL_KRK));
        assertFalse(both.allow(PL_GDN) || both.allow(DE_KRK));

        SCmpColumnRestrict range = new SCmpColumnRestrict(new String[] { "a", "b" }, Comparison.BETWEEN,
                new Object[] { 1, 10 }, new Object[] { 5, 20 });
        // Columns pair their lower and upper bounds, a in 1..5 and b in 10..20. The row a=5, b=10
        // lies on both bounds and is allowed, so the bounds are inclusive.
        assertTrue(range.allow(row("a", 5, "b", 10)));
        assertFalse(range.allow(row("a", 5, "b", 21)));

        Restrict nested = new SMestedCmpColumnRestrict(new SColumnRestrict("country", Comparison.EQ, "PL"),
                new String[] { "city" }, Comparison.NE, new Object[] { "Krakow" }, null);
        // PL Gdansk passes. PL Krakow fails the NE, and DE Gdansk fails the parent.
        assertTrue(nested.allow(PL_GDN));
        assertFalse(nested.allow(PL_KRK) || nested.allow(row("country", "DE", "city", "Gdansk")));
    }
}
