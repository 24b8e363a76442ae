package so.kernel.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document: its name, the operation started on it, its DataSets and its rules. Rules are
 * registered for an event (matched by id) with a priority; higher priorities run first, equal
 * ones in the order they were added.
 */
public class Document {

    private final String name;
    private AbstractOperation startedOperation;
    private final Map<String, DataSet> dataSets = new LinkedHashMap<String, DataSet>();
    private final List<Entry> rules = new ArrayList<Entry>();

    private static final class Entry {

        final RuleInterface rule;
        final int eventId;
        final int priority;

        Entry(RuleInterface rule, int eventId, int priority) {
            this.rule = rule;
            this.eventId = eventId;
            this.priority = priority;
        }
    }

    protected Document() {
        this(null);
    }

    public Document(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AbstractOperation getStartedOperation() {
        return startedOperation;
    }

    public void startOperation(AbstractOperation operation) {
        startedOperation = operation;
    }

    /**
     * Ends the started operation: fires FINAL_ACTION_REQUESTED, then OPERATION_DONE, and clears
     * it. Returns true when the document may now close, false when an OPERATION_DONE rule
     * consumed the event (suspended it).
     */
    public boolean endOperation() {
        fire(KernelEventConstants.FINAL_ACTION_REQUESTED, this);
        boolean suspended = fire(KernelEventConstants.OPERATION_DONE, this);
        startedOperation = null;
        return !suspended;
    }

    /** Adds a DataSet under its name; events fired on it reach this document's rules. */
    public DataSet addDataSet(DataSet dataSet) {
        dataSet.document = this;
        dataSets.put(dataSet.getName(), dataSet);
        return dataSet;
    }

    public DataSet getDataSet(String name) {
        return dataSets.get(name);
    }

    public List<DataSet> getDataSets() {
        return new ArrayList<DataSet>(dataSets.values());
    }

    public void addRule(RuleInterface rule, KernelEvent event) {
        addRule(rule, event, 0);
    }

    public synchronized void addRule(RuleInterface rule, KernelEvent event, int priority) {
        int i = 0;
        while (i < rules.size() && rules.get(i).priority >= priority) {
            i++;
        }
        rules.add(i, new Entry(rule, event.getId(), priority));
    }

    /** The first rule registered for the event that is an instance of ruleClass, or null. */
    public synchronized RuleInterface getAssignableRule(Class<?> ruleClass, KernelEvent event) {
        for (Entry e : rules) {
            if (e.eventId == event.getId() && ruleClass.isInstance(e.rule)) {
                return e.rule;
            }
        }
        return null;
    }

    /** Removes the rule from every event it is registered for. */
    public synchronized void removeRule(RuleInterface rule) {
        for (Iterator<Entry> it = rules.iterator(); it.hasNext();) {
            if (it.next().rule == rule) {
                it.remove();
            }
        }
    }

    /** Runs the rules registered for the event; true when one consumed it. */
    public boolean fire(KernelEvent event, Object source) {
        List<RuleInterface> toRun = new ArrayList<RuleInterface>();
        synchronized (this) {
            for (Entry e : rules) {
                if (e.eventId == event.getId()) {
                    toRun.add(e.rule);
                }
            }
        }
        for (RuleInterface r : toRun) {
            if (r.apply(event, source)) {
                return true;
            }
        }
        return false;
    }
}
