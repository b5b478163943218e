/*
 * Drives the notice edit form the way a user does: it opens the form new, saved or as a copy, sets
 * fields, types into the rich-text editor and clicks toolbar items. It then checks messages,
 * visibility, editor text and stored rows. Before each test the host data is saved again and the
 * super admin signs in with zh_CN; some tests switch user or language partway through. Several
 * tests depend on the form's message list growing by one per refused click, which is why
 * lastMessage reads only the newest entry.
 */
package kd.bos.message.plugin;

import static kd.bos.message.example.MsgNoticeExample.SUB_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.SUPER_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.USER_A;
import static kd.bos.message.example.MsgNoticeExample.USER_DISABLED;
import static kd.bos.message.example.MsgNoticeExample.refs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.message.Notices;
import kd.bos.message.example.MsgNoticeExample;
import kd.bos.message.util.MessageUtils;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationClientCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

class MsgNoticeEditPluginTest {

    @BeforeEach
    void setUp() {
        MsgNoticeExample.setUpHostData();
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
    }

    /**
     * A null pk with null status opens a new notice. A pk alone opens that saved notice, and a pk
     * with ADDNEW opens a copy of it.
     */
    static FormView open(Object pk, BillOperationStatus status) throws Exception {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("msg_notice");
        parameter.setPkId(pk);
        parameter.setBillStatus(status);
        return FormView.show(parameter);
    }

    /**
     * Passing null for en leaves the English title empty, as the save-check test needs.
     */
    static OrmLocaleValue title(String zh, String en) {
        OrmLocaleValue title = new OrmLocaleValue();
        title.put("zh_CN", zh);
        title.put("en_US", en);
        return title;
    }

    private static void type(FormView view, String text) {
        view.<RichTextEditor>getControl("contenteditor").setText(text);
    }

    private static String editor(FormView view) {
        return view.<RichTextEditor>getControl("contenteditor").getText();
    }

    /**
     * Sorted so the order is fixed, for example [en_US=<p>English</p>, zh_CN=<p>中文</p>].
     */
    private static String rows(Object noticeId) {
        return MessageUtils.getNoticeContent((Long) noticeId).values().stream()
                .map(r -> r.getString("localeid") + "=" + r.getString("content")).sorted().collect(Collectors.toList()).toString();
    }

    /**
     * Throws if the form has shown no message yet.
     */
    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** A new notice with a title, a valid time, one receiver and zh_CN text. */
    private static FormView ready() throws Exception {
        // The notice is not saved here; the tests that preview or send save it themselves.
        FormView view = open(null, null);
        view.getModel().setValue("title", title("通知", "Notice"));
        view.getModel().setValue("validtime", 30);
        view.getModel().setValue("user", refs("bos_user", USER_A));
        type(view, "<p>中文</p>");
        return view;
    }

    @Test
    void newNoticeListsLanguagesAndOpensUnchanged() throws Exception {
        // The session language en_US becomes the combo's starting value even though zh_CN is the
        // default enabled language.
        RequestContext.login(SUPER_ADMIN, Lang.en_US);
        FormView view = open(null, null);
        assertEquals("[zh_CN, en_US]", view.<ComboEdit>getControl("inte_syslang").getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()).toString());
        assertEquals("en_US", view.getModel().getValue("inte_syslang"));
        assertNull(editor(view));
        assertTrue(view.isEnabled("adminorg") && view.isEnabled("usertype") && view.isEnabled("user"));
        assertTrue(view.isVisible("toall"));
        // Opening a new notice must not mark the model changed, or preview and send would demand a
        // save.
        assertFalse(view.getModel().isDataChanged());
        RequestContext.login(SUB_ADMIN, Lang.zh_CN);
        // For the branch admin, both toall and usertype are hidden.
        FormView sub = open(null, null);
        assertFalse(sub.isVisible("toall") || sub.isVisible("usertype"));
    }

    @Test
    void savedNoticeShowsTheSessionLanguageAndASentOneCannotBeSent() throws Exception {
        // sendstatus 1 marks the notice as sent, which hides save and send below.
        Object id = Notices.store("content", "<p>c</p>", "sendstatus", 1).getPkValue();
        Notices.contentRow(id, "zh_CN", "<p>中文</p>");
        Notices.contentRow(id, "en_US", "<p>English</p>");
        RequestContext.login(SUPER_ADMIN, Lang.en_US);
        // With the session in en_US, the editor shows the en_US row rather than the content field.
        FormView view = open(id, null);
        assertEquals("<p>English</p>", editor(view));
        assertFalse(view.isVisible("bar_save") || view.isVisible("bar_send"));
        view.getModel().setValue("inte_syslang", "zh_CN");
        assertEquals("<p>中文</p>", editor(view));
        // A notice with no language rows shows its content field, as wrapNoticeContent does, and
        // with no sendstatus set it can still be sent.
        FormView noRows = open(Notices.store("content", "<p>c</p>").getPkValue(), null);
        assertEquals("<p>c</p>", editor(noRows));
        assertTrue(noRows.isVisible("bar_send"));
    }

    @Test
    void copyIsNewUnsentAndKeepsEveryLanguage() throws Exception {
        // The copy must reset id to 0, sendstatus to 0 and messageid to null, yet its save must
        // still write both content rows of the source.
        Object id = Notices.store("content", "<p>中文</p>", "validtime", 30, "user", refs("bos_user", USER_A),
                "sendstatus", 1, "messageid", 9L).getPkValue();
        Notices.contentRow(id, "zh_CN", "<p>中文</p>");
        Notices.contentRow(id, "en_US", "<p>English</p>");
        FormView copy = open(id, BillOperationStatus.ADDNEW);
        assertEquals(0L, copy.getModel().getValue("id"));
        assertEquals(0, copy.getModel().getValue("sendstatus"));
        assertNull(copy.getModel().getValue("messageid"));
        copy.clickItem("bar_save");
        Object copyId = copy.getModel().getValue("id");
        assertFalse(id.equals(copyId));
        assertEquals("[en_US=<p>English</p>, zh_CN=<p>中文</p>]", rows(copyId));
    }

    @Test
    void languageSwitchSwapsTheEditorAndSaveWritesOneRowALanguage() throws Exception {
        FormView view = ready();
        // en_US has no text yet, so the editor is empty. Switching back restores the zh_CN text,
        // so the form keeps one text per language until the save.
        view.getModel().setValue("inte_syslang", "en_US");
        assertNull(editor(view));
        type(view, "<p>English</p>");
        view.getModel().setValue("inte_syslang", "zh_CN");
        assertEquals("<p>中文</p>", editor(view));
        view.getModel().setValue("inte_syslang", "en_US");
        assertEquals("<p>English</p>", editor(view));
        // toall disables all three range fields, and clearing it enables them again.
        view.getModel().setValue("toall", true);
        assertFalse(view.isEnabled("adminorg") || view.isEnabled("usertype") || view.isEnabled("user"));
        view.getModel().setValue("toall", false);
        assertTrue(view.isEnabled("adminorg") && view.isEnabled("usertype") && view.isEnabled("user"));
        view.clickItem("bar_save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), "msg_notice");
        assertEquals("[en_US=<p>English</p>, zh_CN=<p>中文</p>]", rows(saved.getPkValue()));
        // The save ran with en_US selected, and content_tag holds that language's text.
        assertEquals("<p>English</p>", saved.getString("content_tag"));
        // creator is the signed-in user.
        assertEquals(SUPER_ADMIN, saved.getLong("creator"));
        view.clickItem("preview");
        assertTrue(view.getActions().containsKey("showNotification"));
    }

    @Test
    void saveChecksRunInOrderAndStopTheSave() throws Exception {
        FormView view = open(null, null);
        DataModel model = view.getModel();
        type(view, "<p>中文</p>");
        view.clickItem("bar_save");
        assertEquals("“消息标题”不能为空。", lastMessage(view));
        model.setValue("title", title("通知", null));
        model.setValue("inte_syslang", "en_US");
        type(view, "<p>English</p>");
        view.clickItem("bar_save");
        assertEquals("请填写English的“消息标题”。", lastMessage(view));
        model.setValue("title", title("通知", "Notice"));
        // 1024 * 1024 + 1 single-byte letters are one byte over the 1 MiB limit.
        type(view, StringUtils.repeat('a', 1024 * 1024 + 1));
        view.clickItem("bar_save");
        assertEquals("English语言下的“消息内容”大小超过1M限制。", lastMessage(view));
        type(view, "<p>English</p>");
        view.clickItem("bar_save");
        assertEquals("请填写“有效时间（分钟）”。", lastMessage(view));
        model.setValue("validtime", 0);
        view.clickItem("bar_save");
        // A validtime of 0 gives the same message as an empty one. The count of 5 shows that each
        // refused save so far added exactly one message.
        assertEquals(5, view.getMessages().size());
        assertEquals("请填写“有效时间（分钟）”。", lastMessage(view));
        model.setValue("validtime", 30);
        view.clickItem("bar_save");
        assertEquals("请选择至少一项发布范围。", lastMessage(view));
        model.setValue("user", refs("bos_user", USER_A));
        // The onerror= attribute matches the inline-handler pattern of validHtmlContent.
        type(view, "<img src=\"x\" onerror=\"alert(1)\">");
        view.clickItem("bar_save");
        assertEquals("非法攻击。", lastMessage(view));
        // With the zh_CN text clean, the save is still refused because the en_US text kept the
        // onerror attribute, so every language is checked, not just the one shown.
        model.setValue("inte_syslang", "zh_CN");
        type(view, "<p>中文</p>");
        view.clickItem("bar_save");
        assertEquals("非法攻击。", lastMessage(view));
        // id stays 0: none of the refused saves stored the notice.
        assertEquals(0L, model.getValue("id"));
    }

    @Test
    void blankEditorSavesAnotherLanguagesText() throws Exception {
        FormView view = ready();
        view.getModel().setValue("inte_syslang", "en_US");
        type(view, "<p>English</p>");
        view.getModel().setValue("inte_syslang", "zh_CN");
        type(view, "");
        view.clickItem("bar_save");
        assertEquals("<p>English</p>", view.getModel().getValue("content"));
        assertEquals("en_US", view.getModel().getValue("inte_syslang"));
        assertEquals("[en_US=<p>English</p>]", rows(view.getModel().getValue("id")));
    }

    @SuppressWarnings("unchecked")
    private static NotificationBody preview(FormView view, String showType) {
        view.getModel().setValue("showtype", showType);
        view.clickItem("bar_save");
        view.clickItem("preview");
        return ((List<NotificationBody>) ((Map<String, Object>) view.getActions().remove("showNotification"))
                .get("notification")).get(0);
    }

    @Test
    void previewNeedsASavedUnchangedNoticeWithTextInTheComboLanguage() throws Exception {
        FormView view = ready();
        view.clickItem("preview");
        assertEquals("请先保存数据。", lastMessage(view));
        view.clickItem("bar_save");
        view.getModel().setValue("number", "N1");
        view.clickItem("preview");
        view.clickItem("bar_send");
        assertEquals("[请先保存数据。, 存在更改的内容，请先保存数据。, 存在更改的内容，请先保存数据。]", view.getMessages().toString());
        view.clickItem("bar_save");
        view.getModel().setValue("inte_syslang", "en_US");
        view.clickItem("preview");
        assertEquals("选择的消息语言下没有消息内容。", lastMessage(view));
        view.getModel().setValue("inte_syslang", "zh_CN");
        view.getModel().setValue("showtype", "3");
        view.clickItem("bar_save");
        view.clickItem("preview");
        assertEquals("不支持预览‘列表提示’展现形式。", lastMessage(view));
        // None of the refused previews recorded an action.
        assertTrue(view.getActions().isEmpty());
    }

    @Test
    void previewShowsTextOrHtmlByShowTypeAndAClickDismissesIt() throws Exception {
        FormView view = ready();
        // With showtype "2", the content arrives as plain text with its tags stripped and carries
        // an ignore button. With "1" it keeps its HTML and adds an image, level 1 and a different
        // button.
        String tip = SerializationUtils.toJsonString(preview(view, "2"));
        assertTrue(tip.contains("\"content\":\"中文\"") && tip.contains("\"key\":\"ignore\",\"text\":\"忽略\""));
        NotificationBody body = preview(view, "1");
        String json = SerializationUtils.toJsonString(body);
        assertTrue(json.contains("\"content\":\"<p>中文</p>\"") && json.contains("pt_ty_368_96.png")
                && json.contains("\"level\":1") && json.contains("\"text\":\"我知道了\",\"style\":\"2\""));
        String user = String.valueOf(SUPER_ADMIN);
        // The preview caches the notification for the current user, and a button click removes it
        // again.
        assertNotNull(NotificationClientCache.getNotificationFormInfo(user, body.getNotificationId()));
        NotificationServiceHelper.click(user, body.getNotificationId(), "btnok");
        assertNull(NotificationClientCache.getNotificationFormInfo(user, body.getNotificationId()));
    }

    @Test
    void sendStoresTheMessageAndLocksTheForm() throws Exception {
        FormView view = ready();
        view.clickItem("bar_save");
        view.clickItem("bar_send");
        DynamicObject sent = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), "msg_notice");
        // After sending, the notice is saved with status 1, a positive message id and a send time,
        // and the form is locked.
        assertEquals(1, sent.getInt("sendstatus"));
        assertTrue(sent.getLong("messageid") > 0 && sent.get("sendtime") != null);
        assertEquals("发送成功。", lastMessage(view));
        assertFalse(view.isVisible("bar_save") || view.isVisible("bar_send") || view.isEnabled("contenteditor"));
    }

    @Test
    void failedSendShowsWhyAndLeavesTheFormEditable() throws Exception {
        FormView view = ready();
        // Dora is the only receiver and is disabled. sendMessage loads only enabled users, so the
        // receiver list is empty; the test expects that error, an editable form and sendstatus
        // still 0.
        view.getModel().setValue("user", refs("bos_user", USER_DISABLED));
        view.clickItem("bar_save");
        view.clickItem("bar_send");
        assertEquals("The message has no receivers.", lastMessage(view));
        assertTrue(view.isVisible("bar_send") && view.isEnabled("contenteditor"));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), "msg_notice").getInt("sendstatus"));
    }

    private static String pick(FormView view, String picker) {
        List<DynamicObject> listed = new ArrayList<>();
        // openF7 fills listed with the picker's rows and returns the parameter the picker was
        // opened with, whose custom params are also checked.
        ListShowParameter parameter = view.<MulBasedataEdit>getControl(picker).openF7(listed);
        assertEquals(Boolean.TRUE, parameter.getCustomParam("isOrgBaseAdmin"));
        assertEquals("all", parameter.getCustomParam("externalUserType"));
        return listed.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).toString();
    }

    @Test
    void pickersListWhatTheAdminMayChoose() throws Exception {
        // The super admin can pick all five users, disabled Dora included. The branch admin sees
        // only users 2 and 4 in org 12, only user type 21 because 22 is not visible, and both
        // orgs.
        assertEquals("[1, 2, 3, 4, 5]", pick(open(null, null), "user"));
        RequestContext.login(SUB_ADMIN, Lang.zh_CN);
        FormView view = open(null, null);
        assertEquals("[2, 4]", pick(view, "user"));
        assertEquals("[21]", pick(view, "usertype"));
        assertEquals("[11, 12]", pick(view, "adminorg"));
    }
}
