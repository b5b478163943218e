// Stand-in for the host platform: a query condition, "=" or "in", values compared as text.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        QFilter filter = new QFilter(property, cp, value);
        filter.ands.addAll(ands);
        filter.ands.add(other);
        return filter;
    }

    public boolean test(DynamicObject record) {
        Object field = record.get(property);
        String text = field == null ? null : field.toString();
        Collection<?> values = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        boolean match = values.stream().anyMatch(v -> v != null && Objects.equals(text, v.toString()));
        return match && ands.stream().allMatch(f -> f.test(record));
    }
}
