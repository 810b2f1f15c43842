/*
 * Builds merged PDFs with PDFBox from a list of paths and the options in the controller's
 * controls, on a thread that can be cancelled by interrupting it. startMerge picks the source
 * pages, and each source is loaded through open, which caches the document, records unreadable
 * files in broken and posts progress to the FX thread. save then stamps page numbers or the sample
 * mark and writes the result through a temporary .part file. Imported pages still refer to their
 * source documents, so the cached documents are closed only in startMerge's finally, after each
 * save has finished.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexListCellVal;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Merges the files of the list, or the pages left in the split view, into one PDF; with inserted
 * files it makes one output per file. The options are read from the controller's controls.
 */
public class EssexPDFMerger {
    /**
     * Distance in PDF units between a page number and the left, right or bottom edge of the crop
     * box.
     */
    private static final float MARGIN = 20;
    /**
     * Paths that failed to load, in the order they failed; the merge skips these files and goes
     * on.
     */
    public List<String> broken = new ArrayList<String>();
    private final BpmController controller;
    /**
     * Cache keyed by path and kept in load order; the value is null for an unreadable file, so
     * that file is neither retried nor counted twice for progress.
     */
    private final Map<String, PDDocument> opened = new LinkedHashMap<String, PDDocument>();
    /**
     * Number of files taking part in the current merge, used as the denominator of the progress
     * bar.
     */
    private int total;

    public EssexPDFMerger(BpmController controller) {
        this.controller = controller;
    }

    public List<String> getBroken() {
        return broken;
    }

    /**
     * The standard 14 fonts that can print digits.
     */
    public static List<String> getAvailableFontNames() {
        List<String> names = new ArrayList<String>();
        for (Standard14Fonts.FontName font : Standard14Fonts.FontName.values()) {
            if (font != Standard14Fonts.FontName.SYMBOL && font != Standard14Fonts.FontName.ZAPF_DINGBATS) {
                names.add(font.getName());
            }
        }
        return names;
    }

    /**
     * A name-based UUID from the path's UTF-8 bytes, so the same path always gives the same id;
     * the split view cells use it to find the thumbnails written for a file.
     */
    public static String getDocumentId(String path) {
        return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Unactivated (demo), only the first two files take part and every page is marked "sample".
     * With cover, result is a folder and the files selected in the list are inserted before or
     * after page N of each other file. An interrupted thread stops the merge before anything is
     * written.
     */
    public void startMerge(String result, List<String> files, boolean demo, boolean compress,
                           boolean renumber, boolean cover) throws IOException {
        // In demo mode a list of five files keeps only its first two, and total then counts only
        // those two.
        List<String> taken = demo && files.size() > 2 ? files.subList(0, 2) : files;
        total = taken.size();
        try {
            if (cover) {
                // Text that is not a number throws NumberFormatException before any file is
                // opened.
                int pageN = Integer.parseInt(controller.coverPageInput.getText().trim());
                if (pageN < 1) {
                    throw new IllegalArgumentException("The page to insert at must be 1 or more: " + pageN);
                }
                boolean before = "before".equals(controller.coverTypeChoiceBox.getValue().getKey());
                List<String> inserts = new ArrayList<String>();
                // Only selected files that also take part are inserted, so a selected third file
                // is dropped in demo mode.
                for (EssexListCellVal val : controller.filesList.getSelectionModel().getSelectedItems()) {
                    if (taken.contains(val.getFullName())) {
                        inserts.add(val.getFullName());
                    }
                }
                for (String path : taken) {
                    // An inserted file gets no output of its own, and an unreadable host file
                    // gives null and is skipped.
                    PDDocument doc = inserts.contains(path) ? null : open(path);
                    if (doc == null) {
                        continue;
                    }
                    PDDocument out = new PDDocument();
                    // Number of host pages placed before the inserts. With page 2, before gives 1
                    // (page one, then the inserts, then page two onward) and after gives 2. A
                    // value past the end is capped, so for a one-page file the inserts go last.
                    int at = Math.min(before ? pageN - 1 : pageN, doc.getNumberOfPages());
                    for (int i = 0; i < at; i++) {
                        out.importPage(doc.getPage(i));
                    }
                    for (String insert : inserts) {
                        addAllPages(out, open(insert));
                    }
                    for (int i = at; i < doc.getNumberOfPages(); i++) {
                        out.importPage(doc.getPage(i));
                    }
                    // Each output is named after its host file: a.pdf becomes a_merged.pdf, or
                    // a_merged_merged.pdf if that path is itself one of the input files, so no
                    // source is overwritten.
                    String name = FilenameUtils.removeExtension(new File(path).getName()) + "_merged";
                    File target = new File(result, name + ".pdf");
                    while (files.contains(target.getAbsolutePath())) {
                        name = name + "_merged";
                        target = new File(result, name + ".pdf");
                    }
                    save(out, target, demo, compress, renumber);
                }
            } else {
                PDDocument out = new PDDocument();
                // In split view the output follows the tree order, with one page per node; a node
                // whose path is not among the taken files is skipped, which also leaves out files
                // trimmed in demo mode.
                if (controller.isSplitViewMode) {
                    for (Object item : controller.getAllTreeItems(controller.treeView.getRoot())) {
                        EssexTreeCellVal val = (EssexTreeCellVal) item;
                        PDDocument doc = taken.contains(val.getFullName()) ? open(val.getFullName()) : null;
                        if (doc != null) {
                            out.importPage(doc.getPage(val.getPage()));
                        }
                    }
                } else {
                    for (String path : taken) {
                        addAllPages(out, open(path));
                    }
                }
                save(out, new File(result), demo, compress, renumber);
            }
        } finally {
            // The sources are closed here, after saving, because imported pages keep reading from
            // their source documents.
            for (PDDocument doc : opened.values()) {
                if (doc != null) {
                    doc.close();
                }
            }
        }
    }

    /**
     * A null document, from an unreadable file, adds no pages.
     */
    private void addAllPages(PDDocument out, PDDocument doc) throws IOException {
        if (doc != null) {
            for (PDPage page : doc.getPages()) {
                out.importPage(page);
            }
        }
    }

    /**
     * Each file is read once; one that can't be read is added to broken and gives null.
     */
    private PDDocument open(String path) throws IOException {
        stopIfInterrupted();
        if (!opened.containsKey(path)) {
            PDDocument doc = null;
            try {
                doc = Loader.loadPDF(new File(path));
            } catch (ClosedByInterruptException e) {
                throw e;
            } catch (IOException e) {
                EssexApp.logger.error("Can't read " + path + ": " + EssexApp.getStackTrace(e));
                broken.add(path);
            }
            // The entry is stored even when it is null, so a failed file is reported only once.
            opened.put(path, doc);
            // Progress counts distinct files opened, broken ones included: with three files, the
            // second new path gives 2 of 3, about 0.67.
            final int count = opened.size();
            final String label = EssexLanguageBroker.getText(
                    "txt.mergingLbl", "Merging files: {0} of {1}", new Object[]{count, total}
            );
            // Controls may only be changed on the FX application thread, so the update is posted
            // there with the values fixed at this point.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    controller.progressBar.setProgress((double) count / total);
                    controller.progressBarLabel.setText(label);
                }
            });
        }
        return opened.get(path);
    }

    /**
     * The Cancel button cancels the merge task, which interrupts its thread.
     */
    private static void stopIfInterrupted() throws ClosedByInterruptException {
        if (Thread.currentThread().isInterrupted()) {
            throw new ClosedByInterruptException();
        }
    }

    private void save(PDDocument out, File target, boolean demo, boolean compress, boolean renumber)
            throws IOException {
        try {
            // Pages are numbered from 1 across the whole output, in output order.
            int number = 0;
            for (PDPage page : out.getPages()) {
                number++;
                if (renumber || demo) {
                    try (PDPageContentStream stream = new PDPageContentStream(
                            out, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        if (renumber) {
                            writePageNumber(stream, page.getCropBox(), number);
                        }
                        if (demo) {
                            writeSampleMark(stream, page.getCropBox());
                        }
                    }
                }
            }
            // Last check for a cancel before anything touches the disk.
            stopIfInterrupted();
            // Saved beside the target first, so a cancel during the save leaves nothing behind.
            File part = new File(target.getPath() + ".part");
            out.save(part, compress ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
            // The interrupt flag is checked again because the save can finish even though a cancel
            // came in meanwhile.
            if (Thread.currentThread().isInterrupted()) {
                part.delete();
            }
            stopIfInterrupted();
            // An existing file of that name is replaced only after a complete save.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // The output is closed whether or not the save succeeded.
            out.close();
        }
    }

    private void writePageNumber(PDPageContentStream stream, PDRectangle box, int number) throws IOException {
        // The chosen name is matched against the standard 14 names, and with no match the font
        // stays Helvetica.
        String fontName = String.valueOf(controller.fontNameChoiceBox.getValue());
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        for (Standard14Fonts.FontName name : Standard14Fonts.FontName.values()) {
            if (name.getName().equals(fontName)) {
                font = new PDType1Font(name);
            }
        }
        // A size such as 12px becomes 12.
        float size = Float.parseFloat(String.valueOf(controller.fontSizeChoiceBox.getValue()).replace("px", ""));
        Color color = controller.fontColorPicker.getValue();
        String alignment = controller.fontAlignmentChoiceBox.getValue().getKey();
        String text = String.valueOf(number);
        // Glyph widths are in thousandths of the font size. In Helvetica each digit is 556 units,
        // so "12" at size 12 is 1112 / 1000 * 12, about 13.3 units wide.
        float width = font.getStringWidth(text) / 1000 * size;
        // The number is centred by default, and any alignment key other than left or right keeps
        // it centred.
        float x = box.getLowerLeftX() + (box.getWidth() - width) / 2;
        if (alignment.equals("left")) {
            x = box.getLowerLeftX() + MARGIN;
        } else if (alignment.equals("right")) {
            x = box.getUpperRightX() - MARGIN - width;
        }
        stream.beginText();
        stream.setFont(font, size);
        // JavaFX gives colour channels from 0 to 1, the same range PDFBox takes for RGB floats.
        stream.setNonStrokingColor((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue());
        stream.newLineAtOffset(x, box.getLowerLeftY() + MARGIN);
        stream.showText(text);
        stream.endText();
    }

    private void writeSampleMark(PDPageContentStream stream, PDRectangle box) throws IOException {
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        float size = 72;
        float width = font.getStringWidth("sample") / 1000 * size;
        stream.beginText();
        stream.setFont(font, size);
        stream.setNonStrokingColor(0.8f, 0.2f, 0.2f);
        // Centred across the page, with the baseline at half the height, so the mark sits just
        // above the middle.
        stream.newLineAtOffset(box.getLowerLeftX() + (box.getWidth() - width) / 2, box.getLowerLeftY() + box.getHeight() / 2);
        stream.showText("sample");
        stream.endText();
    }
}
