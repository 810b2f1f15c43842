/*
 * Main-window controller for a PDF merging tool. onLoaded runs first: it wires the event handlers,
 * applies the saved language, restores the saved file list and sets the initial control state.
 * License validation, update checks, page splitting and merging each run as a JavaFX Task on a new
 * thread, and each sends its UI changes back to the FX thread. The fields isSplitViewMode,
 * soundOn, isSortAsc, mergeJobTask and splitJobTask are shared between the handlers and those
 * tasks. disableBasicControls and enableBasicControls bracket every long job so the user cannot
 * start a second one while it runs.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexDialogs;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;
import com.essex.core.EssexListCellVal;
import com.essex.core.EssexListEvent;
import com.essex.core.EssexListView;
import com.essex.core.EssexSettings;
import com.essex.core.EssexStatusBar;
import com.sun.pdfview.PDFFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class BpmController implements Initializable {
    @FXML private Button addFileBtn;
    @FXML public EssexListView filesList;
    @FXML private Button clearTableBtn;
    @FXML private Button mergeBtn;
    @FXML private Button cancelMergeBtn;
    @FXML private Button removeItemBtn;
    @FXML private Button splitViewBtn;
    @FXML private Button helpBtn;
    @FXML private AnchorPane rootPane;
    @FXML private MenuItem activateMenu;
    @FXML private MenuItem updatesMenu;
    @FXML private MenuItem closeMenu;
    @FXML private MenuItem helpPageMenu;
    @FXML private MenuItem purchaseMenu;
    @FXML private MenuItem aboutMenu;
    @FXML public ProgressBar progressBar;
    @FXML public Label progressBarLabel;
    @FXML public Label filesNumberLbl;
    @FXML public HBox sortBox;
    @FXML public Label sortStatusLbl;
    @FXML public ImageView soundToggleBtn;
    @FXML private CheckBox openCheckbox;
    @FXML public CheckBox renumberCheckbox;
    @FXML private CheckBox compressCheckbox;
    @FXML private Label dragLabel;
    @FXML private Label dragOR;
    @FXML private Button dragBtn;
    @FXML private VBox dragVbox;
    @FXML private Label clickanddragLabel;
    @FXML public ChoiceBox fontSizeChoiceBox;
    @FXML public ChoiceBox fontNameChoiceBox;
    @FXML public ChoiceBox<KeyValueItem<String, String>> fontAlignmentChoiceBox;
    @FXML public ColorPicker fontColorPicker;
    @FXML private AnchorPane fontEditPane;
    @FXML public ChoiceBox<KeyValueItem<String, String>> coverTypeChoiceBox;
    @FXML public TextField coverPageInput;
    @FXML public CheckBox insertCoverCheckbox;
    @FXML private HBox coverOptionsHbox;
    @FXML private MenuBar menuBar;
    @FXML private MenuItem enLng;
    @FXML private MenuItem deLng;
    @FXML private MenuItem itLng;
    @FXML private MenuItem frLng;
    @FXML private MenuItem esLng;
    @FXML private MenuItem ptLng;
    @FXML private MenuItem nlLng;
    @FXML private MenuItem daLng;
    @FXML private MenuItem ruLng;
    @FXML private HBox hboxPane;
    @FXML private Label thumbnailLabel;
    @FXML private Slider thumbnailSize;
    @FXML private Button removePageBtn;
    @FXML private ImageView imageView;

    /**
     * Keys in the EssexSettings store. Each one reads as null until it has been set once, and the
     * code treats that null as "never set".
     */
    private String checkUpdatesOnStartProp = "neverCheckUpdateOnStart";
    private String firstLaunchProp = "firstLaunchDone";
    private String languageProp = "appLanguage";
    /**
     * Shared with EssexApp rather than created here, so every controller method reads and writes
     * the same settings object that setLanguage writes through EssexApp.settings.
     */
    public Logger logger = EssexApp.logger;
    public EssexSettings settings = EssexApp.settings;
    public EssexLicense licenseEngine = EssexLicense.getInstance();
    /**
     * Both stay null until onLoaded assigns them. The background license check and
     * showLicenseEnter test statusBar for null before refreshing it.
     */
    public EssexDialogs dialogs;
    public EssexStatusBar statusBar;
    /**
     * Created in code, not by FXML. It only appears on screen once splitPages adds it to hboxPane,
     * and cleanupTreeView takes it out again.
     */
    public TreeView treeView = new TreeView();
    /**
     * Becomes true when a split finishes or fails and false again in clearTreeView. While it is
     * true, the cover-insert options stay off, because cover merging is driven by the file list,
     * not by the page tree.
     */
    public boolean isSplitViewMode = false;
    public boolean soundOn = true;
    public boolean isSortAsc = true;
    /**
     * Shown in fontSizeChoiceBox as "8px", "10px" and so on, in this order. Index 0, "8px", is the
     * default selection.
     */
    public Integer[] availableFontSizes = {8, 10, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 48};
    /**
     * Held in fields so the single cancel button can find whichever job is running. Each is null
     * until its first job starts and then keeps the most recent task.
     */
    Task mergeJobTask;
    Task splitJobTask;

    /**
     * Returns this, for use inside anonymous classes, where "this" would mean the inner handler
     * object instead of the controller.
     */
    public BpmController getBpmController() {
        return this;
    }

    /**
     * Setup is deferred to onLoaded because it needs the Scene for the key handler and the
     * language switch.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Order matters here. baseEvents and dialogs come first because installLanguageChoose fills
     * the dialog. The language is applied before the font-alignment and cover labels are built, so
     * those labels come out in the chosen language.
     */
    public void onLoaded(Scene scene, Stage stage)
    {
        baseEvents();
        dialogs = new EssexDialogs(rootPane);

        // Application First-Run
        boolean isFirstLaunch = settings.getBoolean(firstLaunchProp) == null;
        // The flag is stored only as true. Its absence, read as null, marks a first launch, and
        // after this block every later launch skips it.
        if (isFirstLaunch) {
            installSuccess(); // Show Congratulations Page
            // The language prompt appears only when no language has ever been saved. The prompt's
            // selection listener switches the UI language live while the user browses the choices.
            if (settings.get(languageProp) == null) {
                // To force select application language on first start
                // Doing this only if user doesn't have custom language ever set
                installLanguageChoose();
            }
            settings.set(firstLaunchProp, true);
        }

        // Set default or custom app language
        setLanguage(getCurrentLanguage());

        // Extending jna.library.path so native libraries can be found
        String currentDir = Paths.get("").toAbsolutePath().toString();
        // The search path lists the jar's folder, that folder's LIB_DIR subfolder, the current
        // working directory and its LIB_DIR subfolder, in that order, joined by the platform path
        // separator.
        String jarWorkingFolder = EssexApp.getJarWorkingFolder() + File.separator;
        String jnaLibPath = String.join(File.pathSeparator,
                jarWorkingFolder, jarWorkingFolder + File.separator + BpmConstants.LIB_DIR,
                currentDir, currentDir + File.separator + BpmConstants.LIB_DIR
        );
        System.setProperty("jna.library.path", jnaLibPath);
        logger.debug("Setting jna.library.path to: " + jnaLibPath);
        logger.debug("Architecture sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));

        // Applying other language depending events
        setLanguageEvents();

        // Async license validation
        isLicenseValid();

        // Initial visibility and state of user controls
        progressBar.setVisible(false);
        // This starting state matches an empty file list. onFilesListChange switches the same
        // controls whenever the list changes.
        clickanddragLabel.setVisible(false);
        removeItemBtn.setDisable(true);
        clearTableBtn.setDisable(true);
        mergeBtn.setDisable(true);
        dragLabel.setVisible(true);
        dragOR.setVisible(true);
        dragBtn.setVisible(true);
        dragVbox.setVisible(true);
        thumbnailSize.setVisible(false);
        thumbnailLabel.setVisible(false);
        removePageBtn.setVisible(false);
        splitViewBtn.setDisable(true);
        progressBarLabel.setVisible(false);
        cancelMergeBtn.setVisible(false);
        filesNumberLbl.setText("");
        sortBox.setVisible(false);
        sortStatusLbl.setCursor(Cursor.HAND);
        soundToggleBtn.setCursor(Cursor.HAND);

        // Some settings
        filesList.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE
        );
        // Multiple selection lets removeSelected and the remove-page handler act on several rows
        // at once.
        treeView.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE
        );

        // Ctrl+D opens the log file
        KeyCombination debug = new KeyCodeCombination(
                KeyCode.D, KeyCombination.CONTROL_DOWN
        );
        // Listens on the whole scene, so Ctrl+D opens the log file with the system's default
        // application no matter which control has focus.
        scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if(debug.match(keyEvent)) {
                    EssexApp.systemOpenFile(new File(EssexApp.logPath));
                }
            }
        });

        // Async updates check stuff
        Boolean neverCheckUpdate = settings.getBoolean(checkUpdatesOnStartProp);
        // A stored true suppresses the startup check. Null, meaning never set, or false both run
        // it. Passing true keeps the check silent unless a newer version is found.
        if (neverCheckUpdate == null || neverCheckUpdate.equals(false)) {
            updatesCheck(true);
        }

        // Initialize status bar
        statusBar = new EssexStatusBar(rootPane);

        // Some files-list settings
        filesList.setAllowedExtensions(new String[]{"pdf"});
        // Each change first refreshes buttons and labels from the new item count, then saves the
        // list, so the list on disk follows every add, remove, sort and clear.
        filesList.setOnFilesListChange(new EssexListEvent() {
            public void handle() {
                onFilesListChange();
                filesList.saveListInSettings();
            }
        });
        // The change handler is registered before the saved list is restored. The empty-list check
        // below then hides the merge options if nothing was restored.
        filesList.loadListFromSettings();

        // Available font names and sizes
        List<String> availableFonts = EssexPDFMerger.getAvailableFontNames();
        for(String name: availableFonts) {
            fontNameChoiceBox.getItems().add(name);
        }
        // The first font returned by EssexPDFMerger becomes the default selection.
        fontNameChoiceBox.getSelectionModel().select(0);
        for(Integer size : availableFontSizes) {
            fontSizeChoiceBox.getItems().add(size + "px");
        }
        fontSizeChoiceBox.getSelectionModel().select(0);
        fontColorPicker.setValue(Color.BLACK);

        // Font alignment options
        fontAlignmentChoiceBox.getItems().addAll(Arrays.asList(
                new KeyValueItem<>("center", i18n("txt.center", "center")),
                new KeyValueItem<>("right", i18n("txt.right", "right")),
                new KeyValueItem<>("left", i18n("txt.left", "left"))
        ));
        fontAlignmentChoiceBox.getSelectionModel().select(0);

        fontEditPane.setVisible(false);

        // Checked after the saved list has been loaded. When files were restored these options
        // stay visible, as onFilesListChange would show them.
        if (filesList.getItems().size() == 0) {
            compressCheckbox.setVisible(false);
            insertCoverCheckbox.setVisible(false);
            renumberCheckbox.setVisible(false);
        }
        // The font settings pane only matters when pages are renumbered, so it follows this
        // checkbox. onFilesListChange also hides the pane when the list becomes empty.
        renumberCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    fontEditPane.setVisible(true);
                } else {
                    fontEditPane.setVisible(false);
                }
            }
        });

        // Cover engine
        Tooltip tooltip = new Tooltip(
                i18n("txt.insertCoverTooltip", "Select your inserting file(s) in the main window above. Multiple merges will be created.")
        );
        insertCoverCheckbox.setTooltip(tooltip);
        coverOptionsHbox.setVisible(false);
        // Starts disabled. The file-list selection listener in baseEvents enables it once a file
        // is selected, outside split view.
        insertCoverCheckbox.setDisable(true);
        coverTypeChoiceBox.getItems().addAll(Arrays.asList(
                new KeyValueItem<>("before", i18n("txt.before", "before")),
                new KeyValueItem<>("after", i18n("txt.after", "after"))
        ));
        coverTypeChoiceBox.getSelectionModel().select(0);
        // Default cover page number. The field is plain text and is not validated here.
        coverPageInput.setText("1");
        insertCoverCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    coverOptionsHbox.setVisible(true);
                } else {
                    coverOptionsHbox.setVisible(false);
                }
            }
        });
    }

    /**
     * Loads a page into a WebView with a preferred size of 1×1 pixels, anchored at the top and 1
     * pixel from the right of the root pane. The view stays in the pane after loading.
     */
    public void installSuccess()
    {
        WebView browser = new WebView();
        WebEngine webEngine = browser.getEngine();
        webEngine.load("http://toolsite.example/install-success");
        browser.setPrefSize(1.0, 1.0);
        rootPane.getChildren().add(browser);
        rootPane.setTopAnchor(browser, 0.0);
        rootPane.setRightAnchor(browser, 1.0);
    }

    public void installLanguageChoose()
    {
        final ChoiceBox languagesBox = new ChoiceBox();
        // A local class whose toString supplies the display name the ChoiceBox shows, while val
        // holds the language code passed to setLanguage.
        final class LanguageBoxVal
        {
            private String name;
            private String val;

            public LanguageBoxVal(String name, String val) {
                this.name = name; this.val = val;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        languagesBox.getItems().addAll(
                new LanguageBoxVal("English", "en"),
                new LanguageBoxVal("Deutsch", "de"),
                new LanguageBoxVal("Italiano", "it"),
                new LanguageBoxVal("Français", "fr"),
                new LanguageBoxVal("Español", "es"),
                new LanguageBoxVal("Português", "pt"),
                new LanguageBoxVal("Nederlands", "nl"),
                new LanguageBoxVal("Dansk", "da"),
                new LanguageBoxVal("Русский", "ru")
        );
        // English is selected before the listener is added, so this first selection does not
        // trigger a language switch.
        languagesBox.getSelectionModel().selectFirst();
        // Every pick calls setLanguage. That method also saves the code, so browsing through the
        // choices already changes the stored language.
        languagesBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                LanguageBoxVal val = (LanguageBoxVal) newValue;
                setLanguage(val.val);
            }
        });

        Label label = new Label("Select a language from the list: ");
        // showInformationMessage prepares the dialog, and the chooser row is then appended to its
        // centre box.
        dialogs.showInformationMessage("Select language");
        HBox box = new HBox();
        box.getChildren().addAll(label, languagesBox);
        box.setSpacing(10.0);
        box.setAlignment(Pos.CENTER);
        dialogs.getCenterVbox().getChildren().add(box);
        dialogs.getButtonCancel().setVisible(true);

        // OK saves the code explicitly, closes the dialog and applies the language once more, so
        // the final choice is stored even if the user never changed the selection.
        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                LanguageBoxVal val = (LanguageBoxVal) languagesBox.getSelectionModel().getSelectedItem();
                logger.debug("Setting default application language at launch screen: " + val.val);
                settings.set(languageProp, val.val);
                dialogs.clear();
                setLanguage(val.val);
            }
        });
    }

    /**
     * Falls back to "en" without storing it, so every call made before a language is saved takes
     * this branch again.
     */
    public String getCurrentLanguage()
    {
        String appLanguage = settings.get(languageProp);
        if (appLanguage == null) {
            logger.debug("No language find... using default: en");
            appLanguage = "en";
        }
        return appLanguage;
    }

    /**
     * MenuItems are not scene-graph Nodes, so the scene alone cannot reach them. They are gathered
     * from menuBar and passed separately. The bundle is loaded as "i18n/lang_<code>.properties"
     * relative to this class, and then the code is saved.
     */
    public void setLanguage(String name)
    {
        // This will initialize all static language labels
        ArrayList<MenuItem> menuItems = CollectMenuItems.getAll(menuBar);
        EssexLanguageBroker.switchLanguage(name, getClass().getResourceAsStream(
                "i18n/lang_" + name + ".properties"), rootPane.getScene(), menuItems
        );
        EssexApp.settings.set(languageProp, name);
    }

    /**
     * Gives each language menu item one fixed code. These are the same nine codes offered by
     * installLanguageChoose.
     */
    public void setLanguageEvents()
    {
        // Through this setter we can apply different special events needed by language
        enLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("en");
            }
        });
        deLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("de");
            }
        });
        itLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("it");
            }
        });
        frLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("fr");
            }
        });
        esLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("es");
            }
        });
        ptLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("pt");
            }
        });
        nlLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("nl");
            }
        });
        daLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("da");
            }
        });
        ruLng.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                setLanguage("ru");
            }
        });
    }

    public void baseEvents()
    {
        // Drops on the placeholder box, shown while the list is empty, are passed to the list's
        // own drag handling, so files can be dropped before the list has any rows.
        dragVbox.setOnDragDropped(new EventHandler<DragEvent>() {
            public void handle(DragEvent dragEvent) {
                filesList.onDragDropped(dragEvent);
            }
        });
        dragVbox.setOnDragOver(new EventHandler<DragEvent>() {
            public void handle(DragEvent dragEvent) {
                filesList.onDragOver(dragEvent);
            }
        });
        // Any selection change enables the remove button, including a change to nothing. The cover
        // checkbox is enabled only outside split view and is disabled again when the selection
        // becomes null.
        filesList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<?> observableValue, Object oldValue, Object newValue) {
                removeItemBtn.setDisable(false);
                if (!isSplitViewMode) {
                    insertCoverCheckbox.setDisable(false);
                }
                if (newValue == null) {
                    insertCoverCheckbox.setDisable(true);
                }
            }
        });
        // Any selection change in the page tree enables page removal. disableBasicControls is the
        // only place that turns it off again.
        treeView.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener() {
                    @Override
                    public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                        removePageBtn.setDisable(false);
                    }
                }
        );
        sortStatusLbl.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                onSortEvt();
            }
        });
        removeItemBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                filesList.removeSelected();
            }
        });
        removePageBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                // The selected items are copied first, because removing a tree item changes the
                // live selected-items list while the loop is walking it. Each page is removed from
                // its own parent, its file node, and the selection is then cleared.
                ObservableList selectedElms = FXCollections.observableArrayList(
                        treeView.getSelectionModel().getSelectedItems()
                );
                if (selectedElms.size() > 0) {
                    for (Object elm : selectedElms) {
                        TreeItem item = (TreeItem) elm;
                        item.getParent().getChildren().remove(elm);
                    }
                    treeView.getSelectionModel().clearSelection();
                }
            }
        });
        activateMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showLicenseEnter();
            }
        });
        closeMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                Platform.exit();
            }
        });
        updatesMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                updatesCheck(false);
            }
        });
        helpBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                EssexApp.openWebpage(getHelpUrl());
            }
        });
        helpPageMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                EssexApp.openWebpage(getHelpUrl());
            }
        });
        purchaseMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                EssexApp.openWebpage(getPurchaseUrl());
            }
        });
        aboutMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                showAboutDialog();
            }
        });
        // Swaps the icon and flips soundOn, which playSuccessSound checks before playing anything.
        soundToggleBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (soundOn) {
                    soundToggleBtn.setImage(new Image("media/sound_off.png"));
                    soundOn = false;
                } else {
                    soundToggleBtn.setImage(new Image("media/sound_on.png"));
                    soundOn = true;
                }
            }
        });
        // Shows the thumbnail controls, installs a cell factory that builds an EssexTreeCell bound
        // to this controller, locks the other controls and runs splitPages on a new thread. A
        // second click while the tree is shown rebuilds the tree.
        splitViewBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                thumbnailSize.setVisible(true);
                thumbnailLabel.setVisible(true);
                removePageBtn.setVisible(true);
                treeView.setCellFactory(new Callback<TreeView<EssexTreeCellVal>, TreeCell<EssexTreeCellVal>>() {
                    @Override
                    public TreeCell<EssexTreeCellVal> call(TreeView<EssexTreeCellVal> essexTreeCellValTreeView) {
                        return new EssexTreeCell(getBpmController());
                    }
                });
                disableBasicControls();

                // To perform time-intensive splitting in background
                splitJobTask = new Task() {
                    @Override
                    protected Integer call() throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisible(true);
                                progressBarLabel.setVisible(true);
                                cancelMergeBtn.setVisible(true);
                            }
                        });
                        splitPages();
                        return 0;
                    }
                };

                splitJobTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                enableBasicControls();
                                progressBar.setVisible(false);
                                progressBarLabel.setText("");
                                progressBarLabel.setVisible(false);
                                cancelMergeBtn.setVisible(false);
                                isSplitViewMode = true;
                                // enableBasicControls ran while isSplitViewMode was still false
                                // and re-enabled the cover checkbox, so it is disabled and
                                // unchecked again here, and its options hidden.
                                insertCoverCheckbox.setDisable(true);
                                insertCoverCheckbox.selectedProperty().set(false);
                                coverOptionsHbox.setVisible(false);
                            }
                        });
                    }
                });

                // A cancelled split leaves isSplitViewMode unchanged and only restores the
                // controls and hides the progress widgets.
                splitJobTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        logger.error("Split task has been canceled");
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                enableBasicControls();
                                progressBar.setVisible(false);
                                progressBarLabel.setText("");
                                progressBarLabel.setVisible(false);
                                cancelMergeBtn.setVisible(false);
                            }
                        });
                    }
                });

                // A failure is logged with its stack trace, then handled like a success: the
                // controls come back and the tree counts as being in split view.
                splitJobTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        logger.error("There was critical error while splitting: " + EssexApp.getStackTrace(workerStateEvent.getSource().getException()));
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                enableBasicControls();
                                progressBar.setVisible(false);
                                progressBarLabel.setText("");
                                progressBarLabel.setVisible(false);
                                cancelMergeBtn.setVisible(false);
                                isSplitViewMode = true;
                            }
                        });
                    }
                });

                // Run splitting task in new thread
                Thread worker = new Thread(splitJobTask);
                worker.start();
            }
        });
        // One button serves both jobs. It cancels whichever task is still running, and each task's
        // cancelled handler restores the controls.
        cancelMergeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (splitJobTask != null && splitJobTask.isRunning()) {
                    logger.debug("Canceling split task...");
                    splitJobTask.cancel();
                }
                if (mergeJobTask != null && mergeJobTask.isRunning()) {
                    logger.debug("Canceling merge task...");
                    mergeJobTask.cancel();
                }
            }
        });
    }

    /**
     * Despite its name this returns nothing. It starts checkValidate on a new thread, then
     * refreshes the status bar on the FX thread once the check returns.
     */
    public void isLicenseValid()
    {
        // Checking validation of the stored activation info
        final Task job = new Task<Integer>() {
            @Override protected Integer call() throws Exception {
                licenseEngine.checkValidate();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (statusBar != null)
                            statusBar.refreshData();
                    }
                });
                return 1;
            }
        };
        Thread worker = new Thread(job);
        worker.start();
    }

    /**
     * The flag is reset at once, but the children are removed later on the FX thread. The snapshot
     * is taken now, so items added after this call are not removed. splitPages calls this from its
     * worker thread.
     */
    public void clearTreeView()
    {
        isSplitViewMode = false;
        if (treeView.getRoot() != null) {
            logger.debug("Cleaning up tree view, thread: " + Thread.currentThread().getName());

            // Cleaning-up present Tree View items
            final ObservableList elms = FXCollections.observableArrayList(
                    treeView.getRoot().getChildren()
            );

            // Items are removed on the UI thread
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    for (Object elm : elms) {
                        TreeItem item = (TreeItem) elm;
                        item.getParent().getChildren().remove(item);
                    }
                }
            });
        }
    }

    /**
     * Runs on the split worker thread. The first call creates a hidden root, and later calls clear
     * the old file nodes instead. Each file in the list becomes one expanded folder node with one
     * child per page. Every change to the shown tree is queued through runLater, and because those
     * runnables run in the order they are posted, the clearing happens before any new file node
     * appears.
     */
    public void splitPages()
    {
        if (treeView.getRoot() != null) {
            clearTreeView();
        } else {
            // Set Tree View tree, add root first
            final TreeItem root = new TreeItem(new EssexTreeCellVal("PDF Files",true));
            // The root is hidden, so each file shows as a top-level folder.
            treeView.setRoot(root);
            treeView.setShowRoot(false);
        }
        // Iterate through files-list and split
        Iterator i = filesList.filesListData.iterator();
        while(i.hasNext()) {
            final EssexListCellVal val = (EssexListCellVal) i.next();
            // Uses the list cell's text without its extension. "report.pdf" becomes "report", and
            // its pages become "report_0", "report_1" and so on.
            String name = FilenameUtils.removeExtension(val.toString());
            final TreeItem item = new TreeItem(new EssexTreeCellVal(name, true));
            item.setExpanded(true);
            try {
                File file = new File(val.getFullName());
                ByteBuffer buf;
                // The whole file is mapped read-only; the mapping outlives the closed file.
                // FileChannel.map rejects sizes above Integer.MAX_VALUE; such a file is logged
                // and skipped by the catch below.
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    FileChannel channel = raf.getChannel();
                    buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                }
                PDFFile pdffile = new PDFFile(buf);

                // Showing user some progress info
                final String splitLabelTxt = i18n(
                        "txt.splittingLbl", "Splitting files: {0} of {1}", new Object[]{file.getName(), filesList.filesListData.size()}
                );
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        progressBarLabel.setText(splitLabelTxt);
                    }
                });

                // Preparing thumbnails to show images in Tree View
                // Thumbnail failures are logged and splitting goes on
                try {
                    // Thumbnails are stored under the document id that EssexPDFMerger derives from
                    // the file's full path.
                    EssexPDFThumbnails.prepareFileThumbnails(pdffile, EssexPDFMerger.getDocumentId(val.getFullName()));
                } catch (Exception e) {
                    logger.error(EssexApp.getStackTrace(e));
                }

                int count = pdffile.getNumPages();

                // The page index j is zero-based. Each child records the full path and that index
                // and is marked as not a folder, which is how getAllTreeItems later tells pages
                // apart from files.
                for(int j=0; j<count; j++){
                    TreeItem<EssexTreeCellVal> n = new TreeItem<EssexTreeCellVal>(
                            new EssexTreeCellVal(name + "_" + j, val.getFullName(), j, false)
                    );
                    item.getChildren().add(n);
                }
                // The shown tree is changed on the UI thread only, after the clearing queued above.
                Platform.runLater(() -> treeView.getRoot().getChildren().add(item));
            }
            catch(Exception e)
            {
                // A file that cannot be read or parsed is logged and skipped. It gets no folder
                // node, and the loop moves on to the next file.
                logger.error(EssexApp.getStackTrace(e));
            }
            // Forcing GC to run
            System.gc();
        }

        // UI thread must run these
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The contains check keeps a repeated split from adding treeView to hboxPane
                // twice. Both the list and the tree get ALWAYS horizontal grow so they share the
                // width.
                if (!hboxPane.getChildren().contains(treeView)){
                    hboxPane.setHgrow(treeView, Priority.ALWAYS);
                    hboxPane.setHgrow(filesList, Priority.ALWAYS);
                    hboxPane.getChildren().add(treeView);
                }
            }
        });
    }

    /**
     * isOnStart controls how much the user sees. At startup only a newer version produces a
     * dialog. A manual check also reports "already current" and errors. A null latest version from
     * the license engine produces no dialog either way.
     */
    public void updatesCheck(Boolean isOnStart)
    {
        final Boolean showAfterwards = !isOnStart;
        final Task job = new Task <Void>() {
            @Override public Void call() throws Exception {
                String version = licenseEngine.getLatestVersion();
                if (version != null) {
                    Integer cmp = EssexApp.compareVersions(version, EssexApp.appVersion);
                    // A positive compareVersions result means the remote version is newer than the
                    // running one. Zero or negative counts as current.
                    if (cmp > 0 ) {
                        logger.debug("New version is available: " + version + "; Current: " + EssexApp.appVersion + ";");
                        Platform.runLater(() -> showUpdateDialog(version));
                    } else {
                        // Leaving because you are using latest version...
                        if (showAfterwards) {
                            Platform.runLater(() -> dialogs.showVersionIsOkDialog());
                        }
                    }
                }
                return null;
            }
        };

        // Only failures that escape call reach this handler. At startup they are ignored, and for
        // a manual check an error dialog is shown. Task handlers run on the FX thread, so the
        // dialog is shown directly.
        job.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent workerStateEvent) {
                if (showAfterwards) {
                    dialogs.showErrorDialog(i18n(
                            "txt.updateFail", "There was an error while checking application version. Please, contact administrator."
                    ));
                }
            }
        });
        // Running updates check job in new thread
        Thread worker = new Thread(job);
        worker.start();
    }

    public void showAboutDialog()
    {
        dialogs.showInformationMessage(EssexApp.appDetailName);
        Label version = new Label(
                i18n("txt.version", "Version {0}", new Object[]{EssexApp.appVersion})
        );
        Hyperlink web = new Hyperlink(
                i18n("txt.aboutWebsite", "Website: {0}", new Object[]{"http://toolsite.example"})
        );
        // fire runs before any action handler is set, so it only marks the link as visited. The
        // page itself is opened by the mouse-click handler.
        web.fire();
        web.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                EssexApp.openWebpage("http://toolsite.example/");
            }
        });
        Hyperlink email = new Hyperlink(
                i18n("txt.aboutEmail", "Email: {0}", new Object[]{"support@toolsite.example"})
        );
        email.fire();
        email.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                EssexApp.openEmailClient("support@toolsite.example");
            }
        });
        Label copyright = new Label(
                i18n("txt.aboutCopyright", "{0}. All rights reserved.", new Object[]{"© Sample Vendor Corp."})
        );
        dialogs.getCenterVbox().getChildren().addAll(version, web, email, copyright);
    }

    /**
     * The dialog offers a download link, which opens the download page with an OS and version
     * query and then exits the application, and a checkbox that controls the startup update check.
     */
    public void showUpdateDialog(String new_version)
    {
        dialogs.showInformationMessage(
                EssexApp.appDetailName + " " + EssexApp.appVersion
        );
        VBox box = new VBox();
        box.setSpacing(3);
        Label label = new Label(
                i18n("txt.newVersionAbl", "New application version {0} is available.", new Object[]{new_version})
        );

        final Hyperlink hyperlink = new Hyperlink("http://toolsite.example/download");
        hyperlink.fire();
        final CheckBox checkbox = new CheckBox();
        checkbox.setText(i18n("txt.neverCheckForUpdates", "Never check for updates during start-up"));

        // Setting checkbox value from settings or default
        Boolean checkboxSelected = settings.getBoolean(checkUpdatesOnStartProp);
        if (checkboxSelected != null) {
            checkbox.setSelected(checkboxSelected);
        }

        checkbox.selectedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Saves every toggle at once. updatesCheck is skipped at startup only when this
                // value is true.
                settings.set(checkUpdatesOnStartProp, observableValue.getValue());
            }
        });
        hyperlink.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The query joins the platform tag with the version, so version 2.1 on Windows
                // gives "?from=win2.1", and any other OS gets the "mac" tag.
                String arg = "?from=mac" + EssexApp.appVersion;
                if (EssexApp.isWindows())
                    arg = "?from=win" + EssexApp.appVersion;
                EssexApp.openWebpage("http://toolsite.example/download" + arg);
                Platform.exit();
            }
        });
        box.getChildren().addAll(label, hyperlink, checkbox);
        dialogs.getCenterVbox().getChildren().addAll(label, hyperlink, checkbox);
    }

    public void showLicenseEnter()
    {
        // A null working key is shown as an empty field.
        String defaultKey = licenseEngine.getWorkingKey();
        if (defaultKey == null) {
            defaultKey = "";
        }
        dialogs.showLicenseInput(defaultKey);
        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                // Whitespace-only input is ignored. The OK button is then re-enabled and the
                // dialog stays open.
                String license = dialogs.licenseTextField.getText().trim();
                if (license.length() > 0) {
                    // OK is disabled while doActivation runs, which is called directly in this
                    // handler. setDefaultEvents is called before the result dialog replaces the
                    // input.
                    dialogs.getButtonOk().setDisable(true);
                    dialogs.setDefaultEvents();
                    if (licenseEngine.doActivation(license)) {
                        dialogs.showInformationMessage(
                                EssexApp.appDetailName, i18n("txt.licenseThanks", "Thank you for registering the software!")
                        );
                        if (statusBar != null) {
                            statusBar.refreshData();
                        }
                    } else {
                        dialogs.showInformationMessage(
                                EssexApp.appDetailName, i18n("txt.licenseWrong", "Sorry, you have entered an invalid license key.")
                        );
                        dialogs.getButtonOk().setText(i18n("txt.licenseTryAgain", "Try Again"));
                        dialogs.getButtonCancel().setVisible(true);
                        // On failure the OK button becomes "Try Again". Its handler closes the
                        // dialog and reopens the input through runLater, so the current handler
                        // finishes before showLicenseEnter rebuilds the dialog.
                        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                dialogs.setDefaultEvents();
                                dialogs.clear();
                                // Reopen the license input
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLicenseEnter();
                                    }
                                });
                            }
                        });
                    }
                }
                // Runs on every path, including after a failed or skipped activation, so the
                // button never stays disabled.
                dialogs.getButtonOk().setDisable(false);
            }
        });
    }

    /**
     * The OK button belongs to the shared dialog, so its caption is saved first. Cancel restores
     * it before closing, so later dialogs keep their normal caption.
     */
    public void showMergeCompletedNoLicense()
    {
        dialogs.showInformationMessage(
                i18n("txt.mergeComplete", "Your PDF merge is complete!")
        );
        dialogs.getButtonCancel().setVisible(true);
        // Save orginal button text to rollback to it if user cancels dialog
        final String okText = dialogs.getButtonOk().getText();
        dialogs.getButtonOk().setText(i18n("txt.purchaseLicense", "Purchase license..."));

        VBox box = new VBox();
        box.setSpacing(2);

        Label label = new Label(i18n("txt.demoLimit", " The demo version of Batch PDF Merger has merged 2 " +
                "PDF files. To remove the \"sample\" mark and begin merging unlimited PDF files, " +
                "please purchase a license key from our web store."));
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);

        box.setAlignment(Pos.CENTER);
        box.getChildren().addAll(label);
        dialogs.getCenterVbox().getChildren().addAll(label);

        // OK opens the purchase page and leaves the dialog open. Only Cancel closes it.
        dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                EssexApp.openWebpage(getPurchaseUrl());
            }
        });
        dialogs.getButtonCancel().setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                dialogs.getButtonOk().setText(okText);
                dialogs.clear();
            }
        });
    }

    /**
     * Zeroing both fit sizes and dropping the image hides the preview and releases its Image.
     */
    public void clearImageView()
    {
        imageView.setFitHeight(0.0);
        imageView.setFitWidth(0.0);
        imageView.setImage(null);
        System.gc();
    }

    /**
     * The preview is a square whose side is the thumbnail slider's value, placed 30 pixels below
     * the pointer and centred on it horizontally. With the slider at 200 and the pointer at (500,
     * 300), top is 330 and left is 400.
     */
    public void setImageView(Image img, MouseEvent event)
    {
        imageView.setImage(img);
        imageView.setFitHeight(thumbnailSize.getValue());
        imageView.setFitWidth(thumbnailSize.getValue());

        AnchorPane.setTopAnchor(imageView, event.getSceneY() + 30.0);
        AnchorPane.setLeftAnchor(imageView, event.getSceneX() - thumbnailSize.getValue()/2);
    }

    @FXML
    public void handleAddFile(Event e) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter pdf = new FileChooser.ExtensionFilter("PDF File (*.pdf)", "*.pdf");
        fileChooser.getExtensionFilters().add(pdf);
        fileChooser.setTitle(i18n("txt.selectFiles", "Select PDF Files"));

        // Cheking if our application have known Choose Path for last choose dialog
        String current_dir = settings.get("choose_dir");
        // The remembered folder is used only if it still exists and is a directory. Otherwise the
        // chooser opens at its default location.
        if (current_dir != null) {
            File path = new File(current_dir);
            if (path.exists() && path.isDirectory()) {
                fileChooser.setInitialDirectory(path);
            }
        }
        List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
        // The dialog returns null on cancel. After a pick, the parent folder of the first chosen
        // file is remembered for next time.
        if (files != null) {
            for(File toAdd : files) {
                filesList.addFileToList(toAdd);
            }
            settings.set("choose_dir", files.get(0).getParent());
        }
    }

    public void onSortEvt()
    {
        // Sorts by the opposite of the current flag, then flips the flag. Starting from true, the
        // first click sorts with false, leaves isSortAsc false and shows "▲". The new order is
        // then saved.
        filesList.sortFilesData(!isSortAsc);
        isSortAsc = !isSortAsc;
        if (isSortAsc) {
            sortStatusLbl.setText("▼");
        } else {
            sortStatusLbl.setText("▲");
        }
        filesList.saveListInSettings();
    }

    /**
     * Does nothing when no split has ever run. The root is kept, so the next split takes the
     * clearing path in splitPages.
     */
    public void cleanupTreeView()
    {
        if (treeView.getRoot() != null) {
            clearTreeView();
            hboxPane.getChildren().remove(treeView);
            thumbnailSize.setVisible(false);
            thumbnailLabel.setVisible(false);
            removePageBtn.setVisible(false);
        }
    }

    @FXML
    public void clearTable(Event e) {
        // Clears the list and then the page tree, so a later merge does not find stale pages.
        filesList.cleanUp();
        cleanupTreeView();
    }

    public String getPurchaseUrl()
    {
        // Determine if current os is windows or mac.
        String arg = "?mac" + EssexApp.appVersion;
        if (EssexApp.isWindows())
            arg = "?win" + EssexApp.appVersion;
        String language = getCurrentLanguage();
        String url;
        if (language.equals("de") || language.equals("fr") || language.equals("it") || language.equals("es")) {
            url = "http://toolsite.example/" + language + "/buy" + arg;
        } else {
            url = "http://toolsite.example/buy" + arg;
        }
        return url;
    }

    public String getHelpUrl()
    {
        // Determine if current os is windows or mac.
        String arg = "?mac" + EssexApp.appVersion;
        if (EssexApp.isWindows())
            arg = "?win" + EssexApp.appVersion;
        String url;
        // Unlike the purchase link, every language other than "en" gets its own path segment here,
        // so "nl" leads to the "nl/help" page.
        if (getCurrentLanguage().equals("en")) {
            url = "http://toolsite.example/help" + arg;
        } else {
            url = "http://toolsite.example/" + getCurrentLanguage() + "/help" + arg;
        }
        return url;
    }

    /**
     * Locks everything the user could use to start or change a job. removeItemBtn and
     * removePageBtn are not turned back on by enableBasicControls. They come back only when a
     * selection changes.
     */
    public void disableBasicControls()
    {
        menuBar.setDisable(true);
        filesList.setDisable(true);
        addFileBtn.setDisable(true);
        clearTableBtn.setDisable(true);
        removeItemBtn.setDisable(true);
        mergeBtn.setDisable(true);
        openCheckbox.setDisable(true);
        renumberCheckbox.setDisable(true);
        insertCoverCheckbox.setDisable(true);
        coverPageInput.setDisable(true);
        coverTypeChoiceBox.setDisable(true);
        fontSizeChoiceBox.setDisable(true);
        fontAlignmentChoiceBox.setDisable(true);
        fontNameChoiceBox.setDisable(true);
        fontColorPicker.setDisable(true);
        compressCheckbox.setDisable(true);
        splitViewBtn.setDisable(true);
        thumbnailLabel.setDisable(true);
        thumbnailSize.setDisable(true);
        removePageBtn.setDisable(true);
        treeView.setDisable(true);
        helpBtn.setDisable(true);
        soundToggleBtn.setDisable(true);
        sortStatusLbl.setDisable(true);
    }

    public void playSuccessSound()
    {
        // Returns without touching audio when muted.
        if (!soundOn) {
            return;
        }
        try {
            Clip clip = AudioSystem.getClip();
            AudioInputStream stream = AudioSystem.getAudioInputStream(this.getClass().getResource("media/completeSound.wav"));
            // The stream is closed right after open, since open loads the clip's data. The STOP
            // listener closes the clip when playback ends, which frees its audio line. Any audio
            // error is logged and the merge result is not affected.
            clip.open(stream);
            stream.close();
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.start();
        } catch (Exception e) {
            logger.error(EssexApp.getStackTrace(e));
        }
    }

    public void enableBasicControls()
    {
        menuBar.setDisable(false);
        filesList.setDisable(false);
        addFileBtn.setDisable(false);
        clearTableBtn.setDisable(false);
        mergeBtn.setDisable(false);
        openCheckbox.setDisable(false);
        renumberCheckbox.setDisable(false);
        // Cover controls come back only outside split view. In split view the cover checkbox is
        // only unchecked here.
        if (!isSplitViewMode) {
            insertCoverCheckbox.setDisable(false);
            coverPageInput.setDisable(false);
            coverTypeChoiceBox.setDisable(false);
        } else {
            insertCoverCheckbox.selectedProperty().set(false);
        }
        fontSizeChoiceBox.setDisable(false);
        fontAlignmentChoiceBox.setDisable(false);
        fontNameChoiceBox.setDisable(false);
        fontColorPicker.setDisable(false);
        compressCheckbox.setDisable(false);
        splitViewBtn.setDisable(false);
        thumbnailLabel.setDisable(false);
        thumbnailSize.setDisable(false);
        treeView.setDisable(false);
        helpBtn.setDisable(false);
        soundToggleBtn.setDisable(false);
        sortStatusLbl.setDisable(false);
    }

    public void onFilesListChange()
    {
        // All visibility is derived from the item count alone. Zero shows the drag-and-drop
        // placeholder and hides the merge options. One or more hides the placeholder and shows the
        // count, the sort control and the options.
        ObservableList items = filesList.getItems();
        String filesNumberTxt = i18n("txt.filesNumberLbl", "Number of Files:") + " " + items.size();

        if (items.size() == 0) {
            clearTableBtn.setDisable(true);
        } else {
            clearTableBtn.setDisable(false);
        }
        if (items.size() >= 1) {
            mergeBtn.setDisable(false);
            splitViewBtn.setDisable(false);
        } else {
            mergeBtn.setDisable(true);
            splitViewBtn.setDisable(true);
        }
        if (items.size() == 0) {
            dragLabel.setVisible(true);
            dragOR.setVisible(true);
            dragBtn.setVisible(true);
            dragVbox.setVisible(true);
            clickanddragLabel.setVisible(false);
            filesNumberLbl.setText("");
            sortBox.setVisible(false);
            compressCheckbox.setVisible(false);
            insertCoverCheckbox.setVisible(false);
            renumberCheckbox.setVisible(false);
            fontEditPane.setVisible(false);
        } else {
            dragLabel.setVisible(false);
            dragOR.setVisible(false);
            dragBtn.setVisible(false);
            dragVbox.setVisible(false);
            clickanddragLabel.setVisible(true);
            filesNumberLbl.setText(filesNumberTxt);
            sortBox.setVisible(true);
            compressCheckbox.setVisible(true);
            insertCoverCheckbox.setVisible(true);
            renumberCheckbox.setVisible(true);
            // The font pane is shown only when renumbering is already checked. The renumber
            // checkbox's own listener handles later toggles.
            if (renumberCheckbox.isSelected()) {
                fontEditPane.setVisible(true);
            }
        }
    }

    /**
     * Returns full paths in the list's current order, which after onSortEvt is the sorted order.
     * mergeFiles passes this order to the merger.
     */
    public List<String> filesListToStringList()
    {
        List<String> files = new ArrayList<String>();
        Iterator i = filesList.filesListData.iterator();
        while(i.hasNext()) {
            final EssexListCellVal cell = (EssexListCellVal) i.next();
            files.add(cell.getFullName());
        }
        return files;
    }

    /**
     * Appends the selected extension on Windows when the chosen file has none.
     */
    private String getSaveFilePath(File file, String selectedExt) {
        String r = file.getPath();
        // Only Windows with no extension gets one appended. "C:\out\Merged" with "pdf" becomes
        // "C:\out\Merged.pdf", and on other systems the path is returned unchanged.
        if (EssexApp.isWindows() && EssexApp.getExtension(file.getPath()) == null) {
            logger.debug("WARNING: No result file extension found on Win, appending: " + selectedExt );
            r = file.getPath() + "." + selectedExt.toLowerCase();
        }
        return r;
    }

    /**
     * Walks the tree depth-first, descending into folder values and collecting page values in tree
     * order. A root holding folder a (a_0, a_1) and folder b (b_0) yields a_0, a_1, b_0. Every
     * item must hold an EssexTreeCellVal, or the cast fails.
     */
    public ArrayList getAllTreeItems(TreeItem root)
    {
        // Recursively collects the values of all non-folder items below root
        final class PageCollector
        {
            public ArrayList<EssexTreeCellVal> buffer = new ArrayList<EssexTreeCellVal>();

            public void collect(TreeItem root)
            {
                EssexTreeCellVal val = (EssexTreeCellVal) root.getValue();
                if (val.isFolder) {
                    for(Object item : root.getChildren()) {
                        collect((TreeItem) item);
                    }
                } else {
                    buffer.add(val);
                }
            }

            public  ArrayList<EssexTreeCellVal> get()
            {
                return buffer;
            }
        }
        PageCollector collector = new PageCollector();
        collector.collect(root);
        return collector.get();
    }

    @FXML
    public void mergeFiles(Event e) {
        // The file list is captured once here. Later edits to the list do not change this merge or
        // the count shown afterwards.
        List<String> files = filesListToStringList();
        FileChooser saveDialog = new FileChooser();
        saveDialog.setTitle(i18n("txt.saveAs", "Save As"));
        DirectoryChooser savePathDialog = new DirectoryChooser();
        savePathDialog.setTitle(i18n("txt.saveAs", "Save Merged Files To..."));

        String initialFileName = "Merged PDF";
        String selectedExt = "pdf";

        // On Windows the suggested name carries ".pdf" from the start. getSaveFilePath adds the
        // extension there if the user removes it.
        if (EssexApp.isWindows()) {
            initialFileName = initialFileName + "." + selectedExt.toLowerCase();
        }

        // Showing extension filter
        String name = String.format("%s (*.%s)", selectedExt.toUpperCase(), selectedExt.toLowerCase());
        saveDialog.getExtensionFilters().add(new
                FileChooser.ExtensionFilter(name, String.format("*.%s", selectedExt.toLowerCase())));

        saveDialog.setInitialFileName(initialFileName);

        // Cheking if our application have known Save Path for last save dialog
        String save_path = settings.get("save_path");
        // Both choosers open in the folder saved after the last successful merge, as long as it
        // still exists.
        if (save_path != null) {
            File save_dir = new File(save_path);
            if (save_dir.exists() && save_dir.isDirectory()) {
                saveDialog.setInitialDirectory(save_dir);
                savePathDialog.setInitialDirectory(save_dir);
            }
        }

        // This is a file that user gave name and extension
        File mergedFilename = null;
        File mergedPath = null;
        String mergedFilePath = null;
        File mergeFileObj = null;

        // Cover mode asks for a folder, not a file, and that folder serves as the file, the path
        // and the parent at once. The tooltip says several merges are created in this mode.
        if (insertCoverCheckbox.isSelected()) {
            mergedFilename = savePathDialog.showDialog(rootPane.getScene().getWindow());
            if (mergedFilename != null) {
                mergedFilePath = mergedFilename.getAbsolutePath();
                mergeFileObj = mergedFilename;
                mergedPath = mergedFilename;
            }
        } else {
            // Otherwise the chosen file gets an extension where needed, and its parent directory
            // becomes resultPath. That directory is checked for write access and later remembered.
            mergedFilename = saveDialog.showSaveDialog(rootPane.getScene().getWindow());
            if (mergedFilename != null) {
                mergedFilePath = getSaveFilePath(mergedFilename, selectedExt);
                mergeFileObj = new File(mergedFilePath);
                mergedPath = new File(mergeFileObj.getParent());
            }
        }

        final File mergedFile = mergedFilename;
        final String resultFilePath = mergedFilePath;
        final File resultFile = mergeFileObj;
        final File resultPath = mergedPath;

        if (mergedFile != null) {
            // Checking that the result can be written and is not locked by another process
            logger.debug("Path is writable: " + resultPath.canWrite() + "; File exists: " + mergedFile.exists() +
                    "; File is writable: " + mergedFile.canWrite() + " File is locked: " + EssexApp.isFileLocked(mergedFile));
            // The save passes if either the target directory or the existing target is writable. A
            // new file in a writable folder passes on the directory alone.
            boolean writable = resultPath.canWrite() || mergedFile.canWrite();
            if (!writable) {
                logger.error("Can't save file: " + mergedFile.getPath() + " at " + resultPath);
                dialogs.showInformationMessage(
                    i18n("txt.warning", "Warning!"),
                    i18n("txt.fileWriteProtected", "File \"{0}\" is write protected or already opened! Can't save.", new Object[]{mergedFile.getPath()})
                );
                return;
            } else if (writable && mergedFile.isFile()) {
                if (EssexApp.isFileLocked(mergedFile)) {
                    logger.error("File is writable but locked by other process: " + mergedFile.getPath() + " at " + resultPath);
                    dialogs.showInformationMessage(
                            i18n("txt.warning", "Warning!"),
                            i18n("txt.fileAlreadyOpened", "File: \"{0}\" is currently open. You must either close the document or give your merged file a different name.", new Object[]{mergedFile.getPath()})
                    );
                    return;
                }
            }
            // End of File writable checkings here...

            progressBar.setVisible(true);
            cancelMergeBtn.setVisible(true);
            progressBarLabel.setVisible(true);

            // Disable controls while merging
            disableBasicControls();
            // Init merge object
            final EssexPDFMerger pdfMerger = new EssexPDFMerger(getBpmController());
            // Whole seconds, so the time shown later is a rounded difference of seconds, not a
            // precise duration.
            long mergeStartTime = System.currentTimeMillis() / 1000;
            try {
                // Merging in background
                mergeJobTask = new Task<Integer>() {
                    @Override
                    protected Integer call() throws Exception {
                        // The demo flag is the opposite of the license's activation state, and the
                        // three checkbox states are read when the task starts running, not when
                        // the user clicked Merge.
                        try {
                            // Unactivated copies merge in demo mode
                            pdfMerger.startMerge(
                                    resultFilePath,
                                    files,
                                    !EssexLicense.getInstance().isActivated(),
                                    compressCheckbox.isSelected(),
                                    renumberCheckbox.isSelected(),
                                    insertCoverCheckbox.isSelected()
                            );
                        } catch (ClosedByInterruptException e) {
                            // Cancelling interrupts the worker, which can end file I/O with this
                            // exception. It is only logged, because the task is already in the
                            // cancelled state and its succeeded handler does not run.
                            logger.error(EssexApp.getStackTrace(e));
                        }

                        return 0;
                    }
                };

                mergeJobTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        enableBasicControls();
                        cancelMergeBtn.setVisible(false);
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);
                        dialogs.showErrorDialog(i18n(
                                "txt.mergerError",
                                "There were critical errors while merging. Merged file could be broken. Please, contact administrator."
                        ));
                        // Logged after the dialog is shown, from the exception stored on the
                        // failed task.
                        Throwable exception = workerStateEvent.getSource().getException();
                        logger.error("There was an error while merging: " + EssexApp.getStackTrace(exception));
                    }
                });

                mergeJobTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        playSuccessSound();
                        enableBasicControls();
                        cancelMergeBtn.setVisible(false);
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);
                        // Any broken input changes the result dialog and returns early, so in this
                        // case the output is not opened and the save folder is not remembered.
                        if (pdfMerger.broken.size() > 0) {
                            dialogs.showInformationMessage(
                                    EssexApp.appDetailName,
                                    i18n("txt.mergeComplete", "Your PDF merge is complete!")
                            );
                            String errorMessage = i18n("txt.mergerError", " Batch PDF Merger has detected a problem with one of your PDF files. Please refer to our help page and try again") + " :";
                            List<String> broken = pdfMerger.getBroken();
                            // Only file names are listed, comma-separated after the first. Broken
                            // paths "/x/a.pdf" and "/y/b.pdf" give "… : a.pdf, b.pdf".
                            for (int k = 0; k < broken.size(); k++) {
                                File file = new File(broken.get(k));
                                if (k == 0) {
                                    errorMessage = errorMessage + " " + file.getName();
                                } else {
                                    errorMessage = errorMessage + ", " + file.getName();
                                }
                            }
                            Label label = new Label();
                            label.setText(errorMessage);
                            label.setWrapText(true);
                            dialogs.getCenterVbox().getChildren().add(label);
                            return;
                        } else if (licenseEngine.isActivated()) {
                            dialogs.showInformationMessage(
                                    EssexApp.appDetailName,
                                    i18n("txt.mergeComplete", "Your PDF merge is complete!")
                            );
                            // Notify user how much time the merge took
                            long secDiff = (System.currentTimeMillis() / 1000) - mergeStartTime;
                            // At least 1 second to see the result...
                            if (secDiff < 1) {
                                secDiff = 1L;
                            }
                            String fileWord = files.size() < 2 ? "file" : "files";
                            String timeMessage = i18n(
                                    "txt.mergedInSeconds", "({0} {1} merged in {2} seconds!)", new Object[]{files.size(), fileWord, secDiff}
                            );
                            String timeMessageSecondLessThan2 = i18n(
                                    "txt.mergedInSecond", "({0} {1} merged in {2} second!)", new Object[]{files.size(), fileWord, secDiff}
                            );
                            Label label = new Label();
                            label.setAlignment(Pos.CENTER);
                            if (secDiff < 2) {
                                label.setText(timeMessageSecondLessThan2);
                            } else {
                                label.setText(timeMessage);
                            }
                            dialogs.getCenterVbox().getChildren().add(label);
                        } else {
                            showMergeCompletedNoLicense();
                        }

                        // In cover mode the output folder is opened, because several files were
                        // written. Otherwise the merged file itself is opened.
                        if (openCheckbox.isSelected()) {
                            logger.debug("Running external command to open file, thread: " + Thread.currentThread().getName());
                            if (insertCoverCheckbox.isSelected()) {
                                EssexApp.systemOpenFile(resultPath);
                            } else {
                                EssexApp.systemOpenFile(resultFile);
                            }
                        }
                        // Remembers the output directory for the next save dialog, and only for
                        // merges that finish without broken inputs.
                        settings.set("save_path", resultPath.getPath());
                    }
                });

                mergeJobTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent workerStateEvent) {
                        logger.debug("Merging job has been canceled");
                        // Restores the controls only after the message is shown. The text notes
                        // that clean-up can still be running after the task stops.
                        dialogs.showInformationMessage(
                                EssexApp.appDetailName,
                                "Job has been canceled. It can take several seconds to clean-up."
                        );
                        enableBasicControls();
                        cancelMergeBtn.setVisible(false);
                        progressBar.setVisible(false);
                        progressBarLabel.setVisible(false);
                    }
                });

                Thread executor = new Thread(mergeJobTask);
                executor.start();

            } catch (Exception exc) {
                logger.error(EssexApp.getStackTrace(exc));
                dialogs.showErrorDialog(i18n("txt.mergerError", "There were errors while merging."));
            }
        }
    }

    /**
     * The three overloads pass straight to EssexLanguageBroker. The longer ones add fallback text
     * and values for placeholders such as {0} and {1}.
     */
    private static String i18n(String key)
    {
        return EssexLanguageBroker.getText(key);
    }

    private static String i18n(String key, String defaultText)
    {
        return EssexLanguageBroker.getText(key, defaultText);
    }

    private static String i18n(String key, String defaultText, Object[] list)
    {
        return EssexLanguageBroker.getText(key, defaultText, list);
    }
}
