import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

/**
 * Collects every menu and menu item of a menu bar, those inside submenus too.
 */
public class CollectMenuItems {
    public static ArrayList<MenuItem> getAll(MenuBar menuBar) {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        collect(menuBar.getMenus(), items);
        return items;
    }

    private static void collect(List<? extends MenuItem> from, ArrayList<MenuItem> items) {
        for (MenuItem item : from) {
            items.add(item);
            if (item instanceof Menu) {
                collect(((Menu) item).getItems(), items);
            }
        }
    }
}
