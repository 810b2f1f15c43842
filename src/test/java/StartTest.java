/*
 * Checks the first and later starts and version comparison: the first start stores
 * firstLaunchDone, offers a language choice of nine entries and adds a WebView to the window,
 * while a second start shows no dialog and no WebView; compareVersions compares versions part by
 * part as numbers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexApp;

import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

class StartTest extends FxTest {
    @Test
    void firstStartChoosesLanguageAndLoadsInstallPageOnce() throws Exception {
        BpmController first = start();
        assertEquals(Boolean.TRUE, EssexApp.settings.getBoolean("firstLaunchDone"));
        ChoiceBox<?> languages = fx(() ->
                (ChoiceBox<?>) ((HBox) first.dialogs.getCenterVbox().getChildren().get(0)).getChildren().get(1));
        // Nine entries, matching the nine language files checked in LanguageTest.
        assertEquals(9, languages.getItems().size());
        assertTrue(first.filesList.getScene().getRoot().getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof WebView));

        BpmController second = start();
        assertTrue(second.dialogs.getCenterVbox().getChildren().isEmpty());
        assertTrue(second.filesList.getScene().getRoot().getChildrenUnmodifiable().stream().noneMatch(n -> n instanceof WebView));
    }

    @Test
    void compareVersionsComparesNumberByNumber() {
        // 1.10 beats 1.9 because 10 > 9 as numbers; a missing part counts as 0, so 1.0 is below
        // 1.0.1 and 2 equals 2.0.
        assertTrue(EssexApp.compareVersions("1.10", "1.9") > 0);
        assertTrue(EssexApp.compareVersions("1.0", "1.0.1") < 0);
        assertEquals(0, EssexApp.compareVersions("2.0", "2"));
    }
}
