package com.essex.core;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * A bar along the bottom of the window showing the licence state.
 */
public class EssexStatusBar {
    private final Label stateLabel = new Label();

    public EssexStatusBar(AnchorPane root)
    {
        HBox bar = new HBox(stateLabel);
        bar.setPadding(new Insets(2, 10, 2, 10));
        bar.setStyle("-fx-background-color: #e4e4e4;");
        AnchorPane.setBottomAnchor(bar, 0.0);
        AnchorPane.setLeftAnchor(bar, 0.0);
        AnchorPane.setRightAnchor(bar, 0.0);
        // Kept under the other children, so the dialogs' overlay covers it.
        root.getChildren().add(0, bar);
        refreshData();
    }

    public void refreshData()
    {
        if (EssexLicense.getInstance().isActivated()) {
            stateLabel.setText(EssexLanguageBroker.getText("txt.statusActivated", "Activated"));
        } else {
            stateLabel.setText(EssexLanguageBroker.getText("txt.statusDemo",
                    "Demo version: only the first two files are merged, and every page is marked \"sample\"."));
        }
    }
}
