/*
 * Tests the MessageUtils and DelTagsUtil helpers: text from HTML, rejection of scripted HTML, the
 * content size limit, which users sendMessage reaches, and the per-language content of a notice.
 * Before every test, fresh host data is set up and the super admin logs in. `receivers` stores a
 * notice from the given fields and sends it. It then checks that the receiver list cached under
 * the message id matches the keys of the message center's read states, and returns the cached
 * JSON.
 */
package kd.bos.message.util;

import static kd.bos.message.example.MsgNoticeExample.ORG_1;
import static kd.bos.message.example.MsgNoticeExample.SUPER_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.TYPE_HIDDEN;
import static kd.bos.message.example.MsgNoticeExample.USER_A;
import static kd.bos.message.example.MsgNoticeExample.USER_DISABLED;
import static kd.bos.message.example.MsgNoticeExample.refs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.message.Notices;
import kd.bos.message.example.MsgNoticeExample;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.message.api.IMessageCenterService;

class MessageUtilsTest {

    @BeforeEach
    void setUp() {
        MsgNoticeExample.setUpHostData();
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
    }

    @Test
    void textFromHtmlDropsTagsAndSpaces() {
        // Tags are dropped, &nbsp; becomes a space and the outer spaces are trimmed; an image
        // alone leaves no text.
        assertEquals("a b", DelTagsUtil.getTextFromHtml(" <p>a&nbsp;<b>b</b></p> "));
        assertEquals("", DelTagsUtil.getTextFromHtml("<img src=\"x.png\">"));
    }

    @Test
    void htmlWithScriptsOrEventsIsRefused() {
        // Upper-case tags, a mixed-case javascript: URL and an event attribute with spaces around
        // "=" must all be refused, while "on" and "=" inside plain text or a class value are
        // accepted.
        assertFalse(DelTagsUtil.validHtmlContent("<p>x</p><SCRIPT>alert(1)</SCRIPT>"));
        assertFalse(DelTagsUtil.validHtmlContent("<a href=\"JavaScript:alert(1)\">x</a>"));
        assertFalse(DelTagsUtil.validHtmlContent("<img src=\"x\" OnError = \"alert(1)\">"));
        assertTrue(DelTagsUtil.validHtmlContent("<p class=\"a\">content=on, one=1</p>"));
    }

    @Test
    void contentOverOneMegabyteInUtf8IsBeyondLimit() {
        // The limit is 1024 * 1024 = 1048576 UTF-8 bytes. 'a' takes one byte, so exactly 1048576
        // letters pass and one more fails. '中' takes three bytes, so 350000 characters are 1050000
        // bytes, over the limit.
        assertFalse(MessageUtils.isMessageContentBeyondLimit(null));
        assertFalse(MessageUtils.isMessageContentBeyondLimit(StringUtils.repeat('a', 1024 * 1024)));
        assertTrue(MessageUtils.isMessageContentBeyondLimit(StringUtils.repeat('a', 1024 * 1024 + 1)));
        assertTrue(MessageUtils.isMessageContentBeyondLimit(StringUtils.repeat('中', 350000)));
    }

    private static String receivers(Object... fields) {
        long msgId = MessageUtils.sendMessage(Notices.store(fields));
        // For example, a cached ["1","3"] loses its quotes and becomes [1,3], and a key set
        // printed as "[1, 3]" loses its spaces, so both must name the same ids in the same order.
        assertEquals(MsgCacheUtil.getString(String.valueOf(msgId)).replace("\"", ""),
                ServiceFactory.getService(IMessageCenterService.class).getMessageReadState(msgId).keySet().toString()
                        .replace(" ", ""));
        return MsgCacheUtil.getString(String.valueOf(msgId));
    }

    @Test
    void sendMessageReachesTheEnabledUsersOfItsRange() {
        assertEquals("[\"1\",\"2\",\"3\",\"4\"]", receivers("toall", true));
        assertEquals("[\"1\",\"3\"]", receivers("adminorg", refs("bos_adminorg", ORG_1)));
        assertEquals("[\"4\"]", receivers("usertype", refs("bos_usertype", TYPE_HIDDEN)));
        // The disabled user is named as a receiver but must be left out; only USER_A's id remains.
        assertEquals("[\"3\"]", receivers("user", refs("bos_user", USER_DISABLED, USER_A)));
    }

    @Test
    void noticeContentIsItsLanguageRowsElseItsContentField() {
        Object withRows = Notices.store().getPkValue();
        Notices.contentRow(withRows, "zh_CN", "中文");
        Notices.contentRow(withRows, "en_US", "English");
        // With language rows, the content map is keyed by language number and gives each row's
        // text.
        assertEquals("English", MessageUtils.wrapNoticeContent((Long) withRows).get("en_US"));
        Object withoutRows = Notices.store("content", "<p>x</p>").getPkValue();
        // Without rows, the content field is expected under zh_CN alone, while getNoticeContent
        // gives nothing.
        assertEquals("{zh_CN=<p>x</p>}", MessageUtils.wrapNoticeContent((Long) withoutRows).toString());
        assertTrue(MessageUtils.getNoticeContent((Long) withoutRows).isEmpty());
    }
}
