/*
 * A target application: it stands in for the JavaFX application the agent is loaded into.
 * A window with a button, a text field and a list; the button copies its text into the field.
 */
package target;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class FxTarget extends VBox {
    public final Button button = new Button("Press");
    public final TextField field = new TextField("text");
    public final ListView<String> list = new ListView<>(FXCollections.observableArrayList("one", "two", "three"));

    public FxTarget() {
        super(8);
        button.setOnAction(e -> field.setText(button.getText()));
        getChildren().addAll(button, field, list);
    }

    /** Starts the FX platform, shows the window and returns its stage. */
    public static Stage start() throws Exception {
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setTitle("FX target");
            stage.setScene(new Scene(new FxTarget(), 320, 240));
            stage.show();
            shown.complete(stage);
        });
        return shown.get(30, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
