/**
 * Declares the application module: reads JavaFX, JAXB, desktop, logging, preferences, OpenPDF and
 * Apache POI; exports the application's model packages; and opens packages for reflective access
 * by FXML, JavaFX base, JAXB and OpenPDF.
 */
module com.velletor {
    // JavaFX core
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.swing;
    requires javafx.web;
    // Transitive, so modules reading this one also read javafx.graphics, whose types appear in
    // public members such as CoreTools.APP_ICON.
    requires transitive javafx.graphics;
    requires javafx.base;

    requires jakarta.xml.bind;
    requires transitive java.desktop;
    requires java.logging;
    requires java.prefs;

    requires com.github.librepdf.openpdf;
    requires org.apache.poi.ooxml;
    requires org.apache.poi.poi;

    exports com.velletor;
    exports com.velletor.project;
    exports com.velletor.item;
    exports com.velletor.processItem;
    exports com.velletor.fmea;
    exports com.velletor.controlPlan;
    exports com.velletor.eightd;

    // Lets FXMLLoader reflectively reach classes in this package.
    opens com.velletor to javafx.fxml;
    opens com.velletor.controllers to javafx.fxml, javafx.web;

    opens com.velletor.controllers.util to javafx.fxml;
    opens com.velletor.export to javafx.fxml;

    // Each of these packages is opened to javafx.base and jakarta.xml.bind for reflective access
    // by those modules.
    opens com.velletor.project to javafx.base, jakarta.xml.bind;
    opens com.velletor.item to javafx.base, jakarta.xml.bind;
    opens com.velletor.processItem to javafx.base, jakarta.xml.bind;
    opens com.velletor.fmea to javafx.base, jakarta.xml.bind, com.github.librepdf.openpdf;
    opens com.velletor.controlPlan to javafx.base, jakarta.xml.bind;
    opens com.velletor.eightd to javafx.base, jakarta.xml.bind;
    opens com.velletor.excelimport to javafx.base;
    opens com.velletor.pdf to javafx.base;

    opens com.velletor.excelimport.schemas to javafx.base, jakarta.xml.bind;
    opens com.velletor.io to javafx.base, jakarta.xml.bind;
    opens com.velletor.io.dto to jakarta.xml.bind;
}
