/*
 * Base for the UI tests: a static block points user.home at a new temporary directory and starts
 * the JavaFX toolkit once per JVM. fx runs a job on the JavaFX thread and blocks the test thread
 * until its result or exception arrives, and waitFor polls a condition through fx. start builds a
 * new program window and returns its controller, node finds a control in that window by id, and
 * pdf writes small test documents into the same directory.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Starts the program as BpmApp does, in a user home of its own, and runs code on the JavaFX
 * thread.
 */
abstract class FxTest {
    static File dir;

    static {
        try {
            dir = Files.createTempDirectory("essex-test").toFile();
            // Set in the static initializer, so it is in place before any test in the JVM runs.
            System.setProperty("user.home", dir.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Platform.startup may be called only once per JVM; the static block runs once for all
        // subclasses.
        Platform.startup(() -> { });
        // Otherwise closing the last window would end the toolkit, and later runLater jobs would
        // never run.
        Platform.setImplicitExit(false);
    }

    static <T> T fx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so assertion errors and exceptions from the job come back to
                // the waiting test, wrapped in ExecutionException by get.
                result.complete(job.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A job that takes longer than 30 seconds fails the test with TimeoutException.
        return result.get(30, TimeUnit.SECONDS);
    }

    static void fx(Runnable job) throws Exception {
        fx(() -> {
            job.run();
            return null;
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms for up to 20 seconds; each check runs on the JavaFX thread, so it
        // reads UI state between UI updates.
        long end = System.currentTimeMillis() + 20000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    static BpmController start() throws Exception {
        return fx(() -> {
            BpmApp app = new BpmApp();
            app.start(new Stage());
            return app.controller;
        });
    }

    static Node node(BpmController controller, String id) {
        // Searches the whole scene of the file list by CSS id; null when no node has that id.
        return controller.filesList.getScene().lookup("#" + id);
    }

    /**
     * A PDF with one page for each text, with a classic xref table.
     */
    static File pdf(String name, String... pages) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(doc, page)) {
                    stream.beginText();
                    stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    stream.newLineAtOffset(100, 400);
                    stream.showText(text);
                    stream.endText();
                }
            }
            // Saved without object streams, so any /ObjStm found later in merge output comes from
            // the merge itself.
            doc.save(file, CompressParameters.NO_COMPRESSION);
        }
        return file;
    }
}
