// Stand-in for the host platform: a form's data; a changed value is reported to the plug-in.
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel {

    private final DynamicObject data;
    private final AbstractFormPlugin plugin;
    private boolean dataChanged;

    public DataModel(DynamicObject data, AbstractFormPlugin plugin) {
        this.data = data;
        this.plugin = plugin;
    }

    public Object getValue(String name) {
        return data.get(name);
    }

    public void setValue(String name, Object value) {
        Object oldValue = data.get(name);
        data.set(name, value);
        dataChanged = true;
        if (!Objects.equals(oldValue, value)) {
            plugin.propertyChanged(new PropertyChangedArgs(this, new FieldProp(name),
                    new ChangeData[]{new ChangeData(oldValue, value)}));
        }
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public DynamicObject getDataEntity() {
        return data;
    }
}
