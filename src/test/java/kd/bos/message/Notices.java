package kd.bos.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data: notices stored the way a saved edit form leaves them.
 */
public class Notices {

    /** Stores a notice titled in zh_CN and en_US with the given fields and returns it with its id. */
    public static DynamicObject store(Object... fields) {
        DynamicObject notice = new DynamicObject("msg_notice");
        OrmLocaleValue title = new OrmLocaleValue();
        title.put("zh_CN", "通知");
        title.put("en_US", "Notice");
        notice.set("title", title);
        notice.set("toall", false);
        for (int i = 0; i < fields.length; i += 2) {
            notice.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{notice});
        return notice;
    }

    public static void contentRow(Object noticeId, String lang, String content) {
        DynamicObject row = new DynamicObject("msg_notice_content_lang");
        row.set("notice_id", noticeId);
        row.set("localeid", lang);
        row.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static Map<String, Object> params(Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }
}
