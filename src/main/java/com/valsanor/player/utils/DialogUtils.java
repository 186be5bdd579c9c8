package com.valsanor.player.utils;

import javafx.scene.paint.Color;

/**
 * Builds the app's modal dialogs with code instead of Alert, so valsanor.css controls every part.
 */
public class DialogUtils {

  public static void showError(String message) {
    // With no owner, the dialog is not centered on any window.
    showError(null, message);
  }

  /**
   * Blocks the caller until closed and must run on the JavaFX application thread, because
   * showAndWait requires it.
   */
  public static void showError(javafx.stage.Stage owner, String message) {
    javafx.stage.Stage dialog = new javafx.stage.Stage();
    // APPLICATION_MODAL blocks input to every window of the app, not just the owner.
    dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    // A transparent stage, plus the transparent scene fill below, leaves only the CSS-drawn panel
    // visible.
    dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
    if (owner != null) {
      dialog.initOwner(owner);
    }

    javafx.scene.layout.StackPane background = new javafx.scene.layout.StackPane();
    background.getStyleClass().add("modal-overlay");

    javafx.scene.layout.VBox content = new javafx.scene.layout.VBox();
    content.getStyleClass().add("alert-modal");
    // Fixed 400 px width; the message wraps at 300 px inside it.
    content.setMinWidth(400);
    content.setMaxWidth(400);

    // Header
    javafx.scene.layout.HBox header = new javafx.scene.layout.HBox();
    header.getStyleClass().add("modal-header");
    header.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.control.Label title = new javafx.scene.control.Label("Error");
    // errorTitle is the only styling difference from the info title.
    title.getStyleClass().addAll("modal-title", "errorTitle");
    javafx.scene.layout.HBox.setHgrow(title, javafx.scene.layout.Priority.ALWAYS);
    title.setMaxWidth(Double.MAX_VALUE);
    title.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.control.Button closeBtn = new javafx.scene.control.Button();
    closeBtn.getStyleClass().add("modal-close");
    javafx.scene.image.ImageView closeIcon = new javafx.scene.image.ImageView();
    try {
      // A missing resource gives a null URL, and toExternalForm then throws, so the button falls
      // back to a text "×". The Image closes the stream it opens.
      javafx.scene.image.Image icon = new javafx.scene.image.Image(
          DialogUtils.class.getResource("/images/icons/close_white.png").toExternalForm());
      closeIcon.setImage(icon);
      closeIcon.setFitWidth(16);
      closeIcon.setFitHeight(16);
    } catch (Exception e) {
      closeBtn.setText("×");
    }
    closeBtn.setGraphic(closeIcon);
    // Both buttons only close the dialog; it returns no result.
    closeBtn.setOnAction(e -> dialog.close());

    header.getChildren().addAll(title, closeBtn);

    // Body
    javafx.scene.layout.VBox body = new javafx.scene.layout.VBox();
    body.getStyleClass().add("modal-body");
    body.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.image.ImageView icon = new javafx.scene.image.ImageView();
    icon.getStyleClass().add("errorIcon");
    // If the icon is missing, an empty ImageView stays and its 16 px bottom margin still applies.
    try {
      javafx.scene.image.Image errorIconImage = new javafx.scene.image.Image(
          DialogUtils.class.getResource("/images/icons/error.png").toExternalForm());
      icon.setImage(errorIconImage);
      icon.setFitWidth(64);
      icon.setFitHeight(64);
    } catch (Exception e) {
      System.err.println("Could not load error icon");
    }
    javafx.scene.layout.VBox.setMargin(icon, new javafx.geometry.Insets(0, 0, 16, 0));

    javafx.scene.control.Label messageLabel = new javafx.scene.control.Label(message);
    messageLabel.getStyleClass().add("alert-message");
    messageLabel.setWrapText(true);
    messageLabel.setMaxWidth(300);
    messageLabel.setAlignment(javafx.geometry.Pos.CENTER);

    body.getChildren().addAll(icon, messageLabel);

    // Footer
    javafx.scene.layout.HBox footer = new javafx.scene.layout.HBox();
    footer.getStyleClass().add("modal-footer");
    footer.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.control.Button okBtn = new javafx.scene.control.Button("OK");
    okBtn.getStyleClass().add("primary-button");
    okBtn.setOnAction(e -> dialog.close());
    okBtn.setMaxWidth(Double.MAX_VALUE);
    javafx.scene.layout.HBox.setHgrow(okBtn, javafx.scene.layout.Priority.ALWAYS);

    footer.getChildren().add(okBtn);

    content.getChildren().addAll(header, body, footer);
    background.getChildren().add(content);

    javafx.scene.Scene scene = new javafx.scene.Scene(background);
    scene.setFill(Color.TRANSPARENT);
    try {
      // A missing stylesheet makes getResource return null and toExternalForm throw; the dialog
      // then shows without its styles.
      scene.getStylesheets().add(DialogUtils.class.getResource("/css/valsanor.css").toExternalForm());
    } catch (Exception e) {
      System.err.println("Could not load stylesheet");
    }

    dialog.setScene(scene);

    // Center on owner if provided
    if (owner != null) {
      // The dialog size is known only once shown, hence onShown. Owner at x=100, 800 wide, dialog
      // 400 wide: x = 100 + 200 = 300.
      dialog.setOnShown(e -> {
        dialog.setX(owner.getX() + (owner.getWidth() - dialog.getWidth()) / 2);
        dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
      });
    }

    dialog.showAndWait();
  }

  public static void showInfo(String message) {
    showInfo(null, message);
  }

  /**
   * Same layout as showError apart from title, icon and title style, so layout changes belong in
   * both.
   */
  public static void showInfo(javafx.stage.Stage owner, String message) {
    javafx.stage.Stage dialog = new javafx.stage.Stage();
    dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
    dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
    if (owner != null) {
      dialog.initOwner(owner);
    }

    javafx.scene.layout.StackPane background = new javafx.scene.layout.StackPane();
    background.getStyleClass().add("modal-overlay");

    javafx.scene.layout.VBox content = new javafx.scene.layout.VBox();
    content.getStyleClass().add("alert-modal");
    content.setMinWidth(400);
    content.setMaxWidth(400);

    // Header
    javafx.scene.layout.HBox header = new javafx.scene.layout.HBox();
    header.getStyleClass().add("modal-header");
    header.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.control.Label title = new javafx.scene.control.Label("Info");
    title.getStyleClass().add("modal-title");
    javafx.scene.layout.HBox.setHgrow(title, javafx.scene.layout.Priority.ALWAYS);
    title.setMaxWidth(Double.MAX_VALUE);
    title.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.control.Button closeBtn = new javafx.scene.control.Button();
    closeBtn.getStyleClass().add("modal-close");
    javafx.scene.image.ImageView closeIcon = new javafx.scene.image.ImageView();
    try {
      javafx.scene.image.Image icon = new javafx.scene.image.Image(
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
    javafx.scene.layout.VBox body = new javafx.scene.layout.VBox();
    body.getStyleClass().add("modal-body");
    body.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.image.ImageView icon = new javafx.scene.image.ImageView();
    try {
      javafx.scene.image.Image infoIcon = new javafx.scene.image.Image(
          DialogUtils.class.getResource("/images/icons/info.png").toExternalForm());
      icon.setImage(infoIcon);
      icon.setFitWidth(64);
      icon.setFitHeight(64);
    } catch (Exception e) {
      System.err.println("Could not load info icon");
    }
    javafx.scene.layout.VBox.setMargin(icon, new javafx.geometry.Insets(0, 0, 16, 0));

    javafx.scene.control.Label messageLabel = new javafx.scene.control.Label(message);
    messageLabel.getStyleClass().add("alert-message");
    messageLabel.setWrapText(true);
    messageLabel.setMaxWidth(300);
    messageLabel.setAlignment(javafx.geometry.Pos.CENTER);

    body.getChildren().addAll(icon, messageLabel);

    // Footer
    javafx.scene.layout.HBox footer = new javafx.scene.layout.HBox();
    footer.getStyleClass().add("modal-footer");
    footer.setAlignment(javafx.geometry.Pos.CENTER);

    javafx.scene.control.Button okBtn = new javafx.scene.control.Button("OK");
    okBtn.getStyleClass().add("primary-button");
    okBtn.setOnAction(e -> dialog.close());
    okBtn.setMaxWidth(Double.MAX_VALUE);
    javafx.scene.layout.HBox.setHgrow(okBtn, javafx.scene.layout.Priority.ALWAYS);

    footer.getChildren().add(okBtn);

    content.getChildren().addAll(header, body, footer);
    background.getChildren().add(content);

    javafx.scene.Scene scene = new javafx.scene.Scene(background);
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
