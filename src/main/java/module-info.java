/**
 * Declares the app's module: its JavaFX, desktop and HTTP dependencies, its exported packages, and
 * the packages opened so FXML can inject fields.
 */
module valsanor.player {
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.graphics;
    requires java.desktop;
    requires java.net.http;
    
    exports com.valsanor.player;
    exports com.valsanor.player.controllers;
    exports com.valsanor.player.services;
    
    opens com.valsanor.player to javafx.fxml;
    opens com.valsanor.player.controllers to javafx.fxml;
}
