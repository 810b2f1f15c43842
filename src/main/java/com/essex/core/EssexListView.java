/*
 * Holds the chosen files in an observable list that backs the view, filters additions by
 * extension, and stores the list in the settings as newline-separated absolute paths. Files enter
 * through addFileToList, whether a caller adds them, they are reloaded from the settings or they
 * are dropped onto the view. Every change of the list, sorting and clearing included, calls the
 * registered callback.
 */
package com.essex.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * The files list: takes files of the allowed extensions, added or dropped, and keeps them in the
 * settings.
 */
public class EssexListView extends ListView<EssexListCellVal> {
    private static final String listProp = "filesList";
    public ObservableList<EssexListCellVal> filesListData = FXCollections.observableArrayList();
    /**
     * Empty until set, so every file is refused before setAllowedExtensions is called.
     */
    private String[] allowedExtensions = new String[0];
    private EssexListEvent onFilesListChange;

    public EssexListView()
    {
        setItems(filesListData);
        filesListData.addListener(new ListChangeListener<EssexListCellVal>() {
            @Override
            public void onChanged(Change<? extends EssexListCellVal> change) {
                // Until setOnFilesListChange is called there is no callback, and changes go
                // unreported.
                if (onFilesListChange != null) {
                    onFilesListChange.handle();
                }
            }
        });
        setOnDragOver(this::onDragOver);
        setOnDragDropped(this::onDragDropped);
    }

    public void setAllowedExtensions(String[] extensions)
    {
        allowedExtensions = extensions;
    }

    public void setOnFilesListChange(EssexListEvent event)
    {
        onFilesListChange = event;
    }

    public void addFileToList(File file)
    {
        String extension = EssexApp.getExtension(file.getName());
        for (String allowed : allowedExtensions) {
            // The comparison ignores case, so PDF and pdf both match; a name without an extension
            // gives null, which matches nothing.
            if (allowed.equalsIgnoreCase(extension)) {
                filesListData.add(new EssexListCellVal(file));
                return;
            }
        }
        EssexApp.logger.info("File left out, its extension is not allowed: " + file.getPath());
    }

    public void removeSelected()
    {
        // The selection is copied first because removing items changes the live selected list.
        filesListData.removeAll(new ArrayList<>(getSelectionModel().getSelectedItems()));
    }

    public void cleanUp()
    {
        filesListData.clear();
    }

    public void sortFilesData(boolean ascending)
    {
        // Sorted by shown name, ignoring case: b.pdf, A.pdf becomes A.pdf, b.pdf in ascending
        // order, and descending reverses that order.
        Comparator<EssexListCellVal> byName = Comparator.comparing(EssexListCellVal::toString, String.CASE_INSENSITIVE_ORDER);
        FXCollections.sort(filesListData, ascending ? byName : byName.reversed());
    }

    public void saveListInSettings()
    {
        ArrayList<String> paths = new ArrayList<>();
        for (EssexListCellVal val : filesListData) {
            paths.add(val.getFullName());
        }
        // Paths are joined with newlines, and loadListFromSettings splits on the same character.
        EssexApp.settings.set(listProp, String.join("\n", paths));
    }

    /**
     * Files that no longer exist are left out.
     */
    public void loadListFromSettings()
    {
        String paths = EssexApp.settings.get(listProp);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        for (String path : paths.split("\n")) {
            File file = new File(path);
            if (file.isFile()) {
                // Each file goes through the extension filter again, so the allowed extensions
                // must be set before loading.
                addFileToList(file);
            }
        }
    }

    public void onDragOver(DragEvent event)
    {
        if (event.getDragboard().hasFiles()) {
            // Only drags that carry files are accepted, and only as a copy.
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    public void onDragDropped(DragEvent event)
    {
        Dragboard dragboard = event.getDragboard();
        if (dragboard.hasFiles()) {
            for (File file : dragboard.getFiles()) {
                addFileToList(file);
            }
        }
        // The drop is reported complete whenever files were carried, even if the filter refused
        // all of them.
        event.setDropCompleted(dragboard.hasFiles());
        event.consume();
    }
}
