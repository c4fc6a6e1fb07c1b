/*
 * Writes a project holding one DFMEA to a temporary XML file, then imports that DFMEA into an
 * empty project through the import controller. Private steps are invoked by name with
 * FxTestSupport.call and read with field, in the order: load the source file, queue the document,
 * save.
 */
package com.velletor.controllers;

import static com.velletor.FxTestSupport.call;
import static com.velletor.FxTestSupport.field;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velletor.FxTestSupport;
import com.velletor.fmea.Dfmea;
import com.velletor.io.XmlIO;
import com.velletor.project.Project;

class DocImportControllerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    @Test
    void dfmeaFromAnotherProjectFileIsCopiedAndSaved() throws Exception {
        Project source = new Project();
        Dfmea dfmea = new Dfmea();
        dfmea.setDfmeaSubject("Brake");
        source.addDfmea(dfmea);
        File file = dir.resolve("other.xml").toFile();
        XmlIO.saveProject(file, source);

        Project target = new Project();
        AtomicInteger saves = new AtomicInteger();
        onFx(() -> {
            DocImportController c = FxTestSupport.load("DocImport").getController();
            c.setTargetProject(target);
            c.setSaveAction(saves::incrementAndGet);
            // The file is read into the controller's sourceProject field, from which the DFMEA to
            // queue is taken.
            call(c, "loadSourceProject", file);
            Project loaded = (Project) field(c, "sourceProject");
            call(c, "queuePayloadForImport", loaded.getDfmeas().getFirst());
            call(c, "onSaveOnly");
            return null;
        });
        assertEquals(1, saves.get());
        Dfmea copy = target.getDfmeas().getFirst();
        // The import adds a separate object whose subject carries the " (copy)" suffix, and the
        // save action ran once.
        assertEquals("Brake (copy)", copy.getDfmeaSubject());
        assertNotSame(source.getDfmeas().getFirst(), copy);
    }
}
