// Stand-in for the host platform: a multi-select basedata field with its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MulBasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public MulBasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public ListShowParameter openF7(List<DynamicObject> listed) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(getView().getMeta("f7." + getKey()));
        listeners.forEach(l -> l.beforeF7Select(new BeforeF7SelectEvent(this, parameter)));
        List<QFilter> filters = parameter.getListFilterParameter() == null ? new ArrayList<>()
                : parameter.getListFilterParameter().getQFilters();
        listed.addAll(BusinessDataServiceHelper.loadFromCache(parameter.getBillFormId(),
                filters.toArray(new QFilter[0])).values());
        return parameter;
    }
}
