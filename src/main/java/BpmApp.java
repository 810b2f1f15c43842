import com.essex.core.EssexApp;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The start: loads the main window's view and hands the scene and stage to its controller.
 */
public class BpmApp extends Application {
    BpmController controller;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("BpmView.fxml"));
        Parent root = loader.load();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle(EssexApp.appDetailName);
        controller = loader.getController();
        controller.onLoaded(scene, stage);
        stage.show();
    }
}
