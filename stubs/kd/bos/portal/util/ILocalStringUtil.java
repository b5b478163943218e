// Stand-in for the host platform: picks a multi-language text's value for a language.
package kd.bos.portal.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.ILocaleString;

public class ILocalStringUtil {

    public static final List<String> DEFAULT_SORT = Arrays.asList("zh_CN", "en_US", "zh_TW");

    /** The text in the language, else the first one found in the sort order, else the default. */
    public static String getValueByLang(ILocaleString value, String lang, List<String> sort, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (StringUtils.isNotEmpty(value.get(lang))) {
            return value.get(lang);
        }
        return sort.stream().map(value::get).filter(StringUtils::isNotEmpty).findFirst().orElse(defaultValue);
    }
}
