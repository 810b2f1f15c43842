/*
 * Shows split view nodes as text and previews pages on hover. Entering a page node rebuilds the
 * thumbnail path from its file's document id and its page index, then hands the image to the
 * controller; leaving any cell clears the preview.
 */
import java.io.File;

import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

/**
 * Shows a split view node by its name; hovering a page shows its thumbnail.
 */
public class EssexTreeCell extends TreeCell<EssexTreeCellVal> {
    public EssexTreeCell(final BpmController controller) {
        setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                EssexTreeCellVal val = getItem();
                if (val != null && !val.isFolder) {
                    File thumbnail = EssexPDFThumbnails.getThumbnail(
                            EssexPDFMerger.getDocumentId(val.getFullName()), val.getPage()
                    );
                    // A page whose thumbnail has not been written shows no preview.
                    if (thumbnail.isFile()) {
                        controller.setImageView(new Image(thumbnail.toURI().toString()), event);
                    }
                }
            }
        });
        setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                controller.clearImageView();
            }
        });
    }

    @Override
    protected void updateItem(EssexTreeCellVal item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused as the tree scrolls, so an empty cell must drop the text of its last
        // item.
        setText(empty || item == null ? null : item.toString());
    }
}
