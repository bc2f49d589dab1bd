/*
 * Drives the report viewer against the example project on disk: each test builds a viewer, starts
 * it through start and waits with awaitLoaded before checking pages, properties, controls, written
 * files or shown errors. Every call into the viewer goes through edt, which runs the work on the
 * Swing event thread and hands back its result or failure. Tests that alter report or query files
 * work on a copy made by copyProject and apply each alteration through change. Outputs that need a
 * licence use licensed(), which overrides the viewer's check, or licensedContext, which fixes the
 * licence state; refusals are read from System.err by stderr.
 */
package com.garvozo.reporting.components;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.rm.viewer.RMViewer;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportViewerTest {
    /**
     * Relative, so the tests must run with the folder holding example/project as the working
     * directory.
     */
    private static final Path PROJECT = Path.of("example", "project");
    /**
     * The Sales/Summary report file relative to a project folder; tests rewrite or delete it only
     * in a copy.
     */
    private static final String SUMMARY = "com.garvozo.reporting/reports/Sales/Summary.xml";

    // ---- jobs of the viewer, each started on a ClientContext as the example starts it ----

    @Test
    void showsReportTakingItsCasing() throws Exception {
        // The path is given in lower case, and the viewer is expected to report the project's own
        // casing and show the Region default and the rows' header.
        ReportViewer viewer = start(new ReportViewer(), new ClientContext(PROJECT), "sales/summary");
        assertEquals("Sales/Summary", viewer.getReportPath());
        assertEquals(2, viewer.getPageCount());
        assertTrue(viewer.isPropertyDefined("Region"));
        assertTrue(pageText(viewer, 0).contains("Region: North"));
        assertTrue(pageText(viewer, 0).contains("ID\tREGION\tAMOUNT"));
    }

    @Test
    void errorPaneAndMenuFollowTheReport() throws Exception {
        // An empty path loads nothing and shows the general error label.
        ReportViewer viewer = start(new ReportViewer(), new ClientContext(PROJECT), "");
        assertTrue(visibleTexts(viewer).contains(BundleUtil.i18n("reporting.Viewer.error.label")));

        edt(() -> viewer.setReportPath("Sales/Summary"));
        awaitLoaded(viewer);
        assertTrue(viewer.pdf.isEnabled());

        // An unknown path names itself in the badpath message and leaves both the PDF menu item
        // and printing off.
        edt(() -> viewer.setReportPath("Nope"));
        awaitLoaded(viewer);
        assertTrue(visibleTexts(viewer).contains(BundleUtil.i18n("reporting.Viewer.error.badpath", "Nope")));
        assertFalse(viewer.pdf.isEnabled() || viewer.print.isEnabled());
    }

    @Test
    void missingNamedQueryIsListedAboveThePages() throws Exception {
        // With the query file gone, NamedQueryUtils.getExtraConfigs puts no entry for that
        // datasource, so one page is expected instead of two and an error line led by the
        // datasource's key.
        Path project = copyProject();
        Files.delete(project.resolve("platform/named-query/Orders.sql"));
        ReportViewer viewer = start(new ReportViewer(), new ClientContext(project), "Sales/Summary");
        assertEquals(1, viewer.getPageCount());
        assertTrue(visibleTexts(viewer).stream().anyMatch(t -> t.startsWith("orders: ")));
    }

    @Test
    void parametersReloadOrStoreQuietly() throws Exception {
        ReportViewer viewer = start(new ReportViewer(), new ClientContext(PROJECT), "Sales/Summary");
        edt(() -> viewer.setPropertyValue("Region", "South"));
        awaitLoaded(viewer);
        assertTrue(pageText(viewer, 0).contains("Region: South"));

        // The quiet setter stores the value without starting a load, so isReportLoading is false
        // right after it.
        edt(() -> viewer.setPropertyValueQuiet("Region", "East"));
        assertEquals("East", viewer.getPropertyValue("Region"));
        assertFalse(viewer.isReportLoading());

        // An empty value is left out of the request, so the report falls back to its default.
        edt(() -> viewer.setPropertyValue("Region", ""));
        awaitLoaded(viewer);
        assertTrue(pageText(viewer, 0).contains("Region: North"));
    }

    @Test
    void droppedParameterLeavesPropertiesAndBinding() throws Exception {
        Path project = copyProject();
        ClientContext context = new ClientContext(project);
        ReportViewer viewer = start(new ReportViewer(), context, "Sales/Summary");
        // The controller is put on the viewer's own client property, where
        // DynamicPropertyUtil.getInteractionController finds it first, so removing the dropped
        // parameter's binding can be checked.
        InteractionController controller = new InteractionController();
        controller.setPropertyAdapter(viewer, "Region", "binding");
        viewer.putClientProperty(InteractionController.class, controller);

        // (?s) lets the lazy .*? cross line breaks, so the whole parameters block up to its
        // closing tags is removed in one match.
        change(context, () -> rewrite(project.resolve(SUMMARY),
            "(?s)<void property=\"parameters\">.*?</object>\\s*</void>\\s*</void>", ""));
        awaitLoaded(viewer);
        assertFalse(viewer.isPropertyDefined("Region"));
        assertNull(controller.getPropertyAdapter(viewer, "Region"));
    }

    @Test
    void pagesAreClampedAndFollowControlsAndViewer() throws Exception {
        ReportViewer viewer = start(new ReportViewer(), new ClientContext(PROJECT), "Sales/Summary");
        // Pages count from 1: 5 of 2 clamps to 2, and on the last page the forward and last
        // buttons are off.
        edt(() -> viewer.setCurrentPage(5));
        assertEquals(2, viewer.getCurrentPage());
        assertFalse(viewer.controls.navRight.isEnabled() || viewer.controls.navLast.isEnabled());
        edt(() -> viewer.setCurrentPage(0));
        assertEquals(1, viewer.getCurrentPage());

        edt(() -> {
            // Committing "2 / 2" parses the page out of the indicator's text and makes it current.
            viewer.controls.pageIndicatorField.setText("2 / 2");
            viewer.controls.pageIndicatorField.commitEdit();
            return null;
        });
        assertEquals(2, viewer.getCurrentPage());

        edt(() -> viewer.setCurrentPage(1));
        // The RMViewer counts pages from 0, so selecting index 1 there makes the viewer's current
        // page 2.
        edt(() -> find(viewer, RMViewer.class).setSelectedPageIndex(1));
        assertEquals(2, viewer.getCurrentPage());

        // A reload detaches the page listener before attaching it again, so it is never there twice.
        edt(() -> viewer.setPropertyValue("Region", "South"));
        awaitLoaded(viewer);
        assertEquals(1, find(viewer, RMViewer.class).getPropertyChangeListeners("selectedPage").length);
    }

    @Test
    void zoomIsClampedAndChosenInTheBox() throws Exception {
        ReportViewer viewer = start(new ReportViewer(), new ClientContext(PROJECT), "Sales/Summary");
        // Zoom above the top of the range clamps to 10.
        edt(() -> viewer.setZoomFactor(15));
        assertEquals(10f, viewer.getZoomFactor());

        // Picking the fit entry turns fit mode on; a percentage entry then sets the factor, 150%
        // giving 1.5, and turns fit mode off.
        edt(() -> viewer.controls.zoomCombo.setSelectedItem(BundleUtil.i18n("reporting.Viewer.controls.zoom.fit")));
        assertTrue(viewer.isFitPanel());
        edt(() -> viewer.controls.zoomCombo.setSelectedItem("150%"));
        assertEquals(1.5f, viewer.getZoomFactor());
        assertFalse(viewer.isFitPanel());
    }

    @Test
    void printsBothPagesOrTellsNothingIsLoaded() throws Exception {
        ReportViewer viewer = start(licensed(), new ClientContext(PROJECT), "Sales/Summary");
        File ps = new File("viewer-test.ps");
        try {
            // Print is expected to leave viewer-test.ps in the working folder with one %%Page:
            // marker per page; the finally block removes it even if the check fails.
            edt(() -> viewer.print("viewer-test", false));
            assertEquals(2, Files.readAllLines(ps.toPath()).stream().filter(l -> l.startsWith("%%Page:")).count());
        } finally {
            ps.delete();
        }

        // A viewer that was never started has no report, so print only writes the not-loaded
        // message to System.err.
        String err = stderr(() -> licensed().print());
        assertTrue(err.contains(BundleUtil.i18n("reporting.Viewer.print.notLoaded")));
    }

    @Test
    void savesEachFormat() throws Exception {
        ReportViewer viewer = start(licensed(), new ClientContext(PROJECT), "Sales/Summary");
        // createTempDirectory fails unless the target folder already exists.
        Path dir = Files.createTempDirectory(Path.of("target"), "saved");
        Path pdf = dir.resolve("r.pdf"), png = dir.resolve("r.png"), xls = dir.resolve("r.xls");
        Path xlsx = dir.resolve("r.xlsx"), html = dir.resolve("r.html");

        // Each save is expected to return the path it wrote.
        assertEquals(pdf.toString(), edt(() -> viewer.saveAsPDF(pdf.toString())));
        assertEquals(png.toString(), edt(() -> viewer.saveAsPNG(png.toString())));
        assertEquals(xls.toString(), edt(() -> viewer.saveAsXls(xls.toString())));
        assertEquals(xlsx.toString(), edt(() -> viewer.saveAsXlsx(xlsx.toString())));
        assertEquals(html.toString(), edt(() -> viewer.saveAsHTML(html.toString(), true)));

        // The first bytes of each file are compared with its format's signature; the xlsx is
        // opened and a cell read back instead.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head(png, 4));
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, head(xls, 4));
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx.toFile())) {
            assertEquals("South", workbook.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
        }
        assertTrue(Files.readString(html).contains("Region: North"));

        // The menu saves under the suggested name, stripped of characters that file names can't hold.
        edt(() -> viewer.setSuggestedFilename("viewer:test"));
        // Headless, FPMIFileUtilities.saveToFile writes straight to the suggested name, here
        // viewer:test with the colon removed, plus each item's extension in the working folder.
        Map<JMenuItem, String> items = Map.of(viewer.pdf, "pdf", viewer.html, "html", viewer.xlsx, "xlsx", viewer.png, "png");
        for (Map.Entry<JMenuItem, String> item : items.entrySet()) {
            File saved = new File("viewertest." + item.getValue());
            try {
                edt(() -> item.getKey().doClick());
                assertTrue(saved.length() > 0, saved.getName());
            } finally {
                saved.delete();
            }
        }
    }

    @Test
    void givesReportBytes() throws Exception {
        ReportViewer viewer = start(licensed(), new ClientContext(PROJECT), "Sales/Summary");
        try (var pdf = Loader.loadPDF(edt(viewer::getBytesPDF))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        // The PNG bytes must decode as an image, whose height is compared.
        assertEquals(792, ImageIO.read(new ByteArrayInputStream(edt(viewer::getBytesPNG))).getHeight());
    }

    @Test
    void licenceCheckGuardsEveryOutput() throws Exception {
        // A plain viewer on a plain context fails the licence check: every output below must warn,
        // return null and write nothing.
        ReportViewer unlicensed = start(new ReportViewer(), new ClientContext(PROJECT), "Sales/Summary");
        Path target = Files.createTempDirectory(Path.of("target"), "refused").resolve("r");
        List<Callable<Object>> outputs = List.of(
            () -> { unlicensed.print(target.toString(), false); return null; },
            () -> unlicensed.saveAsPDF(target + ".pdf"), () -> unlicensed.saveAsHTML(target + ".html", false),
            () -> unlicensed.saveAsPNG(target + ".png"), () -> unlicensed.saveAsXls(target + ".xls"),
            () -> unlicensed.saveAsXlsx(target + ".xlsx"), unlicensed::getBytesPDF, unlicensed::getBytesPNG);
        String warning = BundleUtil.i18n("reporting.Viewer.license.expiration.message");
        for (Callable<Object> output : outputs) {
            // A list holds the result because the lambda can't assign a local variable.
            List<Object> result = new ArrayList<>();
            assertTrue(stderr(() -> result.add(output.call())).contains(warning));
            assertNull(result.get(0));
        }
        // The refused saves must not have created any file in the temporary folder.
        assertEquals(0, target.getParent().toFile().list().length);
        // A refused viewer still shows pages, led by the TRIAL line.
        assertTrue(pageText(unlicensed, 0).startsWith("TRIAL\n"));

        // An expired trial is refused like no licence at all.
        ReportViewer expired = start(new ReportViewer(), licensedContext(LicenseMode.Trial, true), "Sales/Summary");
        assertTrue(stderr(() -> assertNull(expired.getBytesPDF())).contains(warning));

        // A running trial may output, but its pages keep the TRIAL line; only the activated mode
        // drops it.
        ReportViewer trial = start(new ReportViewer(), licensedContext(LicenseMode.Trial, false), "Sales/Summary");
        assertNotNull(edt(trial::getBytesPDF));
        assertTrue(pageText(trial, 0).startsWith("TRIAL\n"));

        ReportViewer activated = start(new ReportViewer(), licensedContext(LicenseMode.Activated, false), "Sales/Summary");
        assertNotNull(edt(activated::getBytesPNG));
        assertTrue(pageText(activated, 0).startsWith("Sales summary"));
    }

    @Test
    void onReportGeneratedGetsThePdf() throws Exception {
        List<byte[]> received = new ArrayList<>();
        ReportViewer viewer = new ReportViewer();
        // The function gets the generated PDF as its first argument; since start waits for the
        // load, the one call is expected once it returns.
        viewer.setExtensionFunctions(Map.<String, ExtensionFunction>of("onReportGenerated", (component, args) -> {
            received.add((byte[]) args[0]);
            return null;
        }));
        start(viewer, new ClientContext(PROJECT), "Sales/Summary");
        assertEquals(1, received.size());
        assertEquals("%PDF", new String(received.get(0), 0, 4));
    }

    @Test
    void reloadsOnlyWhenItsReportChanges() throws Exception {
        Path project = copyProject();
        Path summary = project.resolve(SUMMARY);
        ClientContext context = new ClientContext(project);
        ReportViewer viewer = start(new ReportViewer(), context, "Sales/Summary");

        // Changing this report's own file is expected to reload it with the new title.
        change(context, () -> rewrite(summary, "Sales summary", "Sales overview"));
        awaitLoaded(viewer);
        assertTrue(pageText(viewer, 0).contains("Sales overview"));

        // The text is kept so the deleted file can be written back unchanged.
        String xml = Files.readString(summary);
        change(context, () -> Files.delete(summary));
        awaitLoaded(viewer);
        assertTrue(visibleTexts(viewer).contains(BundleUtil.i18n("reporting.Viewer.error.badpath", "Sales/Summary")));

        // Restoring the file must bring back both pages and the page viewer that the error had
        // hidden.
        change(context, () -> Files.writeString(summary, xml));
        awaitLoaded(viewer);
        assertEquals(2, viewer.getPageCount());
        assertTrue(find(viewer, RMViewer.class).isVisible());

        // Changing a named query or adding another report is expected to start no load, checked at
        // once since change has returned.
        change(context, () -> {
            rewrite(project.resolve("platform/named-query/Orders.sql"), "ORDER BY id", "ORDER BY amount");
            Files.writeString(summary.resolveSibling("Other.xml"), xml);
        });
        assertFalse(viewer.isReportLoading());

        // After shutdown the viewer must ignore changes, even to its own report.
        edt(() -> { viewer.shutdownComponent(); });
        change(context, () -> rewrite(summary, "Sales overview", "Sales review"));
        assertFalse(viewer.isReportLoading());
    }

    @Test
    void showControlsFiresAndMovesTheControls() throws Exception {
        ReportViewer viewer = new ReportViewer();
        List<Object> fired = new ArrayList<>();
        viewer.addPropertyChangeListener("showControls", e -> fired.add(e.getNewValue()));
        // Each change fires showControls with the new value and removes the controls from the
        // viewer or puts them back.
        viewer.setShowControls(false);
        assertNull(viewer.controls.getParent());
        viewer.setShowControls(true);
        assertNotNull(viewer.controls.getParent());
        assertEquals(List.of(false, true), fired);
    }

    // ---- helpers ----

    /** A viewer past the licence check. */
    private static ReportViewer licensed() {
        // Returning false here is what lets the outputs through, as the save and bytes tests rely
        // on.
        return new ReportViewer() {
            @Override
            protected boolean checkExpirationAccess() {
                return false;
            }
        };
    }

    private static ClientContext licensedContext(LicenseMode mode, boolean trialExpired) {
        // The state is fixed for any module id the viewer asks about.
        return new ClientContext(PROJECT) {
            @Override
            public LicenseState getLicenseState(String moduleId) {
                return new LicenseState(mode, trialExpired);
            }
        };
    }

    /**
     * The path is set before startup, in one event-thread task, in the order the example uses;
     * then loading is awaited.
     */
    private static ReportViewer start(ReportViewer viewer, ClientContext context, String path) throws Exception {
        edt(() -> {
            viewer.setReportPath(path);
            viewer.startupComponent(context);
        });
        awaitLoaded(viewer);
        return viewer;
    }

    private static void awaitLoaded(ReportViewer viewer) throws Exception {
        // Polls up to 400 times 25 ms, about 10 s, sleeping off the event thread so the load can
        // go on; the last check fails the test if it is still loading.
        for (int i = 0; i < 400 && edt(viewer::isReportLoading); i++) {
            Thread.sleep(25);
        }
        edt(() -> assertFalse(viewer.isReportLoading()));
    }

    /** Changes the project's files and refreshes it, on the event thread like the context's own timer. */
    private static void change(ClientContext context, Executable change) throws Exception {
        // Change doesn't wait for a reload, so callers that expect one follow it with awaitLoaded.
        edt(() -> {
            change.execute();
            context.getProject().refresh();
        });
    }

    private static void rewrite(Path file, String regex, String replacement) throws Exception {
        // The pattern is a regex, and $ or \ in the replacement would be taken specially.
        Files.writeString(file, Files.readString(file).replaceAll(regex, replacement));
    }

    private static Path copyProject() throws Exception {
        // Files.walk gives the source folder first, with an empty relative path, so the first copy
        // creates the project folder, and each folder comes before its files.
        Path copy = Files.createTempDirectory(Path.of("target"), "project").resolve("project");
        try (Stream<Path> files = Files.walk(PROJECT)) {
            // The method reference lets the stream serve a for-each loop; try-with-resources
            // closes the walk's folder handles.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(PROJECT.relativize(file).toString()));
            }
        }
        return copy;
    }

    private static String pageText(ReportViewer viewer, int page) throws Exception {
        // Page numbers here count from 0, as on the RMViewer's document.
        return edt(() -> find(viewer, RMViewer.class).getDocument().getPage(page).getText());
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            // Depth-first in component order: a match is returned without searching inside it, and
            // null means none anywhere below.
            T found = type.isInstance(child) ? type.cast(child) : (child instanceof Container c) ? find(c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the labels and text components that are visible. */
    private static List<String> visibleTexts(Container container) throws Exception {
        // A hidden container's children are skipped even if visible themselves; text components
        // are searched inside too, being containers.
        return edt(() -> {
            List<String> texts = new ArrayList<>();
            for (Component child : container.getComponents()) {
                if (child.isVisible()) {
                    if (child instanceof JLabel label) {
                        texts.add(label.getText());
                    } else if (child instanceof JTextComponent text) {
                        texts.add(text.getText());
                    }
                    if (child instanceof Container c) {
                        texts.addAll(visibleTexts(c));
                    }
                }
            }
            return texts;
        });
    }

    private static byte[] head(Path file, int length) throws Exception {
        return Arrays.copyOf(Files.readAllBytes(file), length);
    }

    private static String stderr(Executable action) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer; the finally block puts System.err back
        // even when the action throws.
        System.setErr(new PrintStream(out, true));
        try {
            edt(action);
        } finally {
            System.setErr(old);
        }
        // The bytes are decoded with the platform's default charset.
        return out.toString();
    }

    private static <T> T edt(Callable<T> task) throws Exception {
        // invokeAndWait throws when called from the event thread, so nested calls such as
        // visibleTexts's recursion run the task directly.
        if (EventQueue.isDispatchThread()) {
            return task.call();
        }
        FutureTask<T> future = new FutureTask<>(task);
        // A failure inside the task, assertion errors included, comes back from get wrapped in
        // ExecutionException.
        EventQueue.invokeAndWait(future);
        return future.get();
    }

    private static void edt(Executable task) throws Exception {
        // Executable may throw any Throwable but Callable only Exception, so anything thrown is
        // wrapped in an Exception.
        edt(() -> {
            try {
                task.execute();
            } catch (Throwable t) {
                throw new Exception(t);
            }
            return null;
        });
    }
}
