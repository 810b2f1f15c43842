import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;

import org.junit.jupiter.api.Test;

class LanguageTest extends FxTest {
    static Properties language(String code) throws Exception {
        Properties texts = new Properties();
        // Read through a UTF-8 Reader, because Properties.load on a raw stream assumes ISO-8859-1
        // and would garble texts such as Russian.
        texts.load(new InputStreamReader(
                LanguageTest.class.getResourceAsStream("i18n/lang_" + code + ".properties"), StandardCharsets.UTF_8));
        return texts;
    }

    @Test
    void languageMenuRelabelsTheWindowAndMessages() throws Exception {
        BpmController c = start();
        Properties german = language("de");
        // The item is found by id in the flattened menu tree and fired as a click would.
        fx(() -> CollectMenuItems.getAll((MenuBar) node(c, "menuBar")).stream()
                .filter(item -> "deLng".equals(item.getId())).findFirst().get().fire());
        assertEquals(german.getProperty("mergeBtn"), ((Labeled) node(c, "mergeBtn")).getText());
        assertEquals(german.getProperty("closeMenu"), CollectMenuItems.getAll((MenuBar) node(c, "menuBar")).stream()
                .filter(item -> "closeMenu".equals(item.getId())).findFirst().get().getText());
        // The empty default would fail the comparison if the German key were missing.
        assertEquals(german.getProperty("txt.mergeComplete"), EssexLanguageBroker.getText("txt.mergeComplete", ""));
        assertEquals("de", EssexApp.settings.get("appLanguage"));
    }

    @Test
    void aboutShowsVersionLinksAndCopyrightAndOkClosesEachDialog() throws Exception {
        BpmController c = start();
        // English is set first, since all tests share one settings file and another may have left
        // German selected.
        fx(() -> c.setLanguage("en"));
        List<String> texts = fx(() -> {
            c.showAboutDialog();
            return c.dialogs.getCenterVbox().getChildren().stream().map(n -> ((Labeled) n).getText()).toList();
        });
        assertEquals(List.of("Version " + EssexApp.appVersion, "Website: http://toolsite.example",
                "Email: support@toolsite.example", "© Sample Vendor Corp.. All rights reserved."), texts);

        // The demo dialog's OK opens the purchase page; a later dialog's OK only closes.
        List<Node> after = fx(() -> {
            c.showMergeCompletedNoLicense();
            c.dialogs.showErrorDialog("later");
            c.dialogs.getButtonOk().getOnMouseClicked().handle(null);
            return c.dialogs.getCenterVbox().getChildren();
        });
        // An empty center box shows that the single OK click left no dialog open.
        assertTrue(after.isEmpty());
    }

    @Test
    void everyLanguageFileHasTheKeysOfTheEnglishOne() throws Exception {
        Properties english = language("en");
        // Key sets must match exactly; the language code is the failure message.
        for (String code : List.of("de", "it", "fr", "es", "pt", "nl", "da", "ru")) {
            assertEquals(english.keySet(), language(code).keySet(), code);
        }
    }
}
