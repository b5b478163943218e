// Stand-in for the host platform: opens a form from its metadata (forms/FORMID.properties), runs its
// plug-in's events in the host's order and keeps what the plug-in showed, for the host to read.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IListView, IClientViewProxy {

    private final FormShowParameter formShowParameter;
    private final Properties meta;
    private final AbstractFormPlugin plugin;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Object> actions = new LinkedHashMap<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private DataModel model;
    private String openedUrl;
    private boolean closed;
    private String cancelMessage;

    private FormView(FormShowParameter formShowParameter, Properties meta, AbstractFormPlugin plugin) {
        this.formShowParameter = formShowParameter;
        this.meta = meta;
        this.plugin = plugin;
    }

    public static FormView show(FormShowParameter parameter) throws IOException, ReflectiveOperationException {
        Properties meta = new Properties();
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + parameter.getFormId() + ".properties")) {
            meta.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(meta.getProperty("plugin"))
                .getDeclaredConstructor().newInstance();
        FormView view = new FormView(parameter, meta, plugin);
        plugin.setView(view);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view, parameter);
        plugin.preOpenForm(preOpen);
        if (preOpen.isCancel()) {
            view.cancelMessage = preOpen.getCancelMessage();
            return view;
        }
        EventObject e = new EventObject(view);
        plugin.registerListener(e);
        String entity = meta.getProperty("entity", parameter.getFormId());
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        boolean copy = pk != null && parameter instanceof BillShowParameter
                && ((BillShowParameter) parameter).getBillStatus() == BillOperationStatus.ADDNEW;
        DynamicObject data = pk == null ? view.newData(entity) : BusinessDataServiceHelper.loadSingle(pk, entity);
        if (copy) {
            view.fillDefaults(data, Arrays.asList(("id," + meta.getProperty("nocopy", "")).split(",")));
        }
        view.model = new DataModel(data, plugin);
        if (pk == null || copy) {
            plugin.afterCreateNewData(e);
        }
        if (copy) {
            plugin.afterCopyData(e);
        }
        plugin.afterBindData(e);
        if (meta.getProperty("list") != null) {
            SetFilterEvent filterEvent = new SetFilterEvent(view, new ArrayList<>());
            ((AbstractListPlugin) plugin).setFilter(filterEvent);
            view.filters = filterEvent.getQFilters();
            view.refresh();
        }
        return view;
    }

    private DynamicObject newData(String entity) {
        DynamicObject data = new DynamicObject(entity);
        fillDefaults(data, meta.stringPropertyNames().stream().filter(n -> n.startsWith("field."))
                .map(n -> n.substring("field.".length())).collect(Collectors.toList()));
        return data;
    }

    /** Sets the fields to 0, 0 or false as their type is Long, Integer or Boolean, the others to empty. */
    private void fillDefaults(DynamicObject data, List<String> names) {
        for (String name : names) {
            String type = meta.getProperty("field." + name);
            data.set(name, "Long".equals(type) ? (Object) 0L : "Integer".equals(type) ? (Object) 0
                    : "Boolean".equals(type) ? (Object) Boolean.FALSE : null);
        }
    }

    public String getMeta(String key) {
        return meta.getProperty(key);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public DataModel getModel() {
        return model;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            try {
                return (Control) Class.forName(meta.getProperty("control." + k, Control.class.getName()))
                        .getConstructor(String.class, FormView.class).newInstance(k, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void listenClicks(String... keys) {
        for (String key : keys) {
            clickKeys.add(key);
        }
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void close() {
        closed = true;
    }

    public void openUrl(String url) {
        openedUrl = url;
    }

    public void showTipNotification(String message) {
        messages.add(message);
    }

    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    public <T> T getService(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public void addAction(String action, Object data) {
        actions.put(action, data);
    }

    @Override
    public void refresh() {
        rows.clear();
        rows.addAll(BusinessDataServiceHelper.loadFromCache(meta.getProperty("list"),
                filters.toArray(new QFilter[0])).values());
    }

    public void click(String key) {
        if (clickKeys.contains(key)) {
            plugin.click(new EventObject(getControl(key)));
        }
    }

    public void clickItem(String key) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, key);
        plugin.beforeItemClick(before);
        if (before.isCancel()) {
            return;
        }
        plugin.itemClick(new ItemClickEvent(this, key));
        String operation = meta.getProperty("operation." + key);
        if (operation == null) {
            return;
        }
        Object source = this;
        if ("save".equals(operation)) {
            DynamicObject data = model.getDataEntity();
            if (data.getLong("id") == 0) {
                data.set("creator", RequestContext.get().getCurrUserId());
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            source = new Save();
        }
        // This stub reports every operation as succeeded, even save, whereas on the platform an
        // operation stopped, for example by validation, reports isSuccess false.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(source, operation, new OperationResult(true)));
    }

    public FormView showBill(Long pk, boolean copy) throws IOException, ReflectiveOperationException {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(meta.getProperty("list"));
        parameter.setPkId(pk);
        if (copy) {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            parameter.setCustomParam("iscopy", Boolean.TRUE.toString());
        }
        ((AbstractListPlugin) plugin).beforeShowBill(new BeforeShowBillFormEvent(this, parameter));
        return show(parameter);
    }

    public void selectRows(Object... pks) {
        this.<BillList>getControl("billlistap").select(pks);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Map<String, Object> getActions() {
        return actions;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public String getOpenedUrl() {
        return openedUrl;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
