package common;

/**
 * An entry of the home menu: its label, icon drawable and the action XCHomeActivity runs.
 */
public class HomeMenuModel {
    private final String name;
    private final int icon;
    private final String action;

    public HomeMenuModel(String name, int icon, String action) {
        this.name = name;
        this.icon = icon;
        this.action = action;
    }

    public String getName() { return name; }
    public int getIcon() { return icon; }
    public String getAction() { return action; }
}
