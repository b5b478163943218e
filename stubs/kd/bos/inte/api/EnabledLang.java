// Stand-in for the host platform: a language enabled in the system.
package kd.bos.inte.api;

public class EnabledLang {

    public boolean isDefault;
    private final String number;
    private final String name;

    public EnabledLang(String number, String name, boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
