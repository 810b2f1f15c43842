/*
 * Tests the split view, which shows each file's pages as tree items that can be reordered or
 * removed before a merge. The first test opens the view on two good files and one unreadable one,
 * checks the page items, checks that a second split changes the tree only on the JavaFX thread and
 * that a thumbnail file exists, then removes a page and merges the rest. The second builds a tree
 * by hand and shows that the merge follows tree order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexLicense;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

class SplitTest extends FxTest {
    @Test
    void splitShowsPagesAndMergesThePagesLeft() throws Exception {
        BpmController c = start();
        File unreadable = new File(dir, "c.pdf");
        Files.writeString(unreadable.toPath(), "not a PDF");
        List<File> files = List.of(pdf("a.pdf", "a1", "a2"), pdf("b.pdf", "b1", "b2"), unreadable);
        fx(() -> {
            c.filesList.cleanUp();
            files.forEach(c.filesList::addFileToList);
        });
        fx(() -> node(c, "splitViewBtn").getOnMouseClicked().handle(null));
        // The split runs in the background, so the test polls until split mode is on and exactly
        // one tree view is shown.
        waitFor(() -> c.isSplitViewMode && node(c, "hboxPane").lookupAll(".tree-view").size() == 1);

        List<String> names = fx(() -> c.getAllTreeItems(c.treeView.getRoot()).stream().map(Object::toString).toList());
        // Items are named base name, underscore, zero-based page index; the unreadable c.pdf adds
        // none.
        assertEquals(List.of("a_0", "a_1", "b_0", "b_1"), names);

        // A second split rebuilds the shown tree on the JavaFX thread alone.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Records, for each change to the root's children, whether it happened on the JavaFX
        // thread.
        fx(() -> c.treeView.getRoot().getChildren().addListener(
                (ListChangeListener<Object>) change -> onFxThread.add(Platform.isFxApplicationThread())));
        Task<?> second = fx(() -> {
            node(c, "splitViewBtn").getOnMouseClicked().handle(null);
            // Taken in the same JavaFX job as the click, so this is the task that click started.
            return c.splitJobTask;
        });
        waitFor(() -> second.getState() == Worker.State.SUCCEEDED);
        assertEquals(names, fx(() -> c.getAllTreeItems(c.treeView.getRoot()).stream().map(Object::toString).toList()));
        // At least one change was seen and none came from another thread.
        assertTrue(onFxThread.size() > 0 && !onFxThread.contains(false));
        // A thumbnail file exists for b.pdf at index 1, looked up by the document id of its
        // absolute path.
        assertTrue(EssexPDFThumbnails.getThumbnail(EssexPDFMerger.getDocumentId(files.get(1).getAbsolutePath()), 1).isFile());

        fx(() -> {
            TreeItem<?> a = (TreeItem<?>) c.treeView.getRoot().getChildren().get(0);
            // Selects a_1, the second page of a.pdf, which the remove button then takes out.
            c.treeView.getSelectionModel().select(a.getChildren().get(1));
            Node removePage = node(c, "removePageBtn");
            removePage.getOnMouseClicked().handle(null);
        });
        File out = new File(dir, "split.pdf");
        new EssexPDFMerger(c).startMerge(out.getPath(), c.filesListToStringList(),
                !EssexLicense.getInstance().isActivated(), false, false, false);
        // a2 is gone, b.pdf's two pages remain, and the unreadable file adds nothing.
        assertEquals(List.of("a1 sample", "b1 sample", "b2 sample"), MergeTest.pages(out));
    }

    @Test
    void mergeFollowsTheTreeOrder() throws Exception {
        BpmController c = start();
        File a = pdf("x.pdf", "x1", "x2");
        File b = pdf("y.pdf", "y1");
        fx(() -> {
            c.filesList.cleanUp();
            c.filesList.addFileToList(a);
            c.filesList.addFileToList(b);
            TreeItem<EssexTreeCellVal> root = new TreeItem<>(new EssexTreeCellVal("PDF Files", true));
            // Page items take a label, the file's absolute path and a zero-based page index.
            root.getChildren().add(new TreeItem<>(new EssexTreeCellVal("y_0", b.getAbsolutePath(), 0, false)));
            root.getChildren().add(new TreeItem<>(new EssexTreeCellVal("x_1", a.getAbsolutePath(), 1, false)));
            root.getChildren().add(new TreeItem<>(new EssexTreeCellVal("x_0", a.getAbsolutePath(), 0, false)));
            c.treeView.setRoot(root);
            // Set directly, without the split button, so the merge reads this hand-made tree.
            c.isSplitViewMode = true;
        });
        File out = new File(dir, "order.pdf");
        new EssexPDFMerger(c).startMerge(out.getPath(), c.filesListToStringList(),
                !EssexLicense.getInstance().isActivated(), false, false, false);
        // Pages follow the tree: y1, then x2 (index 1) before x1 (index 0), ignoring the list
        // order x, y.
        assertEquals(List.of("y1 sample", "x2 sample", "x1 sample"), MergeTest.pages(out));
    }
}
