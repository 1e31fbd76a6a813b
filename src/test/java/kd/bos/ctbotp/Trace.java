/*
 * Lets tests call service methods by name through reflection, and turns rows and link trees into
 * sorted strings so assertions compare plain text. A row shows only its entry id, a link reads
 * like 5>7, and a tree node is followed by its children in brackets, e.g. 5[7 8[9]].
 */
package kd.bos.ctbotp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

/**
 * Calls the twin services by method name, and writes rows and trees as text: "source>target", "row[child ...]".
 */
final class Trace {
    private Trace() {
    }

    /**
     * Invokes the first public method, in getMethods order, whose name matches and whose
     * parameters accept args; since that order is not fixed, either of two overloads that both
     * accept the arguments may be picked.
     */
    @SuppressWarnings("unchecked")
    static <T> T call(Object service, String name, Object... args) {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                try {
                    return (T) method.invoke(service, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // Rethrows the service's own exception rather than the reflection wrapper.
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A null fits only a reference parameter; a non-null value fits a primitive parameter
            // unchecked, leaving Method.invoke to unbox it or throw IllegalArgumentException.
            if (args[i] == null ? types[i].isPrimitive() : !(types[i].isPrimitive() || types[i].isInstance(args[i]))) {
                return false;
            }
        }
        return true;
    }

    static OperateOption option(String name) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, "true");
        return option;
    }

    /**
     * Only the entry id is kept, so rows of different bills that have equal entry ids print the
     * same.
     */
    static String row(CtBFRowId id) {
        return String.valueOf(id.getEntryId());
    }

    static Set<String> rows(Collection<CtBFRow> rows) {
        return rows.stream().map(r -> row(r.getSId()) + ">" + row(r.getId())).collect(Collectors.toCollection(TreeSet::new));
    }

    static String up(CtBFRowLinkUpNode node) {
        // Children are sorted as strings, so 10 comes before 9.
        return row(node.getRowId()) + (node.getSNodes().isEmpty() ? "" : node.getSNodes().values().stream().map(Trace::up)
                .sorted().collect(Collectors.joining(" ", "[", "]")));
    }

    static String down(CtBFRowLinkDownNode node) {
        return row(node.getRowId()) + (node.getTNodes().isEmpty() ? "" : node.getTNodes().values().stream().map(Trace::down)
                .sorted().collect(Collectors.joining(" ", "[", "]")));
    }

    static Set<String> ups(Collection<CtBFRowLinkUpNode> nodes) {
        return nodes.stream().map(Trace::up).collect(Collectors.toCollection(TreeSet::new));
    }

    static Set<String> downs(Collection<CtBFRowLinkDownNode> nodes) {
        return nodes.stream().map(Trace::down).collect(Collectors.toCollection(TreeSet::new));
    }

    static <K, V> Map<K, Set<String>> byBill(Map<K, ? extends Collection<CtBFRow>> map) {
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> rows(e.getValue())));
    }
}
