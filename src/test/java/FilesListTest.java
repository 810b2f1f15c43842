/*
 * Drives the file list through adding, sorting, removing and clearing on the JavaFX thread,
 * checking the shown names, the count label and which controls are enabled or visible, and that a
 * fresh start reloads the list without files that no longer exist.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class FilesListTest extends FxTest {
    static List<String> names(BpmController controller) {
        List<String> names = new ArrayList<>();
        controller.filesList.getItems().forEach(val -> names.add(val.toString()));
        return names;
    }

    @Test
    void addSortRemoveClearAndKeepTheList() throws Exception {
        BpmController c = start();
        File gone = new File(dir, "c.PDF");
        // notes.txt is expected to be skipped, while the upper-case extension of c.PDF is still
        // accepted, giving three entries.
        List<File> files = List.of(new File(dir, "b.pdf"), new File(dir, "notes.txt"), new File(dir, "A.pdf"), gone);
        for (File file : files) {
            file.createNewFile();
        }
        fx(() -> files.forEach(c.filesList::addFileToList));
        assertEquals(List.of("b.pdf", "A.pdf", "c.PDF"), names(c));
        assertEquals("Number of Files: 3", ((Label) node(c, "filesNumberLbl")).getText());
        assertFalse(node(c, "mergeBtn").isDisabled() || node(c, "splitViewBtn").isDisabled());
        assertFalse(node(c, "dragVbox").isVisible());

        // The first sort orders names descending, ignoring case (c, b, A), and shows the ▲ mark; a
        // second sort switches to ascending.
        fx(c::onSortEvt);
        assertEquals(List.of("c.PDF", "b.pdf", "A.pdf"), names(c));
        assertEquals("▲", c.sortStatusLbl.getText());
        fx(c::onSortEvt);
        assertEquals(List.of("A.pdf", "b.pdf", "c.PDF"), names(c));

        fx(() -> {
            c.filesList.getSelectionModel().select(1);
            c.filesList.removeSelected();
        });
        assertEquals(List.of("A.pdf", "c.PDF"), names(c));

        // A new start reads the saved list: b.pdf was removed and c.PDF, now deleted, is dropped,
        // leaving A.pdf.
        gone.delete();
        assertEquals(List.of("A.pdf"), names(start()));

        // clearTable gets a null event; the empty list brings back the drop area, disables merging
        // and hides the compress option.
        fx(() -> c.clearTable(null));
        assertTrue(c.filesList.getItems().isEmpty());
        assertTrue(node(c, "dragVbox").isVisible() && node(c, "mergeBtn").isDisabled());
        assertFalse(node(c, "compressCheckbox").isVisible());
    }
}
