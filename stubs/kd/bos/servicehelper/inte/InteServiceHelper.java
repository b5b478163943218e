// Stand-in for the host platform: the enabled languages, read from the inte_enabledlang records.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject lang : BusinessDataServiceHelper.loadFromCache("inte_enabledlang", new QFilter[0]).values()) {
            langs.add(new EnabledLang(lang.getString("number"), lang.getString("name"),
                    Boolean.parseBoolean(lang.getString("isdefault"))));
        }
        return langs;
    }
}
