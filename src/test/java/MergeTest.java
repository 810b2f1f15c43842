/*
 * Exercises merging end to end while the program is not activated, so every result carries the
 * demo limits. merge fills the file list on the JavaFX thread as a user would and then runs the
 * merger on the test thread, and pages turns each output page into a short string so results
 * compare as lists. The tests cover the two-file limit and sample marks with compression,
 * inserting one file before or after a given page, page numbering in a chosen font and place, a
 * broken input, an interrupted merge and locked files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.essex.core.EssexApp;
import com.essex.core.EssexLicense;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MergeTest extends FxTest {
    /**
     * One program window shared by every test here, so each merge first clears the list.
     */
    static BpmController c;

    @BeforeAll
    static void startProgram() throws Exception {
        c = start();
    }

    /**
     * Sets the list as a user would, then merges as mergeFiles does, unactivated.
     */
    static EssexPDFMerger merge(File result, boolean compress, boolean renumber, boolean cover, File... files)
            throws Exception {
        fx(() -> {
            c.filesList.cleanUp();
            for (File file : files) {
                c.filesList.addFileToList(file);
            }
            // Selects the last file; with the cover option that file is the one inserted into the
            // other.
            c.filesList.getSelectionModel().select(files.length - 1);
        });
        EssexPDFMerger merger = new EssexPDFMerger(c);
        // The third argument is true when not activated, which turns on the demo limits.
        merger.startMerge(result.getPath(), c.filesListToStringList(), !EssexLicense.getInstance().isActivated(),
                compress, renumber, cover);
        return merger;
    }

    static List<String> pages(File file) throws IOException {
        List<String> pages = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Pages are numbered from 1; text is trimmed and whitespace runs collapsed, so a page
            // reads e.g. "a1 sample".
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(stripper.getText(doc).trim().replaceAll("\\s+", " "));
            }
        }
        return pages;
    }

    @Test
    void unactivatedMergeTakesTheFirstTwoFilesMarkedSample() throws Exception {
        File out = new File(dir, "merged.pdf");
        // Three inputs, but only a.pdf and b.pdf are merged: a's two pages and b's one.
        merge(out, true, false, false, pdf("a.pdf", "a1", "a2"), pdf("b.pdf", "b1"), pdf("c.pdf", "c1"));
        assertEquals(List.of("a1 sample", "a2 sample", "b1 sample"), pages(out));
        // Object streams in the raw bytes show compression took effect; ISO-8859-1 maps every byte
        // to one char, so the search never fails on decoding.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("/ObjStm"));
    }

    @Test
    void insertsTheSelectedFileBeforeOrAfterPageN() throws Exception {
        File main = pdf("main.pdf", "m1", "m2", "m3");
        File insert = pdf("insert.pdf", "i1");
        File out = new File(dir, "main_merged.pdf");
        // Each case gives before or after, the page number and the expected order; page 9 is past
        // the 3 pages, yet the file still lands after the last one.
        String[][] cases = {{"before", "2", "m1 i1 m2 m3"}, {"after", "2", "m1 m2 i1 m3"}, {"after", "9", "m1 m2 m3 i1"}};
        for (String[] each : cases) {
            fx(() -> {
                // Choice index 0 means before, 1 means after.
                c.coverTypeChoiceBox.getSelectionModel().select(each[0].equals("before") ? 0 : 1);
                c.coverPageInput.setText(each[1]);
            });
            // A folder is passed as the result; the output is expected as main_merged.pdf inside
            // it.
            merge(dir, false, false, true, main, insert);
            // The demo marks are removed so only page order is compared.
            assertEquals(each[2], String.join(" ", pages(out)).replace(" sample", ""), each[0] + " " + each[1]);
        }
        // The source file itself stays unchanged.
        assertEquals(List.of("m1", "m2", "m3"), pages(main));

        fx(() -> c.coverPageInput.setText("0"));
        // Page 0 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> merge(dir, false, false, true, main, insert));
    }

    @Test
    void numbersEveryPageInTheChosenFontAndAlignment() throws Exception {
        File out = new File(dir, "numbered.pdf");
        File file = pdf("two.pdf", "p", "q");
        for (int alignment = 0; alignment < 3; alignment++) {
            int chosen = alignment;
            fx(() -> {
                c.fontAlignmentChoiceBox.getSelectionModel().select(chosen);
                c.fontNameChoiceBox.getSelectionModel().select("Courier");
                c.fontSizeChoiceBox.getSelectionModel().select("12px");
                c.fontColorPicker.setValue(Color.RED);
            });
            merge(out, false, true, false, file);
            List<TextPosition> numbers = new ArrayList<>();
            try (PDDocument doc = Loader.loadPDF(out)) {
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String text, List<TextPosition> positions) {
                        // Keeps only digit glyphs, so the page texts p and q are skipped and the
                        // numbers 1 and 2 come first.
                        positions.stream().filter(p -> p.getUnicode().matches("\\d")).forEach(numbers::add);
                    }
                };
                stripper.getText(doc);
            }
            assertEquals("12", numbers.get(0).getUnicode() + numbers.get(1).getUnicode());
            TextPosition first = numbers.get(0);
            assertTrue(first.getFont().getName().contains("Courier"));
            assertEquals(12, first.getFontSizeInPt(), 0.1);
            float middle = first.getX() + first.getWidth() / 2;
            // Expected glyph centres on the default 612-point-wide Letter page: 306 for centred,
            // right edge at 592 (20 points in) for right, left edge at 20 for left.
            float[] expected = {306, 592 - first.getWidth() / 2, 20 + first.getWidth() / 2};
            // Two points of tolerance; the message names the alignment by its choice key.
            assertEquals(expected[alignment], middle, 2, c.fontAlignmentChoiceBox.getValue().getKey());
        }
    }

    @Test
    void brokenFileIsReportedAndLeftOut() throws Exception {
        File broken = new File(dir, "broken.pdf");
        Files.writeString(broken.toPath(), "not a PDF");
        File out = new File(dir, "partial.pdf");
        EssexPDFMerger merger = merge(out, false, false, false, broken, pdf("good.pdf", "g1"));
        // The broken file is listed by absolute path and skipped, so only g1 appears.
        assertEquals(List.of(broken.getAbsolutePath()), merger.getBroken());
        assertEquals(List.of("g1 sample"), pages(out));
    }

    @Test
    void cancelledMergeWritesNothingAndLockedOutputIsRefused() throws Exception {
        File out = new File(dir, "cancelled.pdf");
        merge(out, false, false, false, pdf("x.pdf", "x1"));
        out.delete();
        // With the interrupt flag set, the merger's channel write fails with
        // ClosedByInterruptException, and no partial output may remain.
        Thread.currentThread().interrupt();
        assertThrows(ClosedByInterruptException.class, () -> new EssexPDFMerger(c).startMerge(
                out.getPath(), c.filesListToStringList(), !EssexLicense.getInstance().isActivated(), false, false, false));
        // Clears the flag so later tests are not interrupted.
        Thread.interrupted();
        assertFalse(out.exists());

        File locked = pdf("locked.pdf", "l1");
        // Holds an exclusive lock while isFileLocked is checked; closing the channel releases it,
        // and the file then reads as unlocked.
        try (FileChannel channel = FileChannel.open(locked.toPath(), StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            assertTrue(EssexApp.isFileLocked(locked));
        }
        assertFalse(EssexApp.isFileLocked(locked));
    }
}
