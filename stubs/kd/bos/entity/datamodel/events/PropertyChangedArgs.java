// Stand-in for the host platform: a field's value changed.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.FieldProp;

public class PropertyChangedArgs extends EventObject {

    private final FieldProp property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, FieldProp property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet;
    }

    public FieldProp getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
