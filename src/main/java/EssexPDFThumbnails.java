import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Page thumbnails for the split view, as PNG files in a folder under the system's temporary
 * folder, named by document id and zero-based page index.
 */
public class EssexPDFThumbnails {
    /**
     * The longest side of a thumbnail in pixels; the slider scales it for the preview.
     */
    private static final int SIZE = 300;

    public static File getThumbnail(String documentId, int page) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "thumbnails"), documentId + "_" + page + ".png");
    }

    /**
     * Renders every page; an interrupted thread stops between pages.
     */
    public static void prepareFileThumbnails(PDFFile file, String documentId) throws IOException {
        for (int i = 0; i < file.getNumPages() && !Thread.currentThread().isInterrupted(); i++) {
            PDFPage page = file.getPage(i + 1, true);
            Rectangle2D box = page.getBBox();
            double scale = SIZE / Math.max(box.getWidth(), box.getHeight());
            RenderedImage image = (RenderedImage) page.getImage(
                    (int) (box.getWidth() * scale), (int) (box.getHeight() * scale), box, null, true, true
            );
            File thumbnail = getThumbnail(documentId, i);
            thumbnail.getParentFile().mkdirs();
            ImageIO.write(image, "png", thumbnail);
        }
    }
}
