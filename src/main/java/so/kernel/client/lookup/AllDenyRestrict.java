package so.kernel.client.lookup;

/**
 * Restrict that denies every row; one shared instance.
 */
public class AllDenyRestrict implements Restrict {

    private static final AllDenyRestrict INSTANCE = new AllDenyRestrict();

    protected AllDenyRestrict() {
    }

    public static Restrict getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean allow(Row row) {
        return false;
    }
}
