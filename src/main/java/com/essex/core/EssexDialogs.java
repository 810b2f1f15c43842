/*
 * Builds one reusable dialog inside the window: a translucent overlay stretched over an
 * AnchorPane, holding a white box with a title, centre content and buttons. Each show call fills
 * in the title and content and makes the overlay visible. clear hides and empties it again, and
 * both paths reset the buttons so they simply close the dialog.
 */
package com.essex.core;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Dialogs shown inside the window: a dimmed overlay with a centred box holding a title, the
 * centre content, and OK and Cancel buttons.
 */
public class EssexDialogs {
    /**
     * Kept as a field so the entered key can still be read after clear removes the field from the
     * box.
     */
    public TextField licenseTextField = new TextField();
    private final StackPane overlay = new StackPane();
    private final Label title = new Label();
    private final VBox centerVbox = new VBox(8);
    private final Button buttonOk = new Button();
    private final Button buttonCancel = new Button();

    public EssexDialogs(AnchorPane root)
    {
        HBox buttons = new HBox(10, buttonOk, buttonCancel);
        buttons.setAlignment(Pos.CENTER);
        centerVbox.setAlignment(Pos.CENTER);
        VBox box = new VBox(12, title, centerVbox, buttons);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20));
        // Caps the box at 480 wide and at its preferred height; without this the StackPane would
        // stretch it over the whole overlay.
        box.setMaxSize(480, VBox.USE_PREF_SIZE);
        box.setStyle("-fx-background-color: white; -fx-background-radius: 6;");
        title.setStyle("-fx-font-weight: bold;");
        title.setWrapText(true);
        overlay.getChildren().add(box);
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");
        // Zero on all four anchors makes the overlay cover the whole root.
        AnchorPane.setTopAnchor(overlay, 0.0);
        AnchorPane.setBottomAnchor(overlay, 0.0);
        AnchorPane.setLeftAnchor(overlay, 0.0);
        AnchorPane.setRightAnchor(overlay, 0.0);
        // Added last, so it is drawn above the root's other children.
        root.getChildren().add(overlay);
        // The dialog starts hidden.
        clear();
    }

    public void showInformationMessage(String titleText)
    {
        centerVbox.getChildren().clear();
        title.setText(titleText);
        buttonOk.setText(EssexLanguageBroker.getText("txt.ok", "OK"));
        buttonCancel.setText(EssexLanguageBroker.getText("txt.cancel", "Cancel"));
        // Information messages show only OK; showLicenseInput makes Cancel visible again.
        buttonCancel.setVisible(false);
        // Replaces handlers that a caller set on an earlier dialog, so OK and Cancel only close
        // this one until new handlers are set.
        setDefaultEvents();
        overlay.setVisible(true);
    }

    public void showInformationMessage(String titleText, String message)
    {
        // The message is added after the base call, because that call empties the box first.
        showInformationMessage(titleText);
        Label label = new Label(message);
        label.setWrapText(true);
        centerVbox.getChildren().add(label);
    }

    public void showErrorDialog(String message)
    {
        showInformationMessage(EssexLanguageBroker.getText("txt.error", "Error"), message);
    }

    public void showVersionIsOkDialog()
    {
        showInformationMessage(EssexApp.appDetailName,
                EssexLanguageBroker.getText("txt.versionIsOk", "You are using the latest version."));
    }

    public void showLicenseInput(String key)
    {
        showInformationMessage(EssexLanguageBroker.getText("txt.enterLicense", "Enter your license key:"));
        licenseTextField.setText(key);
        centerVbox.getChildren().add(licenseTextField);
        buttonCancel.setVisible(true);
    }

    public VBox getCenterVbox()
    {
        return centerVbox;
    }

    public Button getButtonOk()
    {
        return buttonOk;
    }

    public Button getButtonCancel()
    {
        return buttonCancel;
    }

    public void setDefaultEvents()
    {
        // A button keeps only one click handler, so a handler set later through getButtonOk
        // replaces this one, and the dialog then stays open until clear is called.
        buttonOk.setOnMouseClicked(event -> clear());
        buttonCancel.setOnMouseClicked(event -> clear());
    }

    public void clear()
    {
        overlay.setVisible(false);
        centerVbox.getChildren().clear();
        title.setText("");
        setDefaultEvents();
    }
}
