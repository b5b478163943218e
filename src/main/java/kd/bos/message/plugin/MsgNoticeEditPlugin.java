/*
 * Edits a system notice whose message text can differ per language, then saves, previews and sends
 * it. The rich-text editor shows one language at a time. Every language's text is kept in the page
 * cache under the language number followed by "content_cache", and the set of languages touched is
 * kept under inte_syslang_cache. Switching the language combo swaps the editor text through that
 * cache. Save first copies the editor into the cache, fills the content field and validates. After
 * the save, all msg_notice_content_lang rows are rewritten from the cache. Preview and send work
 * only on a saved notice with no unsaved field edits, which are tracked in property_cache.
 */
package kd.bos.message.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.enums.SendStatus;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.message.util.MessageUtils;
import kd.bos.notification.IconType;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.notification.NotificationLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 编辑系统公告
 */
public class MsgNoticeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so all tip texts in this
     * plugin resolve from one resource group.
     */
    private static final String BAS_MESSAGE_FORMPLUGIN = "bas-message-formplugin";
    /**
     * Boolean field for sending to everyone: when true, controlMsgRange disables the org, user
     * type and user pickers, and validate skips the range check.
     */
    private static final String TOALL = "toall";
    private static final String TITLE = "title";
    private static final String ADMINORG = "adminorg";
    private static final String USERTYPE = "usertype";
    private static final String USER = "user";
    private static final String PREVIEW = "preview";
    /**
     * Key of the language combo; its value decides which cached language text is in the editor and
     * which language the editor text is filed under.
     */
    private static final String INTE_SYSLANG = "inte_syslang";
    /**
     * 系统语言缓存
     */
    private static final String INTE_SYSLANG_CACHE = "inte_syslang_cache";
    /**
     * Written to only when sending throws.
     */
    private static Log logger = LogFactory.getLog(MsgNoticeEditPlugin.class);
    // 工具栏
    private static final String KEY_MAINBAR = "tbmain";
    // 发送
    private static final String BTN_SEND = "bar_send";
    // 保存
    private static final String BTN_SAVE = "bar_save";
    /**
     * The editor's text lives only in the control, so it is copied into the page cache before a
     * language switch, save, send or preview.
     */
    private static final String CONTENT_EDITOR = "contenteditor";
    /**
     * Model field filled from the editor text before save; the same name is the text column of the
     * per-language content rows.
     */
    private static final String CONTENT = "content";
    /**
     * 属性变化缓存key，记录修改过的属性显示名
     */
    private static final String PROPERTY_CACHE = "property_cache";
    /**
     * 不同语言下的文本缓存key
     */
    private static final String CONTENT_CACHE = "content_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach beforeItemClick first and itemClick after.
        this.addItemClickListeners(KEY_MAINBAR);
        MulBasedataEdit orgEdit = this.getControl(ADMINORG);
        // All three pickers route their F7 lists to beforeF7Select in this class, which tells them
        // apart only by the list's bill form id.
        orgEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit userEdit = this.getControl(USER);
        userEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit usertypeEdit = this.getControl(USERTYPE);
        usertypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object sendstatus = this.getModel().getValue("sendstatus");
        // Compared as strings, so the stored status matches whether the code is held as a number
        // or as text.
        if (sendstatus != null && SendStatus.SENT.getCode().toString().equals(sendstatus.toString())) {
            // A sent notice can no longer be saved or sent again from this form.
            this.getView().setVisible(false, BTN_SEND, BTN_SAVE);
        }
        // 设置系统默认语言
        String defaultLang = getIntLang();
        // 从数据库中先设置默认语言文本
        setContext(defaultLang);
        // 控制消息发布范围
        controlMsgRange();
        // 隐藏发送消息范围
        hideSendMsgRange();
        // The setValue and setText calls above would otherwise leave the form marked as changed
        // right after it opens.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // For a copy, pkId is the source notice, so its language rows seed the cache and the copy
        // keeps every language text.
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (parameter != null) {
            Object pkId = parameter.getPkId();
            // 消息内容
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                    "msg_notice_content_lang",
                    new QFilter[]{new QFilter("notice_id", "=", pkId)});
            // 默认语言
            String defaultLang = getDefaultLang();
            // 从缓存中先设置默认语言文本
            for (Map.Entry<Object, DynamicObject> objectEntry : dynamicObjectMap.entrySet()) {
                DynamicObject value = objectEntry.getValue();
                // Here the system default language, not the session language, picks the text shown
                // in the editor.
                initContentValue(defaultLang, value);
            }
        }
    }

    /**
     * 不同语言的文本缓存
     *
     * @param defaultLang
     */
    private void setContext(String defaultLang) {
        Long id = (Long) this.getModel().getValue("id");
        // A new record has no id or id 0, so only a stored notice can have per-language rows.
        if (null != id && id > 0) {
            Map<Object, DynamicObject> objectMap = MessageUtils.getNoticeContent(id);
            if (!CollectionUtils.isEmpty(objectMap)) {
                for (Map.Entry<Object, DynamicObject> objectEntry : objectMap.entrySet()) {
                    DynamicObject value = objectEntry.getValue();
                    initContentValue(defaultLang, value);
                }
                // Returning here keeps the single content field from overwriting the language text
                // just put into the editor.
                return;
            }
        }
        // 没有多语言内容时，直接使用content字段
        String content = (String) this.getModel().getValue(CONTENT);
        // Fallback when no language rows exist: the editor shows the content field as it is, which
        // may be null.
        this.setTextValueByDB(content);
    }

    /**
     * 设置不同语言下的消息内容文本
     *
     * @param defaultLang
     * @param value
     */
    private void initContentValue(String defaultLang, DynamicObject value) {
        // 缓存该语言下的内容
        saveMutLangContentCache(value.getString("localeid"), value.getString("localeid"),
                value.getString("content"));
        // 将默认语言的文本设置到富文本编辑器
        if (defaultLang.equals(value.getString("localeid"))) {
            // Every row is cached, but only the row for defaultLang reaches the editor; with rows
            // zh_CN and en_US and defaultLang en_US, the editor shows the en_US text and zh_CN
            // stays only in the cache.
            this.setTextValueByDB(value.getString("content"));
        }
    }

    /**
     * 获取系统语言
     *
     * @return
     */
    private String getIntLang() {
        ComboEdit sysLangEdit = this.getControl(INTE_SYSLANG);
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        List<ComboItem> comboItemList = new ArrayList<>(enabledLangs.size());
        // The default is the session language, which can differ from the flagged default that
        // getDefaultLang returns.
        String defValue = RequestContext.get().getLang().name();
        for (EnabledLang enabledLang : enabledLangs) {
            ComboItem comboItem = new ComboItem();
            // The language number is the combo value, so it is also the prefix of the cache keys
            // and the localeid of the saved rows.
            comboItem.setValue(enabledLang.getNumber());
            comboItem.setCaption(new LocaleString(enabledLang.getName()));
            comboItemList.add(comboItem);
        }
        // 先设置默认，默认是当前语言
        this.getModel().setValue(INTE_SYSLANG, defValue);
        sysLangEdit.setComboItems(comboItemList);
        return defValue;
    }

    /**
     * 获取系统默认语言
     *
     * @return
     */
    private String getDefaultLang() {
        // Starts from zh_CN and takes the number of a language flagged default; if several are
        // flagged the last one wins, and if none is, zh_CN is kept.
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        String defValue = "zh_CN";
        for (EnabledLang enabledLang : enabledLangs) {
            if (enabledLang.isDefault) {
                defValue = enabledLang.getNumber();
            }
        }
        return defValue;
    }

    /**
     * 隐藏发送消息范围
     */
    private void hideSendMsgRange() {
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        // 二级管理员不能给全部人员发送消息
        boolean isSubAdmin = PermissionServiceHelper.isAdminUser(userId, "20");
        if (isSubAdmin) {
            this.getView().setVisible(false, TOALL, USERTYPE);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // <1>如果是切换语言
        String propName = e.getProperty().getName();
        if (INTE_SYSLANG.equals(propName)) {
            // 保存前切换语言时已设置标记，此处移除标记并且不再处理
            if ("0".equals(this.getPageCache().get("change_sys_lang"))) {
                this.getPageCache().remove("change_sys_lang");
                return;
            }
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // 原语言为空时不处理
            if (StringUtils.isBlank(oldValue)) {
                return;
            }
            // Swap: the current editor text is stored under the old language, then the editor gets
            // the new language's cached text, or null if none was cached.
            String content = getTextValue();
            // 缓存原语言下的内容
            saveChangeContentCache(oldValue, content);
            // 取出新语言的缓存文本作为富文本编辑器的文本
            setTextValue(newValue);
            // A language switch is not treated as a data edit, so the dirty flag is cleared.
            this.getModel().setDataChanged(false);
            return;
        }
        // <2>如果是修改属性
        putCacheSet(PROPERTY_CACHE, e.getProperty().getDisplayName().getLocaleValue());
        if (TOALL.equals(propName)) {
            controlMsgRange();
        }
    }

    /**
     * 从缓存中取出指定语言的文本设置到富文本编辑器
     */
    private void setTextValue(String newValue) {
        // For language en_US the key is "en_UScontent_cache"; a language that was never cached
        // yields null, which is passed on to the editor.
        String bigObject = this.getPageCache().getBigObject(newValue + CONTENT_CACHE);
        setTextValueByDB(bigObject);
    }

    /**
     * 设置富文本编辑器的文本
     */
    private void setTextValueByDB(String value) {
        RichTextEditor richTextEditor = getControl(CONTENT_EDITOR);
        richTextEditor.setText(value);
    }

    /**
     * Records the language in the set but stores the text only when it is non-blank, so a blank
     * stored row leaves no cache entry; the only caller passes the same localeid as both
     * langNumber and oldValue.
     */
    private void saveMutLangContentCache(String langNumber, String oldValue, String contentFromPage) {
        putCacheSet(INTE_SYSLANG_CACHE, oldValue);
        //如果绑定到富文本内容不为空
        if (StringUtils.isNotBlank(contentFromPage)) {
            //缓存内容用key区分
            this.getPageCache().putBigObject(langNumber + CONTENT_CACHE, contentFromPage);
        }
    }

    /**
     * Unlike saveMutLangContentCache, this stores blank text too, so clearing the editor
     * overwrites text cached earlier for that language.
     */
    private void saveChangeContentCache(String key, String contentFromPage) {
        putCacheSet(INTE_SYSLANG_CACHE, key);
        this.getPageCache().putBigObject(key + CONTENT_CACHE, contentFromPage);
    }

    /**
     * The page cache holds strings, so the set is read from JSON, extended and written back on
     * each call; a duplicate value leaves the set unchanged.
     */
    private void putCacheSet(String key, String value) {
        String propertyCache = this.getPageCache().get(key);
        Set<String> property;
        if (propertyCache != null) {
            property = SerializationUtils.fromJsonString(propertyCache, Set.class);
        } else {
            property = new HashSet<>();
        }
        property.add(value);
        this.getPageCache().put(key, SerializationUtils.toJsonString(property));
    }

    private Set<String> getCacheSet(String key) {
        String propertyCache = this.getPageCache().get(key);
        if (propertyCache != null) {
            return SerializationUtils.fromJsonString(propertyCache, Set.class);
        }
        // Absent key gives an empty set, so callers can loop without a null check.
        return Collections.emptySet();
    }

    private void controlMsgRange() {
        Object toall = this.getModel().getValue(TOALL);
        // The value is read through its string form; null or anything but "true" enables the three
        // pickers.
        if (toall != null && Boolean.parseBoolean(toall.toString())) {
            this.getView().setEnable(Boolean.FALSE, ADMINORG, USERTYPE, USER);
        } else {
            this.getView().setEnable(Boolean.TRUE, ADMINORG, USERTYPE, USER);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // 如果操作失败，则不执行后续操作
        if (opResult != null && opResult.isSuccess() == false) {
            return;
        }

        if ("send".equals(opKey)) {
            boolean isSend = this.sendMsg();
            if (isSend) {
                // After a successful send the form is locked the same way afterBindData hides the
                // buttons for a sent notice.
                this.getView().setVisible(false, BTN_SAVE, BTN_SEND);
                this.getView().setEnable(false, new String[]{"number", "showtype", "validtime", TOALL, ADMINORG,
                        USERTYPE, USER, TITLE, CONTENT_EDITOR});
            }
        }
        // Rows are built from every language in the cache set, skipping blank text; with set
        // {zh_CN, en_US} where en_US was cleared, only a zh_CN row is built, and the delete below
        // removes the old en_US row.
        if (args.getSource() instanceof Save) {
            // Read after the save, so a newly created notice already has its id here.
            Long id = (Long) getModel().getValue("id");
            Set<String> cacheSet = getCacheSet(INTE_SYSLANG_CACHE);
            List<DynamicObject> datas = new ArrayList<>(cacheSet.size());
            cacheSet.forEach(e -> {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("msg_notice_content_lang");
                object.set("notice_id", id);
                object.set("localeid", e);
                String bigObject = this.getPageCache().getBigObject(e + CONTENT_CACHE);
                if (StringUtils.isNotBlank(bigObject)) {
                    object.set(CONTENT, bigObject);
                    datas.add(object);
                }
            });
            // Deleting every row for this notice first means the saved rows fully replace the
            // earlier language texts rather than adding to them.
            DeleteServiceHelper.delete("msg_notice_content_lang",
                    new QFilter[]{new QFilter("notice_id", "=", id)});
            // 先删除再保存，覆盖原有的多语言内容
            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            // Clearing the changed-field record lets send and preview run again.
            this.getPageCache().remove(PROPERTY_CACHE);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (PREVIEW.equals(key) || BTN_SEND.equals(key)) {
            // 先将富文本框值存储到缓存
            copyRichtextedit2Content();
        }
        if (BTN_SAVE.equals(key)) {
            // 先将富文本框值存储到缓存
            copyRichtextedit2Content();
            // <1> 将其它语言的文本替换当前系统语言值
            setTextValueToContentBeforeSave();
            if (!validate()) {
                // Cancelling here stops the save operation, so afterDoOperation never sees it.
                evt.setCancel(true);
            }
        }
    }

    private void setTextValueToContentBeforeSave() {
        // 第一步以系统语言作为保存的信息
        String text = getTextValue();
        // When the editor is blank, the first language in the cache set with non-blank text is
        // used; the set's iteration order is not fixed, so which language wins is not predictable.
        if (StringUtils.isBlank(text)) {
            // 提取另外语言
            Set<String> cacheSet = getCacheSet(INTE_SYSLANG_CACHE);
            for (String key : cacheSet) {
                String bigObject = this.getPageCache().getBigObject(key + CONTENT_CACHE);
                if (StringUtils.isNotBlank(bigObject)) {
                    // 切换富文本的值为当前
                    this.getPageCache().put("change_sys_lang", "0");
                    setTextValue(key);
                    // 切换语言值
                    changeSysLang(key);
                    text = bigObject;
                    // 提取值就直接中断不做下一个的赋值
                    break;
                }
            }
        }
        // 文本为空时置为空串
        if (StringUtils.isBlank(text)) {
            text = "";
        }
        // 第二步 获取文本内容
        String textFromHtml = StringUtils.isBlank(text) ? "" : DelTagsUtil.getTextFromHtml(text);
        // 如果大于0，说明有文本内容。如果小于，说明没有
        // 因为直接图片的话，HTMl格式其实是包含标签的
        text = textFromHtml.length() > 0 || text.contains("<img") ? text : textFromHtml;
        // Both fields get the same value; the content field holds the text of just one language,
        // while the per-language rows are written after the save.
        this.getModel().setValue(CONTENT, text);
        // 内容同时存储到“内容标签”字段
        this.getModel().setValue("content_tag", text);
    }

    private void changeSysLang(String key) {
        // This setValue fires propertyChanged for the language combo.
        this.getModel().setValue(INTE_SYSLANG, key);
    }

    /**
     * Checks in order and stops at the first failure, showing its tip: title present, per-language
     * title and size, valid time non-zero, recipients, then the editor HTML.
     */
    private boolean validate() {
        // 校验消息标题
        OrmLocaleValue title = (OrmLocaleValue) this.getModel().getValue(TITLE);
        if (title == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“消息标题”不能为空。",
                    "MsgNoticeEditPlugin_4", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
            return false;
        }
        // 校验各语言下的标题和内容
        String titleErrMsg = checkTitleAndContent(title);
        if (StringUtils.isNotBlank(titleErrMsg)) {
            this.getView().showTipNotification(titleErrMsg);
            return false;
        }
        Object validTime = this.getModel().getValue("validtime");
        // The value is parsed from its string form; null or 0 minutes is rejected.
        if (validTime == null || Integer.parseInt(validTime.toString()) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“有效时间（分钟）”。",
                    "MsgNoticeEditPlugin_5", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
            return false;
        }

        Boolean toall = (Boolean) this.getModel().getValue(TOALL);
        // The recipient check runs only when not sending to everyone; one non-empty picker among
        // the three is enough.
        if (!toall) {
            // 校验发送范围
            DynamicObjectCollection adminorg = (DynamicObjectCollection) this.getModel().getValue(ADMINORG);
            DynamicObjectCollection usertype = (DynamicObjectCollection) this.getModel().getValue(USERTYPE);
            DynamicObjectCollection user = (DynamicObjectCollection) this.getModel().getValue(USER);
            if (CollectionUtils.isEmpty(adminorg) && CollectionUtils.isEmpty(usertype)
                    && CollectionUtils.isEmpty(user)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一项发布范围。",
                        "MsgNoticeEditPlugin_2", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        // 过滤攻击脚本
        String text = getTextValue();
        // The editor's text and every language's cached text, which are all saved, are checked.
        boolean valid = text == null || DelTagsUtil.validHtmlContent(text);
        for (String lang : getCacheSet(INTE_SYSLANG_CACHE)) {
            String bigObject = this.getPageCache().getBigObject(lang + CONTENT_CACHE);
            valid = valid && (bigObject == null || DelTagsUtil.validHtmlContent(bigObject));
        }
        if (!valid) {
            this.getView().showTipNotification(ResManager.loadKDString("非法攻击。",
                    "MsgNoticeEditPlugin_11", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns the tip for the first enabled language that fails, or null when all pass; a language
     * with cached text but no title in that language fails, as does text over the MessageUtils
     * size limit.
     */
    private String checkTitleAndContent(OrmLocaleValue title) {
        // 1 获取所有语言
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        for (EnabledLang enabledLang : enabledLangs) {
            String bigObject = this.getPageCache().getBigObject(enabledLang.getNumber() + CONTENT_CACHE);
            // 如果有值，但是标题没值，则提示
            if (StringUtils.isNotBlank(bigObject) && StringUtils.isBlank(title.get(enabledLang.getNumber()))) {
                return String.format(ResManager.loadKDString("请填写%1s的“消息标题”。",
                        "MsgNoticeEditPlugin_12", BAS_MESSAGE_FORMPLUGIN, new Object[0]), enabledLang.getName());
            }
            if (MessageUtils.isMessageContentBeyondLimit(bigObject)) {
                return String.format(ResManager.loadKDString("%1s语言下的“消息内容”大小超过1M限制。",
                        "MsgNoticeEditPlugin_13", BAS_MESSAGE_FORMPLUGIN, new Object[0]), enabledLang.getName());
            }
        }
        return null;
    }

    private void copyRichtextedit2Content() {
        // Files the editor text under the language now selected in the combo.
        String value = (String) this.getModel().getValue(INTE_SYSLANG);
        saveChangeContentCache(value, getTextValue());
    }

    private String getTextValue() {
        RichTextEditor richTextEditor = getControl(CONTENT_EDITOR);
        return richTextEditor.getText();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (PREVIEW.equals(key)) {
            // 预览
            this.previewMsg();
        }
    }

    /**
     * Sends the notice as loaded from the database, not from the form, which is why
     * checkValueChange first requires it to be saved and unchanged.
     */
    private boolean sendMsg() {
        if (this.checkValueChange()) {
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "msg_notice");
            try {
                long msgId = MessageUtils.sendMessage(data);
                // 修改数据库中的消息状态为已发送
                data.set("messageid", msgId);
                // The status, message id and time are saved together, so a reopened form sees SENT
                // and hides send and save.
                data.set("sendstatus", SendStatus.SENT.getCode());
                data.set("sendtime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{data});
                this.getView().showSuccessNotification(ResManager.loadKDString("发送成功。", "MsgNoticeEditPlugin_7",
                        BAS_MESSAGE_FORMPLUGIN, new Object[0]));
                return true;
            } catch (Exception e) {
                // On failure the exception text is shown and false keeps the form editable.
                logger.info("MsgNoticeEditPlugin--sendMsg", e);
                this.getView().showTipNotification(e.getMessage());
                return false;
            }
        }
        return false;
    }

    private boolean checkValueChange() {
        Long id = (Long) this.getModel().getValue("id");
        // Id 0 means the record has never been saved.
        if (id == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "MsgNoticeEditPlugin_3",
                    BAS_MESSAGE_FORMPLUGIN, new Object[0]));
            return false;
        }
        String property = this.getPageCache().get(PROPERTY_CACHE);
        // Any recorded field change blocks the action until the next successful save clears it.
        if (property != null) {
            this.getView().showTipNotification(ResManager.loadKDString("存在更改的内容，请先保存数据。",
                    "MsgNoticeEditPlugin_6", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
            return false;
        }
        return true;
    }

    private void previewMsg() {
        if (this.checkValueChange()) {
            Long id = (Long) this.getModel().getValue("id");
            // Preview uses the stored language rows, not the editor, so unsaved editor text is
            // never previewed.
            Map<Object, DynamicObject> noticeContent = MessageUtils.getNoticeContent(id);
            String lang = (String) this.getModel().getValue(INTE_SYSLANG);
            // Picks the stored row whose localeid equals the combo's language.
            Optional<DynamicObject> dynamicObject = noticeContent.entrySet().stream().map(v -> v.getValue()).filter(v -> v.getString("localeid") != null && v.getString("localeid").equals(lang)).findFirst();
            if (!dynamicObject.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的消息语言下没有消息内容。",
                        "MsgNoticeEditPlugin_9", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
                return;
            }
            DynamicObject dyObject = dynamicObject.get();
            String content = dyObject.getString(CONTENT);
            if (StringUtils.isBlank(content)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的消息语言下没有消息内容。",
                        "MsgNoticeEditPlugin_9", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
                return;
            }

            String showType = (String) this.getModel().getValue("showtype");
            // Showtype "3" is rejected, as the tip says, because that display form cannot be
            // previewed.
            if ("3".equals(showType)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持预览‘列表提示’展现形式。",
                        "MsgNoticeEditPlugin_8", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
                return;
            }

            // The title is taken in the same language as the content.
            String title = ((OrmLocaleValue) this.getModel().getValue(TITLE)).get(lang);
            Map<String, Object> data = new HashMap<>(16);
            List<NotificationBody> msgList = new ArrayList<>(10);

            NotificationBody notificationBody = new NotificationBody();
            notificationBody.setAppId("bos");
            notificationBody.setTitle(title);
            // Current milliseconds serve as a unique id for this preview notification.
            notificationBody.setNotificationId(String.valueOf(System.currentTimeMillis()));
            notificationBody.setIconType(IconType.Info.toString());
            notificationBody.setClickClassName("kd.bos.message.op.MsgNoticeClick");

            NotificationBody.ButtonInfo button = new NotificationBody.ButtonInfo();
            notificationBody.addButtonInfo(button);

            // For showtype "2" the body gets tag-stripped text and an ignore button; otherwise it
            // keeps the HTML, adds an image and the center level, and uses a styled confirm
            // button.
            if ("2".equals(showType)) {
                notificationBody.setContent(DelTagsUtil.getTextFromHtml(content));
                button.setKey("ignore");
                button.setText(ResManager.loadKDString("忽略", "MsgNoticeEditPlugin_10", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
            } else {
                notificationBody.setContent(content);
                notificationBody.setImageurl("/images/pc/other/pt_ty_368_96.png");
                notificationBody.setLevel(NotificationLevel.center.getLevel());
                button.setKey("btnok");
                button.setText(ResManager.loadKDString("我知道了", "MsgNoticeEditPlugin_14", BAS_MESSAGE_FORMPLUGIN, new Object[0]));
                button.setStyle("2");
            }

            NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
            notificationFormInfo.setNotification(notificationBody);
            // The form info is cached under the current user id and notification id before the
            // client is told to show it.
            NotificationClientCache.putNotificationFormInfo(RequestContext.get().getCurrUserId() + "",
                    notificationBody.getNotificationId(), notificationFormInfo);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            msgList.add(notificationBody);
            data.put("notification", msgList);
            // The client action receives a list holding just this one notification.
            proxy.addAction("showNotification", data);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        FormShowParameter fsp = evt.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            String formId = lsp.getBillFormId();
            // The user list shows only enabled users the admin manages; when the admin manages all
            // users, the filter list stays empty, so the enable filter is not applied either.
            if ("bos_user".equals(formId)) {
                List<QFilter> rangeFilterList = new ArrayList<>(1);
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                // The user id comes here as a string and is parsed, unlike the long used in
                // hideSendMsgRange.
                long userId = Long.parseLong(RequestContext.get().getUserId());
                // 获取当前管理员管辖的用户
                UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
                // 不能管辖全部用户时，按管辖的用户过滤
                if (!userScopeResult.isAllUser()) {
                    List<Long> userIds = userScopeResult.getUserIDs();
                    rangeFilterList.add(enableFilter.and(new QFilter("id", "in", userIds)));
                }
                lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
            } else if ("bos_usertype".equals(formId)) {
                List<QFilter> filterList = new ArrayList<>(1);
                // The user type list shows only visible user types.
                QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
                filterList.add(visibleFilter);
                lsp.setListFilterParameter(new ListFilterParameter(filterList, null));
            }

            // These custom parameters are set for every list picker, including the admin org
            // picker.
            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            lsp.setCustomParam("externalUserType", "all");
        }
    }

}
