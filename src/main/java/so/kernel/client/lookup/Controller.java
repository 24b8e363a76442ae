/*
 * init takes a list of RestrictedLookupChain fields; select takes one field together with two
 * further lists, previous and theRest.
 */
package so.kernel.client.lookup;

import java.util.List;
import so.kernel.client.lookup.RestrictedLookupChain.Field;

public interface Controller {

    void init(List<RestrictedLookupChain.Field> fields);

    void select(RestrictedLookupChain.Field field, List<RestrictedLookupChain.Field> previous, List<RestrictedLookupChain.Field> theRest);
}
