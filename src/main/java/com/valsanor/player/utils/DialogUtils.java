/*
 * Builds and shows blocking modal dialogs for error and info messages. Both owner-taking methods
 * lay out the same tree. The stage is transparent and undecorated, and its overlay StackPane holds
 * a fixed 400-pixel card with three parts: a centered title with a close button, an icon above the
 * wrapped message, and a full-width OK button. A missing image or stylesheet is caught and logged
 * or replaced, so the dialog still opens. Each call blocks in showAndWait until the user closes
 * the dialog.
 */
package com.valsanor.player.utils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Builds the app's modal dialogs with code instead of Alert, so valsanor.css controls every part.
 */
public class DialogUtils {

  /**
   * With no owner, this code does not center the dialog or tie it to any window.
   */
  public static void showError(String message) {
    showError(null, message);
  }

  public static void showError(Stage owner, String message) {
    // Each call makes a new stage; modality, style and owner must be set before it is shown, so
    // they come first.
    Stage dialog = new Stage();
    dialog.initModality(Modality.APPLICATION_MODAL);
    // TRANSPARENT gives no window frame, so the close button and the OK button are the only
    // controls here that dismiss the dialog.
    dialog.initStyle(StageStyle.TRANSPARENT);
    if (owner != null) {
      dialog.initOwner(owner);
    }

    StackPane background = new StackPane();
    background.getStyleClass().add("modal-overlay");

    VBox content = new VBox();
    content.getStyleClass().add("alert-modal");
    // Equal minimum and maximum widths pin the card at 400 pixels whatever the message length; the
    // label wraps at 300 inside it.
    content.setMinWidth(400);
    content.setMaxWidth(400);

    // Header
    HBox header = new HBox();
    header.getStyleClass().add("modal-header");
    header.setAlignment(Pos.CENTER);

    Label title = new Label("Error");
    // errorTitle, along with errorIcon below, is what sets this dialog apart in the stylesheet
    // from the info one.
    title.getStyleClass().addAll("modal-title", "errorTitle");
    // Letting the title grow to fill the spare width keeps its centered text in the middle of the
    // space beside the close button.
    HBox.setHgrow(title, Priority.ALWAYS);
    title.setMaxWidth(Double.MAX_VALUE);
    title.setAlignment(Pos.CENTER);

    Button closeBtn = new Button();
    closeBtn.getStyleClass().add("modal-close");
    ImageView closeIcon = new ImageView();
    try {
      // A missing resource gives a null URL, and toExternalForm then throws, so the button falls
      // back to a text "×". The Image closes the stream it opens.
      Image icon = new Image(
          DialogUtils.class.getResource("/images/icons/close_white.png").toExternalForm());
      closeIcon.setImage(icon);
      closeIcon.setFitWidth(16);
      closeIcon.setFitHeight(16);
    } catch (Exception e) {
      // The empty ImageView is still set as the graphic, so the text shows with an empty graphic
      // beside it.
      closeBtn.setText("×");
    }
    closeBtn.setGraphic(closeIcon);
    closeBtn.setOnAction(e -> dialog.close());

    header.getChildren().addAll(title, closeBtn);

    // Body
    VBox body = new VBox();
    body.getStyleClass().add("modal-body");
    body.setAlignment(Pos.CENTER);

    ImageView icon = new ImageView();
    icon.getStyleClass().add("errorIcon");
    try {
      Image errorIconImage = new Image(
          DialogUtils.class.getResource("/images/icons/error.png").toExternalForm());
      icon.setImage(errorIconImage);
      icon.setFitWidth(64);
      icon.setFitHeight(64);
    } catch (Exception e) {
      // The icon stays empty but keeps its 16-pixel bottom margin, which leaves a gap above the
      // message.
      System.err.println("Could not load error icon");
    }
    VBox.setMargin(icon, new Insets(0, 0, 16, 0));

    Label messageLabel = new Label(message);
    messageLabel.getStyleClass().add("alert-message");
    messageLabel.setWrapText(true);
    messageLabel.setMaxWidth(300);
    messageLabel.setAlignment(Pos.CENTER);

    body.getChildren().addAll(icon, messageLabel);

    // Footer
    HBox footer = new HBox();
    footer.getStyleClass().add("modal-footer");
    footer.setAlignment(Pos.CENTER);

    Button okBtn = new Button("OK");
    okBtn.getStyleClass().add("primary-button");
    okBtn.setOnAction(e -> dialog.close());
    // An unbounded maximum width plus ALWAYS grow lets the single OK button stretch across the
    // footer.
    okBtn.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(okBtn, Priority.ALWAYS);

    footer.getChildren().add(okBtn);

    content.getChildren().addAll(header, body, footer);
    background.getChildren().add(content);

    Scene scene = new Scene(background);
    // The transparent fill and the transparent stage style together mean only what the overlay and
    // card paint is visible.
    scene.setFill(Color.TRANSPARENT);
    try {
      scene.getStylesheets().add(DialogUtils.class.getResource("/css/valsanor.css").toExternalForm());
    } catch (Exception e) {
      System.err.println("Could not load stylesheet");
    }

    dialog.setScene(scene);

    // Center on owner if provided
    if (owner != null) {
      // Positioning waits until the dialog is shown, because its size is known only then. An owner
      // at x 100 and 800 wide, with a dialog 400 wide, gives x = 100 + (800 − 400) / 2 = 300.
      dialog.setOnShown(e -> {
        dialog.setX(owner.getX() + (owner.getWidth() - dialog.getWidth()) / 2);
        dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
      });
    }

    // Blocks the caller until the dialog closes. JavaFX rejects showAndWait off the application
    // thread or during animation or layout processing.
    dialog.showAndWait();
  }

  public static void showInfo(String message) {
    showInfo(null, message);
  }

  /**
   * Same layout as showError, with three differences: the title reads Info and has no extra class,
   * the icon is info.png with no style class, and a failed icon load logs its own message.
   */
  public static void showInfo(Stage owner, String message) {
    Stage dialog = new Stage();
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.initStyle(StageStyle.TRANSPARENT);
    if (owner != null) {
      dialog.initOwner(owner);
    }

    StackPane background = new StackPane();
    background.getStyleClass().add("modal-overlay");

    VBox content = new VBox();
    content.getStyleClass().add("alert-modal");
    content.setMinWidth(400);
    content.setMaxWidth(400);

    // Header
    HBox header = new HBox();
    header.getStyleClass().add("modal-header");
    header.setAlignment(Pos.CENTER);

    Label title = new Label("Info");
    title.getStyleClass().add("modal-title");
    HBox.setHgrow(title, Priority.ALWAYS);
    title.setMaxWidth(Double.MAX_VALUE);
    title.setAlignment(Pos.CENTER);

    Button closeBtn = new Button();
    closeBtn.getStyleClass().add("modal-close");
    ImageView closeIcon = new ImageView();
    try {
      Image icon = new Image(
          DialogUtils.class.getResource("/images/icons/close_white.png").toExternalForm());
      closeIcon.setImage(icon);
      closeIcon.setFitWidth(16);
      closeIcon.setFitHeight(16);
    } catch (Exception e) {
      closeBtn.setText("×");
    }
    closeBtn.setGraphic(closeIcon);
    closeBtn.setOnAction(e -> dialog.close());

    header.getChildren().addAll(title, closeBtn);

    // Body
    VBox body = new VBox();
    body.getStyleClass().add("modal-body");
    body.setAlignment(Pos.CENTER);

    ImageView icon = new ImageView();
    try {
      Image infoIcon = new Image(
          DialogUtils.class.getResource("/images/icons/info.png").toExternalForm());
      icon.setImage(infoIcon);
      icon.setFitWidth(64);
      icon.setFitHeight(64);
    } catch (Exception e) {
      System.err.println("Could not load info icon");
    }
    VBox.setMargin(icon, new Insets(0, 0, 16, 0));

    Label messageLabel = new Label(message);
    messageLabel.getStyleClass().add("alert-message");
    messageLabel.setWrapText(true);
    messageLabel.setMaxWidth(300);
    messageLabel.setAlignment(Pos.CENTER);

    body.getChildren().addAll(icon, messageLabel);

    // Footer
    HBox footer = new HBox();
    footer.getStyleClass().add("modal-footer");
    footer.setAlignment(Pos.CENTER);

    Button okBtn = new Button("OK");
    okBtn.getStyleClass().add("primary-button");
    okBtn.setOnAction(e -> dialog.close());
    okBtn.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(okBtn, Priority.ALWAYS);

    footer.getChildren().add(okBtn);

    content.getChildren().addAll(header, body, footer);
    background.getChildren().add(content);

    Scene scene = new Scene(background);
    scene.setFill(Color.TRANSPARENT);
    try {
      scene.getStylesheets().add(DialogUtils.class.getResource("/css/valsanor.css").toExternalForm());
    } catch (Exception e) {
      System.err.println("Could not load stylesheet");
    }

    dialog.setScene(scene);

    // Center on owner if provided
    if (owner != null) {
      dialog.setOnShown(e -> {
        dialog.setX(owner.getX() + (owner.getWidth() - dialog.getWidth()) / 2);
        dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
      });
    }

    dialog.showAndWait();
  }
}
